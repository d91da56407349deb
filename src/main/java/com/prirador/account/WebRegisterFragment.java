/*
 * Collects registration details in a form, checks them on the device, and submits them to
 * AccountApi.activateWebAccount in a background task. onCreateView makes this fragment the focus
 * listener of every input and the click listener of the submit button. onClick runs validateForm,
 * which copies the trimmed inputs into string fields that RegisterTask later reads off the main
 * thread, so validation must finish before the task starts. The task shows progress, calls the API
 * and hands the result back on the main thread to handleRegistrationResult. That method either
 * stores the new session and reports success or shows an error line under the form.
 */
package com.prirador.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prirador.account.AccountApi.ResultCode;
import com.prirador.account.AccountApi.WebActivateResult;

public class WebRegisterFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
  private static final String TAG = WebRegisterFragment.class.getSimpleName();
  /**
   * Indexed by the salutation spinner's selected position, so its order and length must match the
   * spinner's entries.
   */
  private static final String[] salutationValues = {"11", "22", "21"};
  private Button submitButton;
  private EditText firstNameField;
  private EditText lastNameField;
  private EditText companyField;
  private EditText emailField;
  private EditText passwordField;
  private EditText confirmPasswordField;
  private Spinner salutationSpinner;
  private TextView submitFailedTextView;
  /**
   * Set by validateForm and read by RegisterTask.register on a background thread, these hold the
   * values from the last successful validation.
   */
  private String email;
  private String password;
  private String confirmPassword;
  private String firstName;
  private String lastName;
  private String company;
  private String salutation;

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.webregister_popup, container, false);
    TextView textView = (TextView) root.findViewById(R.id.webRegDescr3);
    String message = getString(R.string.webRegDesc3);
    CharSequence html = Html.fromHtml(message);
    SpannableStringBuilder stripper = new SpannableStringBuilder(html);
    // Each HTML link is swapped for a ClickableSpan over the same range with the same flags, so a
    // tap calls the activity's layoutClick instead of opening the href. Only the href "TOS" does
    // anything; other hrefs become inert.
    URLSpan[] urls = stripper.getSpans(0, html.length(), URLSpan.class);
    for (URLSpan span : urls) {
      int start = stripper.getSpanStart(span);
      int end = stripper.getSpanEnd(span);
      int flags = stripper.getSpanFlags(span);
      final String url = span.getURL();
      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
          if (url.equals("TOS")) {
            view.setTag("TOS");
            getGeActivity().layoutClick(view);
          }
        }
      };
      stripper.setSpan(clickableSpan, start, end, flags);
      stripper.removeSpan(span);
    }
    textView.setText(stripper, TextView.BufferType.SPANNABLE);
    textView.setLinksClickable(true);
    // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the text shows
    // but no click fires.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    submitFailedTextView = (TextView) root.findViewById(R.id.webRegSubmitFailedTextView);
    // Hidden until a submission fails; INVISIBLE keeps its space, so the layout does not shift
    // when it appears.
    submitFailedTextView.setVisibility(View.INVISIBLE);
    salutationSpinner = (Spinner) root.findViewById(R.id.webRegSalutationSpinner);
    salutationSpinner.setOnFocusChangeListener(this);
    firstNameField = (EditText) root.findViewById(R.id.editFirstName);
    firstNameField.setOnFocusChangeListener(this);
    lastNameField = (EditText) root.findViewById(R.id.editLastName);
    lastNameField.setOnFocusChangeListener(this);
    companyField = (EditText) root.findViewById(R.id.editCompany);
    companyField.setOnFocusChangeListener(this);
    emailField = (EditText) root.findViewById(R.id.editEmail);
    emailField.setOnFocusChangeListener(this);
    passwordField = (EditText) root.findViewById(R.id.editPassword);
    passwordField.setOnFocusChangeListener(this);
    confirmPasswordField = (EditText) root.findViewById(R.id.editConfirmPassword);
    confirmPasswordField.setOnFocusChangeListener(this);
    submitButton = (Button) root.findViewById(R.id.webRegSubmitBtn);
    submitButton.setOnClickListener(this);
    return root;
  }

  protected void markFieldInvalid(EditText editField) {
    // clearFocus comes first because losing focus fires onFocusChange, which resets the
    // background; setting the drawable afterwards keeps this marking.
    editField.clearFocus();
    editField.setBackgroundResource(R.drawable.text_edit_grey);
  }

  @Override
  public void onFocusChange(View target, boolean hasFocus) {
    // When an edit field loses focus, its marking and the failure line are cleared. The spinner is
    // also registered, but it is ignored here because it is not an EditText.
    if (target instanceof EditText && !hasFocus) {
      submitFailedTextView.setVisibility(View.INVISIBLE);
      target.setBackgroundResource(R.drawable.text_edit);
    }
  }

  /**
   * Checks run in a fixed order and stop at the first failure, which is marked, focused and given
   * the keyboard before false is returned. Company is never checked and may be empty.
   */
  protected boolean validateForm() {
    firstName = firstNameField.getText().toString().trim();
    lastName = lastNameField.getText().toString().trim();
    company = companyField.getText().toString().trim();
    email = emailField.getText().toString().trim();
    password = passwordField.getText().toString().trim();
    confirmPassword = confirmPasswordField.getText().toString().trim();
    int index = salutationSpinner.getSelectedItemPosition();
    salutation = salutationValues[index];
    // Trim removes only outer spaces, so "Anne Marie" fails the no-whitespace pattern while "
    // Anne " passes as "Anne".
    if (firstName.length() == 0 || !firstName.matches("\\S*")) {
      markFieldInvalid(firstNameField);
      firstNameField.requestFocusFromTouch();
      getGeActivity().showKeyboard(firstNameField);
    } else if (lastName.length() == 0 || !lastName.matches("\\S*")) {
      markFieldInvalid(lastNameField);
      lastNameField.requestFocusFromTouch();
      getGeActivity().showKeyboard(lastNameField);
    } else if (email.length() == 0 || !email.matches("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]+\\b")) {
      markFieldInvalid(emailField);
      emailField.requestFocusFromTouch();
      getGeActivity().showKeyboard(emailField);
    } else if (password.length() == 0) {
      markFieldInvalid(passwordField);
      passwordField.requestFocusFromTouch();
      getGeActivity().showKeyboard(passwordField);
    } else if (confirmPassword.length() == 0) {
      markFieldInvalid(confirmPasswordField);
      confirmPasswordField.requestFocusFromTouch();
      getGeActivity().showKeyboard(confirmPasswordField);
    } else if (!password.equals(confirmPassword)) {
      markFieldInvalid(passwordField);
      passwordField.requestFocusFromTouch();
      getGeActivity().showKeyboard(passwordField);
      confirmPasswordField.setText("");
    } else {
      return true;
    }
    return false;
  }

  @Override
  public void onClick(View target) {
    if (target == submitButton) {
      // The keyboard is hidden before validation; validateForm reopens it on whichever field
      // failed.
      getGeActivity().hideKeyboard(emailField);
      if (validateForm()) {
        submitFailedTextView.setVisibility(View.INVISIBLE);
        getGeActivity().hideKeyboard(confirmPasswordField);
        new RegisterTask().execute((Void) null);
      }
    }
  }

  protected void handleRegistrationResult(WebActivateResult result) {
    // A null result comes from register when the call threw.
    if (result == null) {
      submitFailedTextView.setText("UNKNOWN ERROR");
      submitFailedTextView.setVisibility(View.VISIBLE);
    } else if (!result.success) {
      submitFailedTextView.setText(R.string.webRegSubmitFailedNetwork);
      submitFailedTextView.setVisibility(View.VISIBLE);
    } else if (result.resultCode == ResultCode.OK) {
      GeApp.getInstance().setSession(result.user);
      getGeActivity().showWebRegistrationOk(result.confirmMsg);
    } else {
      submitFailedTextView.setText(result.message);
      submitFailedTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only doInBackground runs off the main thread; onPreExecute and deliverResult bracket the
   * progress indicator on the main thread.
   */
  class RegisterTask extends AsyncTask<Void, Void, WebActivateResult> {
    @Override
    protected void onPreExecute() {
      getGeActivity().showProgress(true);
    }

    @Override
    protected WebActivateResult doInBackground(Void... params) {
      return register(params);
    }

    protected WebActivateResult register(Void... params) {
      WebActivateResult result = null;
      try {
        result = AccountApi.activateWebAccount(GeApp.getInstance().getCurrentSession().id,
                                               email,
                                               password,
                                               firstName,
                                               lastName,
                                               salutation,
                                               company);
        // On success the session is stored here at once, and handleRegistrationResult sets it
        // again on the main thread.
        if (result.success && result.resultCode == ResultCode.OK) {
          GeApp.getInstance().setSession(result.user);
        }
      } catch (Throwable ex) {
        Log.e(TAG, "WebRegister failed", ex);
        result = null;
      }
      return result;
    }

    @Override
    protected void onPostExecute(final WebActivateResult result) {
      deliverResult(result);
    }

    protected void deliverResult(WebActivateResult result) {
      // Progress is hidden before the result is shown, whichever branch handleRegistrationResult
      // takes.
      getGeActivity().hideProgress();
      handleRegistrationResult(result);
    }
  }
}
