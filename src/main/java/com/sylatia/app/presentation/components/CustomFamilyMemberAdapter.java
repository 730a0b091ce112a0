/*
 * Backs a family-member list in which position 0 is an extra "add member" row and each later
 * position shows the member at index position - 1. The add row opens a CustomFamilyMemberDialog
 * wired to the caller's listener. Each member row shows an alias, a status tag and an initial, and
 * its edit and delete buttons open dialogs that call MasterServiceBroker on confirmation. On
 * success the adapter renames or removes the member and refreshes the list; on failure it closes
 * the dialog and shows a CustomServerErrorDialog with the error message.
 */
package com.sylatia.app.presentation.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatia.app.R;
import com.sylatia.app.model.Callback;
import com.sylatia.app.model.FamilyMember;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.app.presentation.components.dialogs.CustomEditMemberDialog;
import com.sylatia.app.presentation.components.dialogs.CustomFamilyMemberDialog;
import com.sylatia.app.presentation.components.dialogs.CustomServerErrorDialog;
import com.sylatia.app.presentation.components.dialogs.DeleteMemberDialog;

import java.util.ArrayList;

public class CustomFamilyMemberAdapter extends ArrayAdapter<FamilyMember> {

    //Item types, `add` is for add a new kid
    private static final int ITEM_TYPE_ADD = 0;
    /**
     * The two type values double as view-type indices, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int ITEM_TYPE_MEMBER = 1;
    private Context mContext;
    /**
     * Handed unchanged to every add-member dialog, so the caller decides what happens after a
     * member is added.
     */
    private CustomFamilyMemberDialog.OnDialogClickListener callback;

    /**
     * Filled only for member rows; the add row never uses it.
     */
    private static class ViewHolder {
        TextView name;
        TextView status;
        TextView iconLetter;

        LinearLayout buttonsContainer;
        Button deleteUser;
        Button editDetails;
    }

    public CustomFamilyMemberAdapter(ArrayList<FamilyMember> data, Context context, CustomFamilyMemberDialog.OnDialogClickListener callback) {
        super(context, R.layout.family_plan_member_layout, data);
        this.mContext = context;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // One extra slot for the add row: with 3 members this returns 4, and rows 1 to 3 map to
        // items 0 to 2. With no members it returns 1, so only the add row appears.
        return super.getCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the add row, which is why member rows read getItem(position - 1).
        return position == 0 ? ITEM_TYPE_ADD : ITEM_TYPE_MEMBER;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a new holder and inflates a new row rather than reusing convertView, so
        // the listeners created below always refer to this position's member.
        final ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        int itemViewType = getItemViewType(position);

        if(itemViewType == ITEM_TYPE_ADD){
            convertView = inflater.inflate(R.layout.add_family_plan_member_layout, parent, false);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CustomFamilyMemberDialog(getContext(), callback).show();
                }
            });
        } else {
            // Get the data item for this position, the first row is the `add` item
            final FamilyMember member = getItem(position - 1);
            // Member rows use the layout also given to the ArrayAdapter constructor.
            convertView = inflater.inflate(R.layout.family_plan_member_layout, parent, false);
            // Lookup view for data population
            viewHolder.name = convertView.findViewById(R.id.member_name_tv);
            viewHolder.status = convertView.findViewById(R.id.member_status_tv);
            viewHolder.iconLetter = convertView.findViewById(R.id.name_first_letter_tv);

            viewHolder.buttonsContainer = convertView.findViewById(R.id.buttons_container_ll);
            viewHolder.editDetails = convertView.findViewById(R.id.edit_details_btn);
            viewHolder.deleteUser = convertView.findViewById(R.id.delete_user_button);

            viewHolder.editDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives the member being edited; its confirm handler is set
                    // before show.
                    final CustomEditMemberDialog dialog = new CustomEditMemberDialog(getContext(), member);
                    dialog.setPositiveButtonOnClickListenerOn(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty new name sends no request and leaves the dialog open.
                            if(!dialog.getNewName().isEmpty()) {
                                // The request carries the member id and the new name.
                                MasterServiceBroker.getInstance().editFamilyMember(member.getId(), dialog.getNewName(), new Callback() {
                                    @Override
                                    public void success(Object response) {
                                        // The alias is changed on the same member object the list
                                        // holds, so redrawn rows read the new name.
                                        notifyDataSetChanged();
                                        member.setAlias(dialog.getNewName());
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void failure(String error) {
                                        dialog.dismiss();
                                        new CustomServerErrorDialog(getContext(),error).show();
                                    }
                                });
                            }
                        }
                    });

                    dialog.show();
                }
            });

            viewHolder.deleteUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DeleteMemberDialog dialog = new DeleteMemberDialog(getContext(),member);
                    dialog.setPositiveButtonOnClickListenerOn(v1 -> {
                        // The member's active flag is sent along with its id.
                        MasterServiceBroker.getInstance().deleteFamilyMember(member.getId(), member.isActive(), new Callback() {
                            @Override
                            public void success(Object response) {
                                // Removing the member from the backing data shrinks getCount by
                                // one, dropping its row.
                                remove(member);
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }

                            @Override
                            public void failure(String error) {
                                dialog.dismiss();
                                new CustomServerErrorDialog(getContext(),error).show();
                            }
                        });
                    });
                    dialog.show();
                }
            });

            // The current user's row keeps its delete button disabled and gets no tap handler, so
            // a tap never toggles its buttons. "You" is appended to their alias.
            if(member.isCurrentUser()){
                viewHolder.deleteUser.setEnabled(false);
                // A null alias leaves only the "you" label; otherwise the alias and a space come
                // first, so "Kid" becomes "Kid " followed by that label.
                viewHolder.name.setText(member.getAlias() == null ? "" : member.getAlias() + " ");
                viewHolder.name.append(mContext.getResources().getString(R.string.you));
            } else {
                viewHolder.name.setText(member.getAlias());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap shows or hides the edit and delete buttons; for an inactive
                        // member the edit button is hidden again on every tap, so only delete
                        // remains.
                        viewHolder.buttonsContainer.setVisibility(viewHolder.buttonsContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                        if(!member.isActive()){
                            viewHolder.editDetails.setVisibility(View.GONE);
                        }
                    }
                });
            }

            convertView.setTag(viewHolder);

            // Populate the data into the template view using the data object
            viewHolder.iconLetter.setText(member.getAliasFirstLetterUppercase());
            // Admin is checked first, so an admin shows the admin tag even when also active, and
            // its initial letter is cleared; active non-admins get the active tag, and everyone
            // else shows invite pending.
            if(member.isAdmin()){
                viewHolder.status.setText(mContext.getString(R.string.admin_tag));
                viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.admin_text_color));
                viewHolder.iconLetter.setText("");
            } else if (member.isActive()) {
                viewHolder.status.setText(mContext.getString(R.string.active_user_tag));
                viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.active_text_color));
            } else {
                viewHolder.status.setText(mContext.getString(R.string.invite_pending));
                viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.pending_text_color));
            }
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
