/*
 * Drives account flows through MainActivity's screens against the backend server: web registration
 * of the anonymous account, logout and login, field checks, network failures, the account card and
 * the web view's URL routing. Each test starts the app with startApp, moves by tapping settings
 * buttons and typing into screen views, and uses waitFor so the main looper and the backend catch
 * up before asserting. Tests that stop the backend start a new one in finally, so the shared
 * backend field holds a running server when the teardown runs.
 */
package com.prirador.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * A field counts as marked invalid when its background was created from the text_edit_grey
     * drawable; the form checks below rely on this.
     */
    private static boolean marked(Fragment screen, int id) {
        return shadowOf(view(screen, id).getBackground()).getCreatedFromResId() == R.drawable.text_edit_grey;
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** Closing the confirmation resumes the app: the config reloads and the user logs in again. */
    private static void closeConfirmation(MainActivity activity) {
        // The session object is captured first, so the wait can tell that the config reloaded by
        // comparing references rather than content.
        com.obnomex.p4pnext.ConfigResult before = GeApp.getInstance().getSession();
        activity.getFragmentManager().popBackStackImmediate();
        waitFor("resumed", () -> GeApp.getInstance().getSession() != before && !activity.isUrlLoadingBlocked()
                && activity.getFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void webRegistrationTurnsTheAnonymousAccountIntoAWebAccount() {
        MainActivity activity = startApp();
        String anonymousId = GeApp.getInstance().getCurrentSession().id;
        registerWebAccount(activity, "ada@prirador.invalid", "engine");
        assertEquals("We have sent a confirmation to ada@prirador.invalid.", text(screen(activity, "webregok"), R.id.webRegOkMsg));
        AccountApi.User user = GeApp.getInstance().getCurrentSession();
        // The id stays the anonymous one: registration upgrades the existing account instead of
        // making a new one.
        assertEquals(anonymousId, user.id);
        assertFalse(user.isAnonymous);
        assertTrue(GeApp.getInstance().isLoggedIn());
    }

    @Test
    public void webRegistrationChecksEachFieldAndSendsNothingInvalid() {
        MainActivity activity = startApp();
        tapInSettings(activity, R.id.settWebRegistrationBtn);
        Fragment form = screen(activity, "webregistration");
        // Submitting the empty form marks the first-name field.
        view(form, R.id.webRegSubmitBtn).performClick();
        assertTrue(marked(form, R.id.editFirstName));

        type(form, R.id.editFirstName, "Ada");
        type(form, R.id.editLastName, "Lovelace");
        type(form, R.id.editEmail, "ada@invalid");
        view(form, R.id.webRegSubmitBtn).performClick();
        assertTrue(marked(form, R.id.editEmail));

        type(form, R.id.editEmail, "ada@prirador.invalid");
        type(form, R.id.editPassword, "engine");
        // Mismatched passwords mark the password field and empty the confirmation, so it has to be
        // typed again.
        type(form, R.id.editConfirmPassword, "engines");
        view(form, R.id.webRegSubmitBtn).performClick();
        assertTrue(marked(form, R.id.editPassword));
        assertEquals("", text(form, R.id.editConfirmPassword));

        // A condition that is already true still runs one 20 ms looper step. That gives any
        // request a chance to take effect before the session is checked to be still anonymous.
        waitFor("nothing sent", () -> true);
        assertTrue(GeApp.getInstance().getCurrentSession().isAnonymous);
    }

    @Test
    public void logoutThenLoginWithTheWebAccount() {
        MainActivity activity = startApp();
        registerWebAccount(activity, "grace@prirador.invalid", "cobol");
        String webId = GeApp.getInstance().getCurrentSession().id;
        closeConfirmation(activity);

        // While logged in, this button logs out; the app then gets a fresh anonymous session with
        // a different id.
        tapInSettings(activity, R.id.settLoginBtn);
        waitFor("anonymous again", () -> GeApp.getInstance().hasSession() && GeApp.getInstance().getCurrentSession().isAnonymous);
        assertNotEquals(webId, GeApp.getInstance().getCurrentSession().id);

        tapInSettings(activity, R.id.settLoginBtn);
        Fragment login = screen(activity, "login");
        type(login, R.id.editLogin, "grace@prirador.invalid");
        // A wrong password first: the login screen shows the server's own message text.
        type(login, R.id.editPassword, "fortran");
        view(login, R.id.loginActionBtn).performClick();
        waitFor("server message", () -> "E-mail or password is wrong.".equals(text(login, R.id.loginFailedTextView)));

        type(login, R.id.editPassword, "cobol");
        view(login, R.id.loginActionBtn).performClick();
        waitFor("logged in", () -> GeApp.getInstance().isLoggedIn() && !login.isAdded());
        assertEquals(webId, GeApp.getInstance().getCurrentSession().id);
        // No request URI contains the word password, so the credentials never travelled in a URL.
        assertTrue(backend.requests.stream().noneMatch(uri -> uri.contains("password")));
        // The tracking library's recorded calls include the login event.
        assertTrue(com.adjust.sdk.Adjust.calls.contains("event YOUR_ADJUST_EVENT_TOKEN"));
        activity.findViewById(R.id.settingsBtn).performClick();
        // After login, the same settings button carries the logout label.
        assertEquals(activity.getString(R.string.settLogoutBtn), ((Button) view(screen(activity, "settings"), R.id.settLoginBtn)).getText().toString());
    }

    @Test
    public void loginChecksItsFieldsAndReportsNoNetwork() throws Exception {
        MainActivity activity = startApp();
        tapInSettings(activity, R.id.settLoginBtn);
        Fragment login = screen(activity, "login");
        type(login, R.id.editLogin, "not-an-address");
        // Only the login field was typed, so both the malformed address and the empty password get
        // marked.
        view(login, R.id.loginActionBtn).performClick();
        assertTrue(marked(login, R.id.editLogin));
        assertTrue(marked(login, R.id.editPassword));

        type(login, R.id.editLogin, "ada@prirador.invalid");
        type(login, R.id.editPassword, "engine");
        // With the backend stopped, the login cannot connect and the screen shows the network
        // error text that registration also uses.
        backend.stop();
        try {
            view(login, R.id.loginActionBtn).performClick();
            waitFor("network error", () -> activity.getString(R.string.webRegSubmitFailedNetwork).equals(text(login, R.id.loginFailedTextView)));
        } finally {
            // Restarted in finally so that the @After teardown stops a running server even when
            // the wait times out.
            backend = BackendServer.start();
        }
    }

    @Test
    public void aLoginEndingAfterARotationHidesTheNewActivitysProgress() {
        ActivityController<MainActivity> controller = startAppController();
        tapInSettings(controller.get(), R.id.settLoginBtn);
        Fragment login = screen(controller.get(), "login");
        type(login, R.id.editLogin, "ada@prirador.invalid");
        type(login, R.id.editPassword, "engine");
        // The click and the recreate both run inside a block synchronized on the backend object.
        // The wrong-password answer then reaches the login screen, and the recreated activity must
        // end up with URL loading unblocked.
        synchronized (backend) {
            view(login, R.id.loginActionBtn).performClick();
            controller.recreate();
        }
        waitFor("server message", () -> "E-mail or password is wrong.".equals(text(login, R.id.loginFailedTextView)));
        waitFor("progress hidden", () -> !controller.get().isUrlLoadingBlocked());
    }

    @Test
    public void accountDetailsShowNameMailAndSubscriptionEnd() throws Exception {
        MainActivity activity = startApp();
        registerWebAccount(activity, "ada@prirador.invalid", "engine");
        closeConfirmation(activity);
        tapInSettings(activity, R.id.settAccountDetailsShowBtn);
        Fragment settings = screen(activity, "settings");
        // The card joins a salutation with the first and last names typed during registration;
        // with nothing bought, the end date shows ----.
        waitFor("account card", () -> "Mr Ada Lovelace".equals(text(settings, R.id.settAccName)));
        assertEquals("ada@prirador.invalid", text(settings, R.id.settAccEmail));
        assertEquals("----", text(settings, R.id.settAccExpDate));

        backend.stop();
        try {
            // Toasts are reset so that an earlier toast cannot satisfy the wait for the network
            // error.
            ShadowToast.reset();
            view(settings, R.id.settAccountDetailsShowBtn).performClick();
            waitFor("error toast", () -> activity.getString(R.string.networkError).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            backend = BackendServer.start();
        }
    }

    @Test
    public void webViewRoutesLoginOrderAndExternalUrls() {
        MainActivity activity = startApp();
        WebView web = activity.findViewById(R.id.mainWebView);
        // Calls go straight to the web view's client, so each URL's routing is checked without
        // loading anything.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

        // Login URLs open the login screen and order URLs the subscribe screen, even over https.
        // External ones start an ACTION_VIEW intent with the same URL. A legal page returns false,
        // so the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:18765/login?next=1"));
        screen(activity, "login");

        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost:18765/order/monthly"));
        screen(activity, "subscribe");

        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:18765/external/news"));
        waitFor("browser", () -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            return i != null && Intent.ACTION_VIEW.equals(i.getAction()) && "http://localhost:18765/external/news".equals(i.getDataString());
        });

        assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost:18765/legal/faq"));

        // The screen on top is popped first, so the backup login URL must open the login screen
        // anew.
        activity.getFragmentManager().popBackStackImmediate();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:18765/backup/login"));
        screen(activity, "login");

        List<String> answers = new ArrayList<>();
        class Answer extends HttpAuthHandler {
            public void proceed(String user, String password) { answers.add("proceed"); }
            public void cancel() { answers.add("cancel"); }
        }
        // HTTP authentication is answered with proceed only for localhost; the same realm on
        // another host is cancelled.
        client.onReceivedHttpAuthRequest(web, new Answer(), "localhost", "account");
        client.onReceivedHttpAuthRequest(web, new Answer(), "elsewhere.invalid", "account");
        assertEquals(Arrays.asList("proceed", "cancel"), answers);

        // Starting the app has left a session cookie for the backend's host.
        String cookie = CookieManager.getInstance().getCookie("http://localhost:18765/home");
        assertTrue(cookie != null && cookie.startsWith("session="));
    }
}
