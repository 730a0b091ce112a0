/*
 * Lists the members of the user's family plan, fetched through MasterServiceBroker, as one
 * inflated row per member under a header, followed by an add-member row. While the family has
 * pending members it reloads silently every five seconds. A silent reload rebuilds the rows only
 * when the family's status hash differs from the last one drawn. Each row can edit the alias,
 * delete the member, or renew an expired invite code. Pending invites show a countdown whose
 * expiry triggers another silent reload, and the previous rows' timers are cancelled whenever the
 * list is rebuilt.
 */
package com.sylatia.app.presentation;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.sylatia.app.R;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.Family;
import com.sylatia.app.model.FamilyCode;
import com.sylatia.app.model.FamilyMember;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.model.Utils;
import com.sylatia.app.presentation.components.dialogs.CustomEditMemberDialog;
import com.sylatia.app.presentation.components.dialogs.CustomFamilyMemberDialog;
import com.sylatia.app.presentation.components.dialogs.CustomServerErrorDialog;
import com.sylatia.app.presentation.components.dialogs.DeleteMemberDialog;
import com.sylatia.app.presentation.components.dialogs.VerificationCodeDialog;

import java.util.ArrayList;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    private ObservableScrollView scrollView;
    private LinearLayout familyMembersListView;
    private TextView tapToRetry;
    /**
     * Delay in milliseconds between silent reloads while members are pending.
     */
    private static final long UPDATE_FREQUENCY = 5000;
    /**
     * Bound to the main looper, so polled reloads run on the UI thread where the views are
     * touched.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Status hash of the family last drawn. It is null until the first successful load, so the
     * first silent reload always draws.
     */
    private Integer mHash;
    /**
     * Countdowns of the rows now shown. They are cancelled when the list is rebuilt.
     */
    private final ArrayList<CountDownTimer> mCountDownTimers = new ArrayList<>();

    static ProfileFragment createInstance() {
        return new ProfileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Called from onViewCreated and again after a member is added or a code is renewed; each call
     * starts a non-silent reload. Without an active family subscription nothing is fetched and the
     * list stays empty.
     */
    private void init() {
        familyMembersListView = getView().findViewById(R.id.family_members_lv);
        scrollView = getView().findViewById(R.id.profile_scroll_view);
        tapToRetry = getView().findViewById(R.id.tap_to_retry);

        scrollView.setScrollViewCallbacks(this);
        tapToRetry.setOnClickListener(this);

        if(MasterServiceBroker.getInstance().isFamilyActiveSubscription()) {
            loadFamilyMembersList(getContext(), false);
        }
    }

    /**
     * With isSilent false the progress bar is shown and later hidden, and the response always
     * rebuilds the rows. With isSilent true, used by polling, deletion and timer expiry, an
     * unchanged hash skips the rebuild.
     */
    private void loadFamilyMembersList(Context context, boolean isSilent) {
        tapToRetry.setVisibility(View.GONE);
        if (!isSilent) {
            showProgressBar();
        }

        MasterServiceBroker.getInstance().fetchFamily(new Callback() {
            @Override
            public void success(Object value) {
                // The fragment may have left before the response came.
                if (!isAdded()) {
                    return;
                }
                final Family family = (Family) value;
                if (family.hasPendingMembers()) {
                    // Clearing queued callbacks first keeps at most one poll pending, even when
                    // loads overlap. The poll is scheduled before the hash check, so it continues
                    // while members stay pending even if nothing changed. It stops once a response
                    // has no pending members. A failed load schedules nothing, so polling also
                    // stops then.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // isActive() is checked when the delay ends, not when the poll is
                            // posted.
                            if (isActive())
                                loadFamilyMembersList(context, true);
                        }
                    }, UPDATE_FREQUENCY);
                }

                int hash = family.getStatusHash();
                // Example: the last draw stored hash 42 and a silent reload gets 42 again, so it
                // returns here and leaves the rows and countdowns running. A non-silent load that
                // gets 42 still rebuilds.
                if (isSilent && (mHash != null) && mHash == hash) {
                    return;
                }
                mHash = hash;

                // Old timers are cancelled before their rows are removed, so none keep writing to
                // views that are no longer shown.
                for (CountDownTimer countDownTimer : mCountDownTimers) {
                    countDownTimer.cancel();
                }
                mCountDownTimers.clear();
                familyMembersListView.removeAllViews();
                View familyMembersListHeader = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.family_members_list_header, familyMembersListView, false);
                familyMembersListView.addView(familyMembersListHeader);

                // With no members only the header stays. The add-member row is not added and the
                // list's visibility is left as it was.
                if (!family.getMembers().isEmpty()) {
                    ArrayList<FamilyMember> familyMembers = family.getMembersListReversed();

                    View addNewFamilyMemberLayout;


                    addNewFamilyMemberLayout = getLayoutInflater().inflate(R.layout.add_family_plan_member_layout, null, false);
                    // The free-slot count is read from the Family of this response, so it reflects
                    // the state at the last rebuild. A successful add calls init, which reloads
                    // the whole list.
                    addNewFamilyMemberLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (family.getFreeSlots() > 0) {
                                new CustomFamilyMemberDialog(getContext(), new CustomFamilyMemberDialog.OnDialogClickListener() {
                                    @Override
                                    public void onAddNewFamilyMember() {
                                        init();
                                    }
                                }).show();
                            } else {
                                new CustomServerErrorDialog(getContext(), getString(R.string.full_house_error)).show();
                            }
                        }
                    });


                    for (FamilyMember familyMember : familyMembers) {
                        RelativeLayout familyMemberLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.family_plan_member_layout, null, false);
                        TextView memberName = familyMemberLayout.findViewById(R.id.member_name_tv);
                        TextView memberStatus = familyMemberLayout.findViewById(R.id.member_status_tv);
                        TextView nameFirstLetter = familyMemberLayout.findViewById(R.id.name_first_letter_tv);
                        TextView memberCountdown = familyMemberLayout.findViewById(R.id.countdown_tv);
                        LinearLayout buttonsContainer = familyMemberLayout.findViewById(R.id.buttons_container_ll);
                        Button editDetails = familyMemberLayout.findViewById(R.id.edit_details_btn);
                        Button deleteUser = familyMemberLayout.findViewById(R.id.delete_user_button);
                        TextView renewCode = familyMemberLayout.findViewById(R.id.renew_code_tv);

                        editDetails.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CustomEditMemberDialog customDialog = new CustomEditMemberDialog(getContext(), familyMember);
                                customDialog.setPositiveButtonOnClickListenerOn(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // An empty name leaves the dialog open and sends nothing.
                                        if (!customDialog.getNewName().isEmpty()) {
                                            customDialog.showProgressBar();
                                            MasterServiceBroker.getInstance().editFamilyMember(familyMember.getId(), customDialog.getNewName(), new Callback() {
                                                @Override
                                                public void success(Object value) {
                                                    // The model and this row show the new alias.
                                                    familyMember.setAlias(customDialog.getNewName());
                                                    memberName.setText(familyMember.getAlias());
                                                    nameFirstLetter.setText(familyMember.getAliasFirstLetterUppercase());
                                                    customDialog.hideProgressBar();
                                                    customDialog.dismiss();
                                                }

                                                @Override
                                                public void failure(String message) {
                                                    customDialog.hideProgressBar();
                                                    customDialog.dismiss();

                                                    // Shows the server's message in an error dialog
                                                    // after the edit dialog has closed.
                                                    new CustomServerErrorDialog(getContext(), message).show();
                                                }
                                            });
                                        }
                                    }
                                });
                                customDialog.show();
                            }
                        });

                        deleteUser.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DeleteMemberDialog customDialog = new DeleteMemberDialog(getContext(), familyMember);
                                customDialog.setPositiveButtonOnClickListenerOn(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MasterServiceBroker.getInstance().deleteFamilyMember(familyMember.getId(), familyMember.isActive(), new Callback() {
                                            @Override
                                            public void success(Object value) {
                                                // Removes this row, then reloads silently so the
                                                // add-member row sees the freed slot.
                                                familyMembersListView.removeView(familyMemberLayout);
                                                loadFamilyMembersList(context, true);
                                                customDialog.dismiss();
                                            }

                                            @Override
                                            public void failure(String message) {
                                                customDialog.dismiss();

                                                new CustomServerErrorDialog(getContext(), message).show();
                                            }
                                        });
                                    }
                                });
                                customDialog.show();
                            }
                        });
                        // The current user cannot be deleted and gets no row click listener, so
                        // the edit/delete panel never opens for them. "You" is appended to their
                        // alias.
                        if (familyMember.isCurrentUser()) {
                            deleteUser.setEnabled(false);
                            // With alias "Sam" the name reads "Sam " followed by the "you" string.
                            // A null alias leaves only that string.
                            memberName.setText(familyMember.getAlias() == null ? "" : familyMember.getAlias() + " ");
                            memberName.append(getResources().getString(R.string.you));
                        } else {
                            memberName.setText(familyMember.getAlias());

                            // Show Edit Details and Delete Member buttons on click
                            familyMemberLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Each tap toggles the edit/delete panel. Showing it fades the
                                    // delete button in; hiding it fades the button out first and
                                    // hides the panel only when the fade ends.
                                    if (buttonsContainer.getVisibility() == View.GONE) {
                                        buttonsContainer.setVisibility(View.VISIBLE);
                                        deleteUser.animate().alpha(1);
                                    } else {
                                        deleteUser.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                buttonsContainer.setVisibility(View.GONE);
                                                // The listener is removed at the end of the fade-out
                                                // because the view's property animator keeps it.
                                                // Without this, the next fade-in would also end by
                                                // hiding the panel.
                                                deleteUser.animate().setListener(null);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animator) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animator) {
                                            }
                                        });
                                    }

                                    // Pending members keep the delete button but are never offered
                                    // editing; the edit button is hidden on the first tap.
                                    if (!familyMember.isActive()) {
                                        editDetails.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                        renewCode.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses the fragment-wide progress bar, not a row-level one. The
                                // getView() checks below skip UI work if the view was destroyed
                                // during the request.
                                showProgressBar();
                                MasterServiceBroker.getInstance().regenerateFamilyCode(familyMember, new Callback() {
                                    @Override
                                    public void success(Object value) {
                                        hideProgressBar();
                                        if (getView() == null) {
                                            return;
                                        }
                                        // init reloads the list before the dialog shows the new
                                        // code built from the response value.
                                        init();

                                        new VerificationCodeDialog(getContext(), new FamilyCode(value)).show();
                                    }

                                    @Override
                                    public void failure(String message) {
                                        hideProgressBar();
                                        if (getView() == null) {
                                            return;
                                        }

                                        // Unlike edit and delete failures, this does not show the
                                        // server message, only a generic one.
                                        new CustomServerErrorDialog(getContext(), getString(R.string.something_went_wrong)).show();
                                    }
                                });
                            }
                        });

                        nameFirstLetter.setText(familyMember.getAliasFirstLetterUppercase());

                        // Admin is tested first, so an admin row never shows a pending or expired
                        // status. Its first-letter badge is cleared.
                        if (familyMember.isAdmin()) {
                            memberStatus.setText(getString(R.string.admin_tag));
                            memberStatus.setTextColor(getResources().getColor(R.color.gold_primary));
                            nameFirstLetter.setText("");
                        } else if (familyMember.isActive()) {
                            memberStatus.setText(getString(R.string.active_user_tag));
                        } else {
                            // A pending invite with zero or negative seconds left is drawn as
                            // expired at once, with the renew action and no timer.
                            if (familyMember.getExpiresInSeconds() <= 0) {
                                memberStatus.setText(getString(R.string.invite_expired));
                                memberStatus.setTextColor(getResources().getColor(R.color.gold_primary));
                                renewCode.setVisibility(View.VISIBLE);
                            } else {
                                memberStatus.setText(getString(R.string.invite_pending));
                                memberStatus.setTextColor(getResources().getColor(R.color.gold_primary));

                                // Display Countdown
                                memberCountdown.setVisibility(View.VISIBLE);
                                // Runs for the remaining seconds converted to milliseconds,
                                // ticking each second. Example: 90 s left gives a 90000 ms timer,
                                // and a tick with 45500 ms remaining shows 45 s because the
                                // division truncates.
                                CountDownTimer countDownTimer = new CountDownTimer(familyMember.getExpiresInSeconds() * 1000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        // Timers are cancelled when the list is rebuilt, not when
                                        // the fragment is removed. isAdded() keeps callbacks from
                                        // using getContext() or getResources() while detached.
                                        if(isAdded())
                                            memberCountdown.setText(Utils.getCountdownTime(getContext(), millisUntilFinished / 1000));
                                    }

                                    // On expiry the row switches to expired at once. A silent
                                    // reload then fetches the server's state and rebuilds only if
                                    // the status hash changed.
                                    public void onFinish() {
                                        if(isAdded()) {
                                            memberStatus.setText(getString(R.string.invite_expired));
                                            memberStatus.setTextColor(getResources().getColor(R.color.inactive_text_color));
                                            memberCountdown.setVisibility(View.GONE);
                                            renewCode.setVisibility(View.VISIBLE);
                                            loadFamilyMembersList(context, true);
                                        }
                                    }
                                };
                                countDownTimer.start();
                                // Kept so the next rebuild can cancel it.
                                mCountDownTimers.add(countDownTimer);
                            }
                        }
                        familyMembersListView.addView(familyMemberLayout);
                    }
                    familyMembersListView.setVisibility(View.VISIBLE);

                    if (!isSilent) {
                        hideProgressBar();
                    }

                    // Added after all member rows, so it always sits at the bottom.
                    familyMembersListView.addView(addNewFamilyMemberLayout);
                } else if (!isSilent) {
                    hideProgressBar();
                }
            }

            @Override
            public void failure(String message) {
                // The retry label was hidden at the start of the load. It reappears on any
                // failure, silent or not.
                tapToRetry.setVisibility(View.VISIBLE);
                if (!isSilent) {
                    hideProgressBar();
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Retry always reloads non-silently, so the progress bar shows and the rows are rebuilt.
        if(v.getId() == R.id.tap_to_retry) {
            loadFamilyMembersList(getContext(), false);
        }
    }
}
