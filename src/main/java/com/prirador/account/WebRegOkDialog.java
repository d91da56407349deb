/*
 * Shows a confirmation message after web registration, taken from the fragment arguments, with a
 * string resource as fallback.
 */
package com.prirador.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WebRegOkDialog extends BaseFragment {
	
	public static WebRegOkDialog newInstance(String msg) {
		Bundle args = new Bundle();
		args.putString("msg", msg);
				
		WebRegOkDialog instance = new WebRegOkDialog();
		instance.setArguments(args);
		return instance;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webreg_ok_popup, container, false);

        // The fallback also applies when msg was stored as null, for example via
        // newInstance(null), because getString returns the default for a null value.
        String msg = getArguments().getString("msg", getString(R.string.webRegOkMsg));
        TextView msgView = (TextView) view.findViewById(R.id.webRegOkMsg); 
        msgView.setText(msg);
        return view;
    }
}
