/*
 * Fragment that only shows the static terms-and-conditions layout; createInstance takes no
 * arguments, and onCreateView inflates the layout without attaching it to the container.
 */
package com.sylatia.app.presentation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylatia.app.R;

public class TermsAndConditionsFragment extends BaseFragment{

    static TermsAndConditionsFragment createInstance(){
        return new TermsAndConditionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
    }
}
