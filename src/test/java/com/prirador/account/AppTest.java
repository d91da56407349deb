package com.prirador.account;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** Starts the backend replacement for a test class and runs the app's main looper until a condition holds. */
public abstract class AppTest {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Each test is a fresh process: the library's process-wide singletons start empty. */
    @Before
    public void freshProcess() throws Exception {
        clear(com.obnomex.p4pnext.AppSession.class, "instance");
        clear(com.obnomex.p4pnext.pushlib.PushClient.class, "instance");
        clear(com.obnomex.p4pnext.inapp.InappManager.class, "instance");
        java.lang.reflect.Field f = com.obnomex.p4pnext.inapp.InappManager.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches MainActivity as the launcher does and waits for the home page of a logged-in start. */
    protected static MainActivity startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String home = GeApp.getInstance2().getHomeUrl();
        waitFor("home page", () -> GeApp.getInstance2().hasSession()
                && home.equals(shadowOf((android.webkit.WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl()));
        return activity;
    }
}
