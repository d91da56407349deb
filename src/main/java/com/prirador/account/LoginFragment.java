/*
 * Lets the user sign in with e-mail and password. A click validates both fields, then an AsyncTask
 * sends them to AccountApi off the main thread, and the result comes back to onLoginResult on the
 * main thread. The fragment is retained across configuration changes, so the running task is kept
 * in a field and onResume shows the progress indicator again while that field is non-null;
 * deliverResult clears it. A successful login replaces any stored session, registers the new one,
 * pops this fragment and resumes the activity; every failure keeps the fragment open and shows a
 * message in errorText.
 */
package com.prirador.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.obnomex.p4pnext.AppSession;

/**
 * Login with e-mail and password
 */
public class LoginFragment extends BaseFragment implements Button.OnClickListener, View.OnFocusChangeListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private EditText emailEdit;
    private EditText passwordEdit;
    private TextView errorText;
    private Button loginButton;

    private String email, password;

    private LoginTask loginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it loginTask, alive across rotation so a login in flight
        // still delivers its result to this fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.login_popup, container, false);

        emailEdit = (EditText) rootView.findViewById(R.id.editLogin);
        emailEdit.setOnFocusChangeListener(this);
        passwordEdit = (EditText) rootView.findViewById(R.id.editPassword);
        passwordEdit.setOnFocusChangeListener(this);

        loginButton = (Button) rootView.findViewById(R.id.loginActionBtn);
        loginButton.setOnClickListener(this);
        errorText = (TextView) rootView.findViewById(R.id.loginFailedTextView);

        // The null check lets a layout without the subscribe button pass unchanged.
        if(GeApp.getInstance().isIntroBlocked()) {
            // intro_blocked, hide buy button
            View buyBtn = rootView.findViewById(R.id.loginSubscribeBtn);
            if(buyBtn != null)
                buyBtn.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {

        if(validateInput()) {

            // Passing false resets both fields to the normal background and hides the previous
            // error text before the new attempt starts.
            setFieldStates(false);

            // The credentials are passed in the order login() reads them: params[0] is the e-mail,
            // params[1] the password.
            loginTask = new LoginTask(getGeActivity());
            loginTask.execute(email, password);
            // hide keyboard
            getGeActivity().hideKeyboard(passwordEdit);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(loginTask != null) {
            // login task is running
            getGeActivity().hideKeyboard(emailEdit);
            getGeActivity().showProgress(true);
        }
    }
    
    
    protected boolean validateInput() {

        boolean valid = true;

        email = emailEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        if(email.length() == 0 || !(
                email.matches("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]+\\b"))) {
            markInvalid(emailEdit);
            valid = false;
        }

        if(password.length() == 0) {
            markInvalid(passwordEdit);
            valid = false;
        }

        return valid;
    }

    /**
     * The grey background flags the field; clearing focus lets onFocusChange restore the normal
     * background once the user taps the field again.
     */
    protected void markInvalid(EditText fieldView) {
        fieldView.setBackgroundResource(R.drawable.text_edit_grey);
        fieldView.clearFocus();
    }

    /**
     * true shows the grey background on both fields and the error text; false restores the normal
     * backgrounds and hides the text with INVISIBLE, which keeps its space in the layout.
     */
    protected void setFieldStates(boolean error) {
        emailEdit.setBackgroundResource(error ? R.drawable.text_edit_grey : R.drawable.text_edit);
        passwordEdit.setBackgroundResource(error ? R.drawable.text_edit_grey : R.drawable.text_edit);
        errorText.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(v instanceof EditText && hasFocus) {
            ((EditText)v).setBackgroundResource(R.drawable.text_edit);
        }
    }

    /**
     * Runs on the main thread after the task. null means login() threw; success false is shown as
     * a network failure; any result code other than OK shows the message from the result.
     */
    protected void onLoginResult(AccountApi.AccountIdResult result) {

        if(result == null) {
            errorText.setText("UNKNOWN ERROR");
            errorText.setVisibility(View.VISIBLE);
        } else if(!result.success) {
            errorText.setText(R.string.webRegSubmitFailedNetwork);
            errorText.setVisibility(View.VISIBLE);
        } else if(result.resultCode == AccountApi.ResultCode.OK) {
            // login ok, pop fragment
            getFragmentManager().popBackStack();

            // adjust login
            Adjust.trackEvent("YOUR_ADJUST_EVENT_TOKEN");

            GeApp.getInstance().resumeActivity(getGeActivity());

        } else {
            errorText.setText(result.message);
            errorText.setVisibility(View.VISIBLE);
        }
    }


    class LoginTask extends AsyncTask<String, Void, AccountApi.AccountIdResult> {

        /**
         * Activity captured when the task is created; it shows the progress indicator in
         * onPreExecute and is the fallback in deliverResult when the fragment has no activity.
         */
        GeActivity activity;

        public LoginTask(GeActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            activity.showProgress(true);
        }

        @Override
        protected AccountApi.AccountIdResult doInBackground(String... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(AccountApi.AccountIdResult result) {
            deliverResult(result);
        }

        /**
         * The previous session is read before the request so that it is logged out only after the
         * new credentials are accepted; a failed login leaves it stored. Any Throwable, including
         * one from a null result, is logged and turned into a null result.
         */
        protected AccountApi.AccountIdResult login(String... params) {

            AccountApi.AccountIdResult result = null;

            try {

                String appId = AppSession.getInstance().getAppId();
                AccountApi.User session = GeApp.getInstance().getCurrentSession();
                result = AccountApi.getAccountId(params[0], params[1]);

                if(result.success && result.resultCode == AccountApi.ResultCode.OK) {

                    // logout old
                    if(session != null) {
                        AccountApi.logout(session.id);
                    }

                    // store new session
                    GeApp.getInstance().setSession(result.user);

                    // register crossmedial
                    AccountApi.registerSession(appId, result.user.id);
                }

            } catch (Throwable th) {
                Log.e(TAG, "Login failed", th);
                result = null;
            }

            return result;
        }

        protected void deliverResult(AccountApi.AccountIdResult result) {
            // Clearing the field first stops onResume from showing progress again for a task that
            // has finished.
            loginTask = null;
            // After a rotation the retained fragment belongs to the new activity, which shows the progress.
            (getGeActivity() != null ? getGeActivity() : activity).hideProgress();
            onLoginResult(result);
        }
    }

}
