/*
 * Main screen: a web view controller with home, info and settings buttons, where info and settings
 * open overlay fragments on a back stack. onResume starts the app initialisation, and
 * onInitialized reacts to its status code. It may run a LoginTask, whose result sets cookies and
 * loads a page, and it starts the product request. In-app messages are fetched by a delayed
 * background task, and the first unread one is shown. Static fields carry state across activity
 * instances: the last stop time, for the intro, and the last session creation time, for re-login.
 */
package com.prirador.account;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.ConfigResult;
import com.obnomex.p4pnext.P4PNextApp;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.pushlib.PushClient;
import com.obnomex.p4pnext.pushlib.PushService;
import com.obnomex.p4pnext.inapp.InappManager;
import com.obnomex.p4pnext.inapp.InappMessage;
import com.obnomex.p4pnext.inapp.MessageListener;

import java.util.List;

public class MainActivity extends GeActivity implements
        FragmentManager.OnBackStackChangedListener, View.OnClickListener,
        LoginTask.LoginListener, MessageListener, Listeners.ProductsListener {

    WebViewController webController;
    View settingsButton, infoButton, homeButton;
    /**
     * Set only by exitApp. onDestroy reads it to decide whether to end the process.
     */
    protected boolean exitRequested = false;

    /**
     * Zero at process start, so the first onStart always shows the intro.
     */
    private static long lastStopTime = 0L;
    /**
     * Holds the creation time of the session last logged in. A different value in onInitialized
     * triggers a new login.
     */
    private static long lastKnownId = 0L;
    /**
     * Static and true until onStart. Init results that arrive while no instance is started are
     * dropped.
     */
    private static boolean initialState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Runs before setContentView, and does nothing when no identifier is configured for the
        // environment.
        GeApp.getInstance().showUpdateDialog(this);
        setContentView(R.layout.main);
        settingsButton = findViewById(R.id.settingsBtn);
        settingsButton.setOnClickListener(this);

        infoButton = findViewById(R.id.infoBtn);
        infoButton.setOnClickListener(this);

        homeButton = findViewById(R.id.homeBtn);
        homeButton.setOnClickListener(this);

        final WebView webV = (WebView) findViewById(R.id.mainWebView);
        webController = new WebViewController(webV, this);

        getFragmentManager().addOnBackStackChangedListener(this);
        GeApp.getInstance().init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before the intro check so results from init started in onResume are handled.
        initialState = false;
        showIntroIfNeeded();
    }

    @Override
    protected void onResume()  {
        super.onResume();

        // When startInit returns true, the progress view covers the screen until onInitialized
        // hides it. Otherwise the in-app check is scheduled directly. Either way is skipped when
        // consumeResumePending() reports true.
        if( !consumeResumePending() ) {
            if( P4PNextApp.getInstance().startInit(this) )
                showProgress(true);
            else
                scheduleInappCheck();
        }
        if (webController != null)
            webController.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recorded for showIntroIfNeeded, which compares the next start against this time.
        lastStopTime = System.currentTimeMillis();
        if (webController != null) {
            webController.pause();
        }

    }

    /**
     * Additional safe-close. Same as finish, but flags
     * the exit to system in onDestroy
     */
    public void exitApp() {
        exitRequested = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reset so a later instance ignores init results until its own onStart.
        initialState = true;
        // The process is ended only when the close came through exitApp, after the framework has
        // finished its own destroy work.
        if( exitRequested  )
            System.exit(0);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        final String KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // A fixed string pair is stored, so the bundle always holds at least this entry next to
        // the web view state.
        outState.putString(KEY, VALUE);
        if (webController != null)
            webController.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (webController != null)
            webController.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onInitialized(final ConfigResult result) {

        // results are ignored until the activity has been started
        if (initialState) return;

        // Requested for every delivered result, whatever its status.
        PushService.fetchGcmToken(this);

        switch( result.getStatus() ) {
            // Statuses -1 and -1000 end in a dialog that cannot be cancelled, whose only button
            // calls exitApp. A failure while building it is swallowed.
            case -1:
            case -1000:
                hideProgress();
                try {
                    final AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(R.string.noNetworkPopupTitle);
                    b.setMessage(R.string.noNetworkPopupMsg);
                    b.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface d, int w) {
                                    exitApp();
                                }
                            }
                    );
                    b.setCancelable(false);
                    b.create().show();
                } catch (final Throwable th) {

                }
                break;

            case 1:

                if (webController != null) {
                    webController.applyConfig(result);
                }

                // Compared with the static lastKnownId. On the first handled result this differs
                // unless createdAt is 0, so a background LoginTask runs and its result hides the
                // progress.
                final long currentId = GeApp.getInstance().getSession().getCreatedAt();
                if (lastKnownId != currentId) { //new ID -> login the user again (in background)
                    showProgress(false);
                    new LoginTask(this).execute((Void) null);
                    lastKnownId = currentId;
                } else {
                    hideProgress();

                    // Home is loaded only when nothing is shown yet, so a restored or current page
                    // is kept.
                    if (webController.getUrl() == null)
                        webController.loadUrl(GeApp.getInstance().getHomeUrl());

                    scheduleInappCheck();
                }

                // Runs for status 1 and status 2, so product details are requested even when the
                // login branch is taken.
                GeApp.getInstance().startPayment(this);
                break;


            case 2:
                if (webController != null) {
                    webController.applyConfig(result);
                }
                hideProgress();

                // Unlike -1 and -1000, this shows the no-network alert and lets the app go on with
                // the applied config.
                P4PNextApp.showAlert(this,
                        getString(R.string.noNetworkPopupTitle),
                        getString(R.string.noNetworkPopupMsg), null);

                GeApp.getInstance().startPayment(this);
                break;


            case 100:
                hideProgress();

                // Status 100 shows the update text, and the store link is passed to the alert.
                P4PNextApp.showAlert(this, null, result.getConfig().getUpdateText(), result.getConfig().getStoreLink());
                break;
        }
    }

    private InappMsgTask inappTask = null;
    private void scheduleInappCheck(){
        // Runs only with the store flag set and a registered push client. A non-null inappTask
        // means a check is already pending, so none is queued twice.
        if (AppConfig.instance.storeFlag &&
                inappTask == null &&
                PushClient.getInstance() != null && PushClient.getInstance().isRegistered()) {
            inappTask = new InappMsgTask();
            // The task starts 10 s later on the UI thread. onPostExecute clears inappTask, which
            // allows the next schedule.
            homeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inappTask.execute((Void) null);
                }
            }, 10000L);
        }
    }

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {

        // All buttons are ignored until the app has a session.
        if( GeApp.getInstance().getSession() == null ) return;

        if (v == infoButton || v == settingsButton) {//Skip repetitive clicks on same button
            // Info and settings share one timestamp, so a tap on either within 500 ms of the last
            // tap on either is dropped. Example: settings at t, info at t+300 ms, so info is
            // ignored.
            if (System.currentTimeMillis() - lastClickTime < 500){
                return;
            }
            lastClickTime = System.currentTimeMillis();
        }
        try {
            final FragmentManager fm = getFragmentManager();
            // Any open overlay is removed at once before the new action, so at most one fragment
            // sits on the stack.
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStackImmediate();
        } catch (final Throwable th) {
            th.printStackTrace();
        }
        try {
            if (v == infoButton) {
                try {
                    final FragmentTransaction t = getFragmentManager()
                            .beginTransaction();
                    t.add(R.id.mainFragmentContainer, new InfoFragment(), "info");
                    t.addToBackStack(null);
                    t.commit();
                    // The button stays disabled until onBackStackChanged sees an empty stack.
                    infoButton.setEnabled(false);
                } catch (final Throwable th) {
                }
            } else if (v == settingsButton) {
                try {
                    final FragmentTransaction t = getFragmentManager()
                            .beginTransaction();
                    t.add(R.id.mainFragmentContainer, new SettingsFragment(),
                            "settings");
                    t.addToBackStack(null);
                    t.commit();
                    settingsButton.setEnabled(false);
                } catch (final Throwable th) {
                }
            }else if( v == homeButton ){
                // Home loads only when the offline dialog was not shown.
                if( !showNoNetworkDialogIfOffline() && webController != null ){
                    webController.loadUrl(GeApp.getInstance().getHomeUrl());
                }
            }
        } catch (final Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void onPopupDismissed() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // performClick goes through onClick, so the session check, the offline check and
                // the home load all apply.
                homeButton.performClick();
            }
        });
    }

    public void layoutClickForgotPassword(View view) {
        final FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStackImmediate();

        if (webController != null) {
            webController.loadUrl(AppSettings.Credentials.forgotPasswordUrl);
        }
    }

    public void openUrl(String url) {
        try {
            final FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStackImmediate();

            if (webController != null) {
                webController.loadUrl(url);
            }
        } catch (final Throwable th) {

        }

    }

    @Override
    public void onBackStackChanged() {
        // Both overlay buttons are re-enabled together once no fragment is left, whichever one was
        // open.
        if (getFragmentManager().getBackStackEntryCount() < 1) {
            settingsButton.setEnabled(true);
            infoButton.setEnabled(true);
        }
    }

    @Override
    public void onPopupShown() {
        new LoginTask(this).start();
    }

    @Override
    public void onLoginResult(AccountApi.LoginResult lr, AccountApi.RegisterAccountResult rar) {

        // Progress is hidden even when lr is null. In that case nothing else happens.
        hideProgress();

        if( lr != null ){
            if( rar != null )
            {
                // The welcome screen is shown only when a registration result came back with the
                // login result.
                showWelcomeScreen(rar.confirmMsg);
            }

            if( lr.success ){
                webController.setCookies(lr);
            }
            // A waiting pendingUrl wins over home and is cleared once loaded. Without one, the
            // home page loads through onPopupDismissed.
            if( pendingUrl != null  )
            {
                webController.loadUrl(pendingUrl);
                pendingUrl = null;
            }
            else{
                onPopupDismissed();
            }

            scheduleInappCheck();
        }
    }

    public void handleSession(AccountApi.LoginResult loginResult) {

        hideProgress();

        if (loginResult != null) {

            if (loginResult.success){
                webController.setCookies(loginResult);
            }
            // When not offline, the current page is reloaded with the new cookies, or home is
            // loaded when none is current.
            if( !showNoNetworkDialogIfOffline() ) {
                if (webController.getCurrentUrl() == null)
                    onPopupDismissed();
                else
                    webController.loadUrl(webController.getCurrentUrl());
            }
        }
    }


    @Override
    public void onProductsLoaded(List<ProductDetails> list) {
        // Null or empty lists are ignored, so product details from an earlier load stay in GeApp.
        if (list != null && !list.isEmpty()) {
            GeApp.getInstance().setProductList(list);
        }
    }

    class InappMsgTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return runInappCheck(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCheckFinished(result);
        }

        protected Void runInappCheck(Void... params) {
            Log.e("ianpp", "InappMsgTask.doInBg.. enter");
            try {
                // The manager is initialised lazily on the background thread before refresh, with
                // this activity passed as the listener.
                if (!InappManager.isInitialized()) {
                    InappManager.init();
                }
                InappManager.getInstance().refresh(MainActivity.this);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return null;
        }

        protected void onCheckFinished(Void result) {
            inappTask = null;
        }
    }


    @Override
    public void onMessagesFetched(List<InappMessage> messages, boolean errorFlag) {
        Log.e("ianpp", "onInappMsgRecived..");


        // The passed list and errorFlag are not used. The manager's own list is read, and only its
        // first entry is shown.
        final List<InappMessage> unreadMessages = InappManager.getInstance().getMessages();//taking just the first new one
        if (unreadMessages.size() > 0) {
            InappMessage inappMsg = unreadMessages.get(0);
            // Type "PLAIN" shows the text. Any other type opens the message's index URL as a web
            // page.
            if( inappMsg.getType().equals("PLAIN") ) {
                Log.e("ianpp", "onInappMsgRecived.. will show PLAIN MSG: " + inappMsg.getText());
                showInappMessagePlain(inappMsg.getText());
            }else{
                Log.e("ianpp", "onInappMsgRecived.. will show HTML MSG: " + inappMsg.getText());
                showWebPage(inappMsg.getIndexUrl());
            }
            // Only the message that was shown is passed to sync.
            InappManager.getInstance().sync(null, inappMsg);
        }
    }

    @Override
    public void onMessageSynced(InappMessage message, boolean errorFlag) {
    }

    protected void showIntroIfNeeded() {
        //Start intro if needed
        if (System.currentTimeMillis() - lastStopTime > 3600000L) {//1h
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

}
