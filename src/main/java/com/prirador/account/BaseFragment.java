/*
 * Base for fragments shown inside a GeActivity, giving typed access to the host and a guarded way
 * to leave the fragment.
 */
package com.prirador.account;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

public class BaseFragment extends Fragment {
    protected GeActivity getGeActivity() {
        return (GeActivity) getActivity();
    }


    public void layoutClick(View view) {
    }

    public void popBackStackSafely() {
        try {
            final FragmentManager fm = getFragmentManager();
            // Pops only when an entry exists, and any failure is swallowed, so callers never see
            // an exception.
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        } catch (final Throwable th) {
        }
    }

}
