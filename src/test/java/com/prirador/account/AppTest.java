/*
 * Base for the Robolectric tests: each test gets its own backend server and empty library
 * singletons. waitFor sits under every helper. screen waits through it, tapInSettings and
 * registerWebAccount build on screen, and startAppController waits for the home page, so each
 * helper returns only once the app has reached the state it needs.
 */
package com.prirador.account;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** Starts a new backend replacement for each test and runs the app's main looper until a condition holds. */
public abstract class AppTest {
    /**
     * Static and reassigned by tests that stop and restart the server, so stopBackend stops
     * whichever instance is current.
     */
    protected static BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Each test is a fresh process: the library's process-wide singletons start empty. */
    @Before
    public void freshProcess() throws Exception {
        // Static fields outlive a single test in the same JVM, so they are cleared before each
        // one; setAccessible lets reflection write fields that are not public.
        clear(com.obnomex.p4pnext.AppSession.class, "instance");
        clear(com.obnomex.p4pnext.pushlib.PushClient.class, "instance");
        clear(com.obnomex.p4pnext.inapp.InappManager.class, "instance");
        java.lang.reflect.Field f = com.obnomex.p4pnext.inapp.InappManager.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
        // lastStopTime goes back to 0 as well, so MainActivity starts each test with no earlier
        // stop recorded.
        f = MainActivity.class.getDeclaredField("lastStopTime");
        f.setAccessible(true);
        f.set(null, 0L);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass advances the looper clock by 20 ms and runs what falls due, then sleeps 20
            // ms of real time so other threads can answer. The condition is checked after the
            // step, never before it.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            // The deadline is checked after the condition, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the screen with this tag to be on top and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends android.app.Fragment> T screen(MainActivity activity, String tag) {
        waitFor("screen " + tag, () -> {
            android.app.Fragment f = activity.getFragmentManager().findFragmentById(R.id.mainFragmentContainer);
            // The fragment must be the one on top of the container and resumed, not merely added
            // or still being replaced.
            return f != null && tag.equals(f.getTag()) && f.isResumed();
        });
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected static android.view.View view(android.app.Fragment screen, int id) {
        return screen.getView().findViewById(id);
    }

    protected static void type(android.app.Fragment screen, int id, String text) {
        ((android.widget.EditText) view(screen, id)).setText(text);
    }

    /** Opens settings from the toolbar and taps one of its buttons. */
    protected static void tapInSettings(MainActivity activity, int button) {
        activity.findViewById(R.id.settingsBtn).performClick();
        view(screen(activity, "settings"), button).performClick();
    }

    /** Registers the anonymous account as a web account through the registration screen. */
    protected static void registerWebAccount(MainActivity activity, String email, String password) {
        tapInSettings(activity, R.id.settWebRegistrationBtn);
        android.app.Fragment form = screen(activity, "webregistration");
        type(form, R.id.editFirstName, "Ada");
        type(form, R.id.editLastName, "Lovelace");
        type(form, R.id.editCompany, "Engines");
        type(form, R.id.editEmail, email);
        type(form, R.id.editPassword, password);
        type(form, R.id.editConfirmPassword, password);
        view(form, R.id.webRegSubmitBtn).performClick();
        screen(activity, "webregok");
    }

    /** Launches MainActivity as the launcher does and waits for the home page of a logged-in start. */
    protected static MainActivity startApp() {
        return startAppController().get();
    }

    protected static ActivityController<MainActivity> startAppController() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The home URL is read once before waiting; it must be the last URL the web view loaded,
        // not just one it loaded at some point.
        String home = GeApp.getInstance().getHomeUrl();
        waitFor("home page", () -> GeApp.getInstance().hasSession()
                && home.equals(shadowOf((android.webkit.WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl()));
        return controller;
    }
}
