/*
 * Runs the account login flow on a background thread and reports the LoginResult, plus any
 * new-account registration, to a listener on the main thread. Without a stored session, it reads
 * the device's sessions, reuses or clears anonymous accounts, registers a fresh account when
 * needed and logs in. With a stored session, it just logs in again. Afterwards it picks the newest
 * non-trial subscription from the purchase store and re-registers it on the server if the current
 * user's active order differs. It then sets or clears the intro block depending on whether any
 * non-anonymous account shares that purchase.
 */
package com.prirador.account;

import static com.prirador.account.AccountApi.*;

import android.os.AsyncTask;

import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.billing.Product;
import com.obnomex.p4pnext.billing.Product.PeriodType;
import com.obnomex.p4pnext.billing.PurchaseCache.SubscriptionEntry;

import java.util.List;

public class LoginTask extends AsyncTask<Void, Void, LoginResult> {
	
	public interface LoginListener {
		void onLoginResult(LoginResult result, RegisterAccountResult registrationResult);
	}

	@Override
	protected LoginResult doInBackground(Void... sessions) {
		return performLogin(sessions);
	}
	
	@Override
	protected void onPostExecute(LoginResult result) {
		deliverResult(result);
	}

	private LoginListener listener;
	private boolean loading = false;
	private RegisterAccountResult registrationResult = null;

	public LoginTask(LoginListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns null when account creation fails or, outside the first run, when login fails, so
	 * listeners must accept a null result. The network calls block, so this must run off the main
	 * thread.
	 */
	protected LoginResult performLogin(Void... voids) {
		LoginResult loginResult = null;
		String deviceId = AppSession.getInstance().getAppId();
		if (!GeApp.getInstance().hasSession()) {
			SessionsResult sessionsResult = getSessions(deviceId);
			
			if (GeApp.getInstance().consumeFirstRun()) {
				User user = null;
				//this is the first run of the app,
				//so look for a user, if none is found,
				//create one and set it as active
				for (int i = 0; i < sessionsResult.sessions.size(); ++i) {
					Session session = sessionsResult.sessions.get(i);
					// On first run only anonymous sessions are considered. The first active one
					// becomes the user; every later or inactive one is unregistered, and its
					// account is deleted once unregistering reports success with OK or an empty
					// reply. Sessions of named accounts are left alone.
					if (session.user.isAnonymous) {
						//ok, try to get this one
						if (user == null && session.active) {
							//use it if this session is still active
							user = session.user;
						} else {
							//clean up dead and former sessions
							BaseResponse result = unregisterSession(deviceId, session.user.id);
							if (result.success && (result.resultCode == ResultCode.OK || result.resultCode == ResultCode.UNDEFINED)) {
								deleteAccount(session.user.id);
							}
						}
					}
				}
				if (user == null) {
					RegisterAccountResult newAccount = registerNewAccount(deviceId);
					if (!newAccount.success) {
						return loginResult;
					}
					user = newAccount.user;
					registerSession(deviceId, newAccount.user.id);
				}
				
				// The session is stored only after a successful login, so a failed login leaves no
				// session stored.
				loginResult = login(user.id);
				if (loginResult.success && loginResult.resultCode == ResultCode.OK) {
					GeApp.getInstance().setSession(user);
				}
			} else {
				//remove all sessions for this device, delete the anonymous accounts
				//and create a new account with a new session
				for (int i = 0; i < sessionsResult.sessions.size(); ++i) {
					Session session = sessionsResult.sessions.get(i);
					//clean up dead and former sessions
					BaseResponse result = unregisterSession(deviceId, session.user.id);
					if (result.success && (result.resultCode == ResultCode.OK || result.resultCode == ResultCode.UNDEFINED)) {
						if (session.user.isAnonymous) {
							deleteAccount(session.user.id);
						}
					}
				}
				RegisterAccountResult newAccount = registerNewAccount(deviceId);
				if (!newAccount.success) {
					return loginResult;
				}
				if (newAccount.resultCode != ResultCode.OK) {
					return loginResult;
				}
				// Kept only on this path, so the listener gets a registration result only when a
				// fresh account was created here.
				registrationResult = newAccount;
				loginResult = login(newAccount.user.id);
				if (loginResult.success && loginResult.resultCode == ResultCode.OK) {
					// Here the session is registered after login, the reverse of the first-run
					// branch, and the stored user comes from the session reply.
					RegisterSessionResult sessionRes = registerSession(deviceId, newAccount.user.id);
					if (sessionRes.success && sessionRes.resultCode == ResultCode.OK) {
						GeApp.getInstance().setSession(sessionRes.session.user);
					}
				} else {
					loginResult = null;
				}
			}
		} else {
			loginResult = login(GeApp.getInstance().getCurrentSession().id);
		}
		
		SubscriptionEntry abo = null;
		List<SubscriptionEntry> allSubs = GeApp.getInstance().getPurchaseStore().getActiveSubscriptions();
		// Keeps the non-trial entry with the latest purchase time whose product id matches a
		// non-trial product. For purchase times 100 and 200 the second wins; on equal times the
		// first one seen stays.
		for (int i = 0; i < allSubs.size(); ++i) {
			SubscriptionEntry entry = allSubs.get(i);
			if (!entry.isTrial()) {
				//no trial
				for (Product product : GeApp.getInstance().getSession().getRepository().getMainComponent().getProducts()) {
					if (product.getPeriodType() == PeriodType.TRIAL_ABO) {
						continue;
					}
					if (allSubs.get(i).getProductId().equalsIgnoreCase(product.getProductId())) {
						if (abo == null) {
							abo = entry;
						} else if (abo.getPurchaseDate().getTime() < entry.getPurchaseDate().getTime()) {
							abo = entry;
						}
					}
				}
			}
		}
		
		if (abo == null) {
			//user without purchase, no intro block!
			if (GeApp.getInstance().isIntroBlocked()) {
				GeApp.getInstance().setIntroBlocked(false);
			}
		} else {
			User singleUser = GeApp.getInstance().getCurrentSession();
			// Re-registers when the server's active order guid differs from the store's
			// transaction id, then logs in again so the returned result follows the new purchase.
			if (singleUser != null && singleUser.activeOrder != null && !singleUser.activeOrder.subscriptionGuid.equals(abo.getTransactionId())) {
				//need to reregister this one
				RegisterPurchaseResult registerPurch = registerNewPurchase(singleUser.id, abo.getTransactionId(), abo.getProductId(), abo.getPurchaseDate(), abo.getEndDate());
				if (registerPurch.success && registerPurch.resultCode == ResultCode.OK) {
					GeApp.getInstance().setSession(registerPurch.user);
					loginResult = login(GeApp.getInstance().getCurrentSession().id);
				}
			}
			// The intro block is set once any account sharing this purchase is not anonymous; it
			// is only cleared when no qualifying purchase exists.
			if (!GeApp.getInstance().isIntroBlocked()) {
				//check status
				AccountsResult usersWithSameSub = getAccountsByPurchase(abo.getTransactionId());
				if (usersWithSameSub.success && usersWithSameSub.resultCode == ResultCode.OK) {
					for (int i = 0; i < usersWithSameSub.users.size(); ++i) {
						if (!usersWithSameSub.users.get(i).isAnonymous) {
							GeApp.getInstance().setIntroBlocked(true);
							break;
						}
					}
				}
			}
		}

		return loginResult;
	}
	
	
	
	/**
	 * Runs on the main thread via onPostExecute; registrationResult is null unless the
	 * non-first-run branch created an account.
	 */
	protected void deliverResult(LoginResult result) {
		if (listener != null) {
			listener.onLoginResult(result, registrationResult);
		}
	}

	/**
	 * An AsyncTask instance can run only once, so a second start on the same LoginTask throws
	 * IllegalStateException; create a new task for each login.
	 */
	public void start() {
		loading = true;
		execute((Void) null);
	}
}
