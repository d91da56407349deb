/*
 * Shows the settings screen as a ViewFlipper of cards (0 main settings, 1 account details, 2
 * subscription details) and keeps the push switch in line with PushClient. onResume registers for
 * three push-state events and calls refreshSettings, which sets the buttons on every card from the
 * login, intro and in-app message state. Account details are fetched by an AsyncTask and cached in
 * three string fields, which onSaveInstanceState stores together with the shown card and
 * onCreateView restores. Flipping the push switch hands the new state to PushClient, and the
 * push-state events come back through onEvent to move the switch.
 */
package com.prirador.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4pnext.inapp.InappManager;
import com.obnomex.p4pnext.inapp.InappMessage;
import com.obnomex.p4pnext.pushlib.PushClient;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Settings screen
 */
public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, EventListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();


    private ViewFlipper flipper;

    private TextView accountNameText;
    private TextView accountEmailText;
    private TextView expiryDateText;

    private SwitchCompat pushSwitch;
    private SwitchCompat lbsSwitch;

    private String accountName;
    private String accountEmail;
    private String accountExpiry;

    /**
     * Formats endOfSubscription as two-digit day, two-digit month and four-digit year, separated
     * by slashes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // flipper is null when no view was created, so the card index is saved only when it
        // exists; the cached strings are saved even when they are null.
        if (flipper != null)
            outState.putInt("restoreScreen", flipper.getDisplayedChild());
        outState.putString("mAccEmail", accountEmail);
        outState.putString("mAccName", accountName);
        outState.putString("mAccExpDate", accountExpiry);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings, container, false);

        flipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        accountNameText = (TextView) rootView.findViewById(R.id.settAccName);
        accountEmailText = (TextView) rootView.findViewById(R.id.settAccEmail);
        expiryDateText = (TextView) rootView.findViewById(R.id.settAccExpDate);
        pushSwitch = (SwitchCompat) rootView.findViewById(R.id.settPushSwitch);
        lbsSwitch = (SwitchCompat) rootView.findViewById(R.id.settLBSSwitch);

        // Restores the cached texts and the shown card; restoreScreen defaults to 0, the main
        // card, when it was never saved.
        if(savedInstanceState != null) {

            accountEmail = savedInstanceState.getString("mAccEmail", null);
            accountEmailText.setText(accountEmail);
            accountName = savedInstanceState.getString("mAccName", null);
            accountNameText.setText(accountName);
            accountExpiry = savedInstanceState.getString("mAccExpDate", null);
            expiryDateText.setText(accountExpiry);

            int restoredScreen = savedInstanceState.getInt("restoreScreen");
            flipper.setDisplayedChild(restoredScreen);
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration runs on every resume; onEvent returns false while the fragment is not
        // added.
        EventPoster.register("evPushStateUpdated", this);
        EventPoster.register("evPushStateSaved", this);
        EventPoster.register("evPushStateSaveFailed", this);
        refreshSettings();
    }

    /**
     * Without a PushClient the screen is popped and nothing else is set. The in-app option is
     * offered only when there is at least one fresh message. The loop searches every card for each
     * button ID and skips IDs that a card lacks.
     */
    protected void refreshSettings() {
        PushClient pushClient = PushClient.getInstance();
        if(pushClient == null) {
            popBackStackSafely();
            return;
        }
        InappManager inappManager = InappManager.getInstance();
        List<InappMessage> inapps = inappManager == null ? null : InappManager.getInstance().getFreshMessages();
        boolean showInappOption = inapps != null && inapps.size() > 0;

        for(int i=0; i < flipper.getChildCount(); i++) {
            View child = flipper.getChildAt(i);

            // enable only if logged in
            View accBtn = child.findViewById(R.id.settAccountDetailsShowBtn);
            if(accBtn != null)
                accBtn.setEnabled(GeApp.getInstance().isLoggedIn());

            View webRegBtn = child.findViewById(R.id.settWebRegistrationBtn);
            if(webRegBtn != null) {
                // login/reg not allowed or user has login, hide both; shown again otherwise
                int visibility = GeApp.getInstance().isIntroBlocked() || GeApp.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE;
                webRegBtn.setVisibility(visibility);
                View sep4 = child.findViewById(R.id.sep4);
                if(sep4 != null)
                    sep4.setVisibility(visibility);
            }

            View lastInappBtn = child.findViewById(R.id.settLastInappMsgBtn);
            if(lastInappBtn != null) {
                int visibility = showInappOption ? View.VISIBLE : View.GONE;
                lastInappBtn.setVisibility(visibility);
                View sep3 = child.findViewById(R.id.sep3);
                if(sep3 != null)
                    sep3.setVisibility(visibility);
            }

            // login button has text login/logout
            Button loginBtn = (Button) child.findViewById(R.id.settLoginBtn);
            if(loginBtn != null) {

                if(GeApp.getInstance().isLoggedIn()) {
                    loginBtn.setText(R.string.settLogoutBtn);
                } else {
                    loginBtn.setText(R.string.settLoginBtn);
                }
            }
        }

        // The listener is removed while the switch is set from PushClient's state, so refreshing
        // never calls setPushState; the switch can be used only when the client is registered.
        pushSwitch.setOnCheckedChangeListener(null);
        pushSwitch.setEnabled(pushClient.isRegistered());
        pushSwitch.setChecked(pushClient.refreshPushState());
        pushSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Card 2 is subscription details and card 0 the main card. For account details with all three
     * strings cached, card 1 shows at once and the task still runs to refresh it; otherwise the
     * task runs only when the device is online, with the progress indicator shown. When offline,
     * the card stays unchanged.
     */
    @Override
    public void layoutClick(View view) {
        switch (view.getId()) {
            case R.id.settSubscribeShowBtn:
                // subscribe details
                flipper.setDisplayedChild(2);
                break;
            case R.id.settSubscribeHideBtn:
            case R.id.settAccountDetailsHideBtn:
                // return to main settings
                flipper.setDisplayedChild(0);
                break;
            case R.id.settAccountDetailsShowBtn:
                // checks for cached account details
                if(accountName != null && accountEmail != null && accountExpiry != null) {
                    flipper.setDisplayedChild(1);
                } else {
                    if(getGeActivity().showNoNetworkDialogIfOffline())
                        break;
                    getGeActivity().showProgress(true);
                }
                new AccountDetailsTask().execute();
                break;
        }
    }

    /**
     * Runs on the main thread. A null, unsuccessful or non-OK result shows a toast and keeps the
     * old cache. Otherwise the name is the salutation, first name and last name joined by single
     * spaces, a missing subscription end shows "----", and the account card is shown if it is not
     * already.
     */
    protected void onAccountDetails(AccountApi.AccountDetailsResult result) {

        // check result
        if(result == null || !result.success || result.resultCode != AccountApi.ResultCode.OK) {
            Toast.makeText(getGeActivity(), R.string.networkError, Toast.LENGTH_SHORT).show();
            return;
        }
        accountName = result.user.salutationText + " " + result.user.firstName + " " + result.user.lastName;
        accountEmail = result.user.email;
        accountNameText.setText(accountName);
        accountEmailText.setText(accountEmail);
        if(result.user.endOfSubscription == null) {
            accountExpiry = "----";
        } else {
            accountExpiry = dateFormat.format(result.user.endOfSubscription);
        }
        expiryDateText.setText(accountExpiry);
        if(flipper.getDisplayedChild() != 1) {
            // switch to account card
            flipper.setDisplayedChild(1);
        }
    }


    /**
     * Returns true for the three push events it handles, and false for any other event or while
     * detached. data carries the push state as a Boolean.
     */
    @Override
    public boolean onEvent(String event, Object data) {

        if(!isAdded())
            return false;

        // update switches from push state
        if(event.equals("evPushStateUpdated")) {
            boolean pushEnabled = (Boolean)data;

            // Keeps the switch showing the state that PushClient reports.
            if(pushSwitch.isChecked() != pushEnabled) {
                pushSwitch.setChecked(pushEnabled);
            }
            return true;
        }

        // update switches from push state
        if(event.equals("evPushStateSaved")) {
            boolean pushEnabled = (Boolean)data;

            if(pushSwitch.isChecked() != pushEnabled) {
                pushSwitch.setChecked(pushEnabled);
            }
            return true;
        }

        // A failed save sets the switch back to the last state with the listener detached, so the
        // revert is not sent back to setPushState; then the no-network dialog is shown if the
        // device is offline.
        if(event.equals("evPushStateSaveFailed")) {
            // update switches from push state
            boolean pushEnabled = (Boolean)data;
            // clean update listener
            pushSwitch.setOnCheckedChangeListener(null);

            if(pushSwitch.isChecked() != pushEnabled) {
                // set switch back to last state
                pushSwitch.setChecked(pushEnabled);
            }
            // reattach update listener
            pushSwitch.setOnCheckedChangeListener(this);
            // show error dlg
            getGeActivity().showNoNetworkDialogIfOffline();
            return true;
        }


        return false;
    }


    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Only the push switch acts, handing the new state to PushClient with a null second
        // argument.
        if(v == pushSwitch) {
            // set new Push State
            PushClient.getInstance().setPushState(isChecked, null);
        } else if(v == lbsSwitch) {
            // todo: Location based service
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Permission results are forwarded to MainActivity when it hosts this fragment, with
        // anything it throws ignored, and are then passed to the superclass.
        if(getActivity() instanceof MainActivity) {
            try {
                ((MainActivity) getActivity()).onRequestPermissionsResult(requestCode, permissions, grantResults);
            } catch (Throwable th) {
                // ignored
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    class AccountDetailsTask extends AsyncTask<Void, Void, AccountApi.AccountDetailsResult> {

        @Override
        protected AccountApi.AccountDetailsResult doInBackground(Void... params) {
            return loadAccountDetails(params);
        }

        @Override
        protected void onPostExecute(AccountApi.AccountDetailsResult result) {
            deliverDetails(result);
        }

        /**
         * Reads the current session's user id and fetches the details. Any Throwable, for example
         * from a missing session, is logged and yields null, which onAccountDetails reports with a
         * network error toast.
         */
        protected AccountApi.AccountDetailsResult loadAccountDetails(Void... params) {
            AccountApi.AccountDetailsResult result = null;
            try {

                GeApp app = GeApp.getInstance();
                String userId = app.getCurrentSession().id;

                result = AccountApi.getAccountDetails(userId);

            } catch (Throwable th) {
                Log.e(TAG, "AccDetails failed", th);
            }
            return result;
        }

        protected void deliverDetails(AccountApi.AccountDetailsResult result) {
            // Progress is hidden for every result, whether or not layoutClick showed it.
            getGeActivity().hideProgress();
            onAccountDetails(result);
        }
    }


}
