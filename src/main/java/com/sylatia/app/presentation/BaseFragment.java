/*
 * Base for the app's fragments. It shows the support action bar when a view is created, then hides
 * or shows that bar as the user scrolls an observable scroll view. It also offers lifecycle checks
 * and forwards progress-bar requests to the host activity when that activity implements
 * BaseFragmentCallback.
 */
package com.sylatia.app.presentation;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

public class BaseFragment extends Fragment implements ObservableScrollViewCallbacks {
    /**
     * Null when the host is not an AppCompatActivity or has no support action bar, which is why
     * the scroll handler checks it first.
     */
    protected ActionBar mActionbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupActionbar();
    }

    /**
     * Runs on every view creation, so a bar hidden by scrolling in an earlier view is shown again.
     */
    private void setupActionbar() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof AppCompatActivity) {
            mActionbar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            if (mActionbar != null) {
                if (!mActionbar.isShowing()) {
                    mActionbar.show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (mActionbar == null) return;

        // Only UP hides the bar and only DOWN shows it; any other scroll state leaves the bar as
        // it is.
        if (scrollState == ScrollState.UP) {
            if (mActionbar.isShowing()) {
                mActionbar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mActionbar.isShowing()) {
                mActionbar.show();
            }
        }
    }

    /**
     * True only while the fragment is attached to an activity that is neither destroyed nor
     * finishing.
     */
    boolean isActive(){
        return getActivity() != null && !isActivityDestroyed() && !getActivity().isFinishing();
    }

    private boolean isActivityDestroyed() {
        return getActivity() != null && getActivity().isDestroyed();
    }

    /**
     * Does nothing when the host activity is null or does not implement BaseFragmentCallback;
     * hideProgressBar behaves the same way.
     */
    void showProgressBar() {
        if (getActivity() instanceof BaseFragmentCallback) {
            ((BaseFragmentCallback) getActivity()).showActivityProgressBar();
        }
    }

    void hideProgressBar() {
        if (getActivity() instanceof BaseFragmentCallback) {
            ((BaseFragmentCallback) getActivity()).hideActivityProgressBar();
        }
    }

    /**
     * Implemented by host activities that show a progress indicator on behalf of their fragments.
     */
    public interface BaseFragmentCallback {
        void showActivityProgressBar();
        void hideActivityProgressBar();
    }
}
