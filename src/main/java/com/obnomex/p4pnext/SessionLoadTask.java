/*
 * Finishes a session whose status is 3. loadSession stores the session's registration appId on
 * AppSession and reprocesses purchases off the main thread. onPostExecute then sets status 1,
 * installs the session on the application and calls notifyInit. The session passed in must be
 * non-null and carry its registration.
 */
package com.obnomex.p4pnext;

import android.os.AsyncTask;

public class SessionLoadTask extends AsyncTask<Void, Void, ConfigResult> {

	private ConfigResult session;

	public SessionLoadTask(ConfigResult session) {
		this.session = session;
	}

	@Override
	protected ConfigResult doInBackground(Void... params) {
		return loadSession(params);
	}

	protected ConfigResult loadSession(Void... params) {
		String accKey = session.registration.appId;
        // store the account id on the current app session
        AppSession.getInstance().setAppId(accKey);
        // process new/changed purchases

        P4PNextApp.getInstance().processPurchases(session, P4PNextApp.getInstance().getPurchaseStore());
		return session;
	}

    protected void applySession(ConfigResult r) {
        if (r == null)
            return;

        r.setStatus(1); // mark session as ready to use
        P4PNextApp.getInstance().setSession(r);
        P4PNextApp.getInstance().notifyInit();
	}

    @Override
    protected void onPostExecute(ConfigResult r) {
        applySession(r);
    }
}
