/*
 * Shows the web registration success message and resumes the activity once the popup is detached.
 */
package com.prirador.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Webregistration finished successfully
 */
public class WebRegOkFragment extends BaseFragment {

    /**
     * The message travels in the arguments so it survives recreation; a null response makes
     * onCreateView fall back to the default text.
     */
    public static WebRegOkFragment newInstance(String response) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", response);

        WebRegOkFragment f = new WebRegOkFragment();
        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.webreg_ok_popup, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.webRegOkMsg);
        String msg = getArguments().getString("msg", getString(R.string.webRegOkMsg));
        textView.setText(msg);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        GeApp.getInstance().resumeActivity(getGeActivity());
    }
}
