/*
 * Base activity that owns a shared progress dialog, a reusable offline alert and keyboard access,
 * and routes layout clicks common to many screens to fragments shown in mainFragmentContainer.
 * Most screen methods post to the main looper, pop the top back stack entry and add their own
 * fragment on the back stack, so each new screen replaces the previous one. A purchase runs in
 * steps: startSubscription resolves the offer and product and starts payment, onPurchase receives
 * the outcome, and PurchaseTask records and registers the purchase, then logs in again to confirm
 * the entitlement. Logout runs in LogoutTask. onCreate must run before the progress and keyboard
 * methods, because it creates the objects they use.
 */
package com.prirador.account;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.adjust.sdk.Adjust;
import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.ConfigResult;
import com.obnomex.p4pnext.P4PNextApp;
import com.obnomex.p4pnext.billing.PricePair;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.billing.Product;
import com.obnomex.p4pnext.billing.PurchaseCache;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.inapp.InappManager;
import com.obnomex.p4pnext.inapp.InappMessage;

import java.util.List;

/**
 * Parent activity for app, creates progress dialog and handles some UI events
 */
public class GeActivity extends AppCompatActivity implements P4PNextApp.InitListener, Listeners.PaymentCallback {

    public final static String TAG = GeActivity.class.getSimpleName();

    /**
     * Created in onCreate, so it is null before then; every method that uses it checks for null.
     * While it is showing, isUrlLoadingBlocked returns true.
     */
    private ProgressDialog progressDialog;

    private int lastRequestCode = -1;

    protected String pendingUrl = null;

    /**
     * Built the first time the device is found offline and reused afterwards, so only one offline
     * alert exists per activity.
     */
    private AlertDialog networkDialog = null;

    private InputMethodManager inputMethodManager;
    /**
     * Set by startSubscription before payment starts and cleared by consumeResumePending; both
     * accessors are synchronized on the activity.
     */
    private boolean resumePending;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts a fixed key and value into the bundle before the superclass saves its own state, so
        // the saved bundle always holds at least this entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    protected synchronized void setResumePending(boolean resume) {
        resumePending = resume;
    }

    /**
     * Test-and-clear under the same lock as the setter: after one setResumePending(true), only the
     * first call returns true and later calls return false until the flag is set again.
     */
    protected synchronized boolean consumeResumePending() {
        boolean ret = resumePending;
        if (ret) {
            resumePending = false; // reset
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        // The dialog can be cancelled with the back key but not by a touch outside it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.loading));

        // Kept so that hideKeyboard and showKeyboard can work without looking up the service each
        // time.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Pass true only when already on the UI thread; with false the show is posted through
     * runOnUiThread. In both cases a dialog that is already showing is not shown again.
     */
    public void showProgress(boolean ui) {
        if (ui) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Any exception from dismiss is swallowed, so calling this when the dialog is already gone or
     * the window is closing has no effect.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable t) {  }
    }

    public void closeFromLayout(View clicked) {
        FragmentManager fm = getFragmentManager();
        // With an empty back stack nothing is popped and the keyboard stays as it is.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            hideKeyboard(clicked);
        }
    }

    /**
     * Handle all click events from layout that are common to some/most of fragments in this app
     * @param clicked
     */
    public void layoutClick(View clicked) {
        // Cases are chosen by view id first. Views with no listed id fall through to the tag
        // checks in default, then to the current fragment.
        switch (clicked.getId()) {
            case R.id.welcomeLetsGetStartedBtn:
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
                break;

            // other btns
            case R.id.loginSubscribeBtn:
                showWebRegistrationScreen();
                break;

            case R.id.thankyouStartReadingBtn:
                FragmentManager fm2 = getFragmentManager();
                fm2.popBackStack();
                break;

            case R.id.infoFaqBtn:
                // The info pages are opened only when online; if offline,
                // showNoNetworkDialogIfOffline shows the alert and returns true, so no page is
                // opened.
                if (!showNoNetworkDialogIfOffline()) {
                    showWebPage(GeApp.getInstance().getFaqUrl());
                }
                break;

            case R.id.infoDisclaimerBtn:
                if (!showNoNetworkDialogIfOffline()) {
                    showWebPage(GeApp.getInstance().getImprintUrl());
                }
                break;

            case R.id.infoTosBtn:
                if (!showNoNetworkDialogIfOffline()) {
                    showWebPage(GeApp.getInstance().getAgbUrl());
                }
                break;
            case R.id.infoPrivacyBtn:
                if (!showNoNetworkDialogIfOffline()) {
                    showWebPage(GeApp.getInstance().getPrivacyUrl());
                }
                break;

            case R.id.infoFeedbackBtn:
                // Null selects the configured feedback address in sendFeedbackEmail.
                sendFeedbackEmail(null);
                break;

            // From settings menu!
            case R.id.settSubscribeBtn:
                // Null selects the first available yearly offer.
                startSubscription(null);
                break;

            case R.id.settWebRegistrationBtn:
                showWebRegistrationScreen();
                break;

            case R.id.settLoginBtn:
                // The network check covers both branches, so an offline user can neither log out
                // nor reach the login screen.
                if (!showNoNetworkDialogIfOffline()) {
                    boolean isLoggedIn = GeApp.getInstance().isLoggedIn();
                    if (isLoggedIn) {
                        LogoutTask logout = new LogoutTask();
                        logout.execute();
                    } else {
                        showLoginScreen();
                    }
                }
                break;
            case R.id.settLastInappMsgBtn:
                // Only the first fresh message is shown. With an empty list the click does
                // nothing, and the back stack is left untouched.
                List<InappMessage> messageList = InappManager.getInstance().getFreshMessages();
                if (messageList.size() > 0) {
                    FragmentManager fm3 = getFragmentManager();
                    if (fm3.getBackStackEntryCount() > 0) {
                        fm3.popBackStack();
                    }
                    // Show the first message, as plain text or as web page
                    InappMessage msg = messageList.get(0);
                    // A message of type PLAIN is shown as text in a dialog fragment; any other
                    // type opens its index URL in the web view fragment.
                    if (msg.getType().equals("PLAIN")) {
                        showInappMessagePlain(msg.getText());
                    } else {
                        showWebPage(msg.getIndexUrl());
                    }
                }
                break;

            default:
                boolean handled = false;

                // Tag matching uses equals on the tag object, so only String tags equal to these
                // exact values match.
                if (clicked.getTag() != null) {
                    if (clicked.getTag().equals("login")) {
                        showLoginScreen();
                        handled = true;
                    } else if (clicked.getTag().equals(("contact"))) {
                        sendFeedbackEmail(null);
                        handled = true;
                    } else if(clicked.getTag().equals("webregistration")) {
                        showWebRegistrationScreen();
                        handled = true;
                    } else if (clicked.getTag().equals("TOS")) {
                        showWebPage(AppSettings.Credentials.tosUrl);
                        handled = true;
                    }
                }

                // The fragment is offered the click only when no tag matched and it is a
                // BaseFragment; the instanceof test also rejects null.
                if (!handled) {
                    // If registered fragment is also interested give it a chance to handle this also
                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                    if (currentFragment != null && currentFragment instanceof BaseFragment) {
                        ((BaseFragment) currentFragment).layoutClick(clicked);
                    }
                }
        }
    }

    /**
     * Shows the given URL in an internal web view fragment
     */
    public void showWebPage(final String url) {
        // Posting to the main looper lets callers on any thread use this. Unlike the other screen
        // methods, nothing is popped first, so the web page stacks on top of the current screen
        // and back returns to it.
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    InAppWebFragment px = new InAppWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    px.setArguments(bundle);
                    ft.add(R.id.mainFragmentContainer, px, "webview");
                    ft.addToBackStack(null);
                    ft.commit();
                } catch (Throwable t) {  }
            }
        });
    }

    /**
     * Returns true only if a session exists and an app accepted the mail intent. Without a session
     * nothing is sent and false is returned.
     */
    public boolean sendFeedbackEmail(String email) {
        boolean isSend = false;

        if (GeApp.getInstance().getSession() != null) {
            String to;
            if (email == null) {
                to = AppSettings.Credentials.feedbackEmail;
            } else {
                to = email;
            }

            // The subscriber line joins the display id and the app id with a slash. It is the
            // third argument of the localized body format, after the app version and the device
            // and OS line.
            String subscriberId = AppSession.getInstance().getDisplayId() + " / " + AppSession.getInstance().getAppId();
            String body = String.format(getResources().getText(R.string.feedbackBody).toString(),
                    AppConfig.instance.getAppVersion(getApplicationContext()),
                    AppConfig.instance.getDeviceInfo() + " / " + AppConfig.instance.getOsVersion(),
                    subscriberId);

            Intent feedback = new Intent(Intent.ACTION_SENDTO);
            feedback.setType("message/rfc822");
            feedback.setData(Uri.parse("mailto:" + to));
            feedback.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.feedbackSubject));
            feedback.putExtra(Intent.EXTRA_TEXT, body);
            try {
                startActivity(feedback);
                isSend = true;
            } catch (ActivityNotFoundException ex) {
            }

        }
        return isSend;
    }

    /**
     * Shows the welcome screen built from the given HTML
     *
     * @param html
     */
    public void showWelcomeScreen(final String html) {
        // Null or empty HTML shows nothing and leaves the back stack as it is.
        if (html == null || html.length() == 0) {
            return;
        }

        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fm = getFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        // The immediate pop runs synchronously, so the old top fragment is removed
                        // before the welcome fragment is added; otherwise the new fragment would
                        // stack on it.
                        fm.popBackStackImmediate();
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.mainFragmentContainer, WelcomeFragment.newInstance(html), "welcome");
                    ft.addToBackStack(null);
                    ft.commit();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }


    public void showLoginScreen() {
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network check runs inside the posted runnable, so it reflects the
                    // connection state at the time the screen would appear, not at the time of the
                    // call.
                    if (!showNoNetworkDialogIfOffline()) {
                        FragmentManager fm = getFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate();
                        }
                        FragmentTransaction ft = fm.beginTransaction();
                        LoginFragment log = new LoginFragment();
                        ft.add(R.id.mainFragmentContainer, log, "login");
                        ft.addToBackStack(null);
                        // Allowing state loss lets the transaction commit even after the activity
                        // state was saved, where a plain commit would throw and the exception
                        // would be swallowed silently.
                        ft.commitAllowingStateLoss();
                    }
                } catch (Throwable t) {  }
            }
        });
    }

    /**
     * Shows an internal web page for in-app registration
     */
    public void showWebRegistrationScreen() {
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!showNoNetworkDialogIfOffline()) {
                        FragmentManager fm = getFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate();
                        }
                        FragmentTransaction ft = fm.beginTransaction();
                        WebRegisterFragment log = new WebRegisterFragment();
                        ft.add(R.id.mainFragmentContainer, log, "webregistration");
                        ft.addToBackStack(null);
                        ft.commit();
                        // Running pending transactions here attaches the fragment before the
                        // runnable returns, instead of on a later main-loop pass.
                        fm.executePendingTransactions();
                    }
                } catch (Throwable t) {  }
            }
        });
    }

    /**
     * Shows a thank you after successful subscription
     */
    public void showThankYouScreen() {
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fm = getFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate();
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    ThankYouFragment w = new ThankYouFragment();
                    ft.add(R.id.mainFragmentContainer, w, "thankyou");
                    ft.addToBackStack(null);
                    ft.commit();
                    fm.executePendingTransactions();
                } catch (Throwable t) {  }
            }
        });
    }

    /**
     * Shows an info screen after web registration
     *
     * @param email
     */
    public void showWebRegistrationOk(final String email) {
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fm = getFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate();
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    WebRegOkFragment w = WebRegOkFragment.newInstance(email);
                    ft.add(R.id.mainFragmentContainer, w, "webregok");
                    ft.addToBackStack(null);
                    ft.commit();
                    fm.executePendingTransactions();
                } catch (Throwable t) {  }
            }
        });
    }

    /**
     * Shows an in-app message that contains only plain text, without a web view.
     *
     * @param msgText
     */
    public void showInappMessagePlain(final String msgText) {
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Logged at error level under its own tag, with the full message text.
                    Log.e("ianpp", "launchInappMsgPlainPopup, show PLAIN MSG: " + msgText);
                    FragmentManager fm = getFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate();
                    }
                    FragmentTransaction ft = fm.beginTransaction();
                    // The plain message reuses the web registration dialog fragment and passes the
                    // message text where that fragment takes an email.
                    WebRegOkDialog w = WebRegOkDialog.newInstance(msgText);
                    ft.add(R.id.mainFragmentContainer, w, "inappMsgPlain");
                    ft.addToBackStack(null);
                    ft.commit();
                } catch (Throwable t) {  }
            }
        });

    }

    public void showSubscribeScreen() {
        Handler mainHandler = new Handler(getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FragmentManager fm = getFragmentManager();
                    Fragment current = fm.findFragmentById(R.id.mainFragmentContainer);
                    // Does nothing when a SubscribeInfoFragment is already the current fragment.
                    // In every other case, including an empty container, the top entry is replaced
                    // by a SubscribeHtmlFragment.
                    if (current == null || !(current instanceof SubscribeInfoFragment)) {
                        if (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate();
                        }
                        FragmentTransaction ft = fm.beginTransaction();
                        SubscribeHtmlFragment s = new SubscribeHtmlFragment();
                        ft.add(R.id.mainFragmentContainer, s, "subscribe");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                } catch (Throwable t) {  }
            }
        });
    }

    /**
     * Starts the in-app purchase for the given product id.
     *
     * @param productId
     */
    public void startSubscription(String productId) {
        Product offer = GeApp.getInstance().findPurchase(productId);
        ProductDetails product;
        // When an offer is found, the product is looked up by the offer's own product id;
        // otherwise by the given id, though the check below still needs an offer.
        product = GeApp.getInstance().findProduct(offer == null ? productId : offer.getProductId());

        // With either lookup missing, nothing happens: no progress, no resume flag, no payment.
        if (product != null && offer != null) {
            showProgress(true);
            // Progress is shown and the resume flag is set before the payment starts. The outcome
            // arrives through onPurchase. The offer is also passed as the last argument,
            // and onPurchase only continues when its last argument is a Product.
            setResumePending(true);
            GeApp.getInstance().startPayment(this, this, offer, product, offer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payment helper gets the result first; the superclass sees it only when the helper
        // reports that it did not handle it.
        boolean handled = P4PNextApp.getInstance().handleActivityResult(requestCode, resultCode, data); // Pass on the activity result to the helper for handling
        if (!handled) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchase(String productSKU, ProductDetails product, boolean paymentSuccess, Object data) {
        // A successful payment alone is not enough; without a Product this branch only hides
        // the progress.
        if (paymentSuccess && data instanceof Product) {
            // The Product comes back as the data argument that startSubscription passed into
            // startPayment.
            Product offer = (Product) data;
            PurchaseTask task = new PurchaseTask(product, offer);
            task.execute();

        } else {  // user cancelled or whatever happened
            // The progress shown by startSubscription is hidden on every failed or cancelled
            // payment. On success it stays until PurchaseTask finishes.
            hideProgress();
        }
    }

    /**
     * Hide keyboard when used with EditText components
     *
     * @param ui
     */
    public void hideKeyboard(View ui) {
        try {
            // Uses the application window token of the given view, and swallows and prints any
            // failure such as a null view.
            inputMethodManager.hideSoftInputFromWindow(ui.getApplicationWindowToken(), 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void showKeyboard(View ui) {
        try {
            inputMethodManager.showSoftInput(ui, 0);
        } catch (Throwable t) {  }
    }

    @Override
    public void onInitialized(ConfigResult initResult) {

    }

    /**
     * Taps in the web view are not followed while the progress dialog shows.
     */
    public boolean isUrlLoadingBlocked() {
        // Web view fragments ask this before following a link, so taps are ignored while any
        // operation shows progress.
        return progressDialog != null && progressDialog.isShowing();
    }

    public void onPopupShown() {

    }

    public void onPopupDismissed() {

    }

    ////////////  Shared methods
    public boolean showNoNetworkDialogIfOffline() {
        // Returns true when offline, and false only when AppSession reports a network. The alert
        // is posted to the UI thread, so callers get the result before the alert appears.
        boolean isOffline = true;

        if (!AppSession.isNetworkAvailable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (networkDialog == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(GeActivity.this);
                            builder.setTitle(R.string.noNetworkPopupTitle);
                            builder.setMessage(R.string.noNetworkPopupMsg);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setCancelable(false);
                            networkDialog = builder.create();
                        } else if (networkDialog.isShowing()) {
                            return;
                        }
                        networkDialog.show();
                    } catch (Throwable t) {  }
                }
            });

        } else {
            isOffline = false;
        }

        return isOffline;
    }

    class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work: closes the top screen and shows
            // progress.
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                String devId = AppSession.getInstance().getAppId();
                // Both ids are read on the background thread. A missing session throws here, the
                // exception is caught below, and the result stays false.
                String accountId = GeApp.getInstance().getCurrentSession().id;

                // The session is unregistered before logout, but only the logout result decides
                // success; a failed unregister that does not throw is not noticed.
                AccountApi.unregisterSession(devId, accountId);
                result = AccountApi.logout(accountId);

            } catch (Throwable t) {
                Log.e(getClass().getSimpleName(), "LogoutTask failed", t);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onLogoutFinished(success);
        }

        /**
         * On success the cookies and stored session are cleared and the activity is resumed
         * through the app. The progress is hidden here only on failure.
         */
        protected void onLogoutFinished(boolean success) {
            if (success) {  // Clear cookies and session
                CookieManager.getInstance().removeAllCookie();
                GeApp.getInstance().setSession(null);
                GeApp.getInstance().resumeActivity(GeActivity.this);

            } else {
                hideProgress();
            }
        }
    }

    class PurchaseTask extends AsyncTask<Void, Void, AccountApi.RegisterPurchaseResult> {

        private Product offer;
        /**
         * Written by purchaseInBackground on the worker thread and read by onPurchaseFinished on
         * the UI thread after the task ends; it stays null unless registration succeeded and login
         * ran.
         */
        AccountApi.LoginResult entitlement = null;
        private ProductDetails subscription;

        public PurchaseTask(ProductDetails subscription, Product offer) {
            this.subscription = subscription;
            // Clears the price info on the passed ProductDetails itself, before the task runs.
            this.subscription.setPriceInfo(null, null, null);
            this.offer = offer;
        }

        @Override
        protected AccountApi.RegisterPurchaseResult doInBackground(Void... voids) {
            return purchaseInBackground(voids);
        }

        @Override
        protected void onPostExecute(AccountApi.RegisterPurchaseResult result) {
            onPurchaseFinished(result);
        }

        protected AccountApi.RegisterPurchaseResult purchaseInBackground(Void[] voids) {
            AccountApi.RegisterPurchaseResult purchaseResult = null;

            // A null period means the purchase could not be recorded; registration and login are
            // then skipped and the result stays null.
            PurchaseCache.Period period = GeApp.getInstance().purchase(new PricePair(offer, null), subscription);
            if (period != null) {
                purchaseResult =
                        AccountApi.registerNewPurchase(GeApp.getInstance().getCurrentSession().id,
                                subscription.getDetail(),
                                offer.getProductId(),
                                period.start, period.end);

                // Login to fetch the entitlement runs only when registration both succeeded and
                // returned the OK code.
                if (purchaseResult.success && purchaseResult.resultCode == AccountApi.ResultCode.OK) {
                    entitlement = AccountApi.login(GeApp.getInstance().getCurrentSession().id);
                }
            }

            // Called on the worker thread before returning, then again on the UI thread in
            // onPurchaseFinished.
            hideProgress();
            try {
                // Any failure in revenue tracking is swallowed, so it cannot change the purchase
                // result.
                Adjust.trackRevenue(subscription.getLocalPrice() / 10000, "YOUR_ADJUST_EVENT_TOKEN");
            } catch (Throwable t) {  }
            return purchaseResult;
        }

        protected void onPurchaseFinished(AccountApi.RegisterPurchaseResult purchaseResult) {
            hideProgress();
            // The outcome depends only on the entitlement from the second login, not on the
            // registration result passed in. The cast requires this activity to be a MainActivity.
            if (entitlement != null && entitlement.success && entitlement.resultCode == AccountApi.ResultCode.OK) {
                GeActivity.this.showThankYouScreen();
                ((MainActivity)GeActivity.this).handleSession(entitlement);

            } else {
                // Every other case ends the whole process, including a null period, failed
                // registration or failed login.
                System.exit(0);
            }
        }

    }
}
