/*
 * Covers app start-up against the local backend: device registration, anonymous login, store and
 * SDK set-up. It also covers the fallbacks when the server is unreachable, serves a broken config
 * or demands a newer version. The session status from getSession is the main signal. It is 1 after
 * a normal start, -1 in the no-server test, 2 in both cached-config tests and 100 in the
 * minimum-version test. Network loss is simulated by clearing the active network on the shadow
 * ConnectivityManager, and the last tests call ApiClient, HttpClient and VersionUtils directly.
 * Backend changes are undone in finally blocks, so later tests start from the default server.
 */
package com.prirador.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.p4pnext.ApiClient;
import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.ConfigResult;
import com.obnomex.p4pnext.util.HttpClient;
import com.obnomex.p4pnext.util.VersionUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppTest {

    /**
     * Returns the message of the newest dialog only while it is showing, otherwise null, so
     * waitFor callers can compare with expected.equals without a null check.
     */
    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing())
            return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) GeApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void startRegistersDeviceLogsInAnonymouslyAndLoadsHomePage() {
        startApp();
        GeApp app = GeApp.getInstance();
        assertEquals(1, app.getSession().getStatus());
        assertTrue(app.getCurrentSession().isAnonymous);
        // A registered device gets an app id starting with APP.
        assertTrue(AppSession.getInstance().getAppId().startsWith("APP"));
        assertNotNull(app.getPurchaseStore());
        // Products arrive asynchronously after start, so their lookup is polled.
        waitFor("store products", () -> app.findProduct("prirador.account.month") != null);
        assertEquals("prirador-live-reporting", net.hockeyapp.android.b_2.registeredUrl);
        assertTrue(com.adjust.sdk.Adjust.calls.contains("onResume"));
    }

    @Test
    public void withoutServerOrCacheTheAppShowsTheNoNetworkDialogAndExits() throws Exception {
        backend.stop();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String expected = activity.getString(R.string.noNetworkPopupMsg);
            waitFor("no-network dialog", () -> expected.equals(alertText()));
            // With nothing cached the status is -1, and the dialog's positive button closes the
            // activity.
            assertEquals(-1, GeApp.getInstance().getSession().getStatus());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("exit", activity::isFinishing);
        } finally {
            // Restarted in finally so that later tests find a server even if a wait above times
            // out.
            backend = BackendServer.start();
        }
    }

    @Test
    public void offlineRestartUsesTheCachedConfigAndWarns() {
        MainActivity activity = startApp();
        goOffline();
        // Resuming while offline reloads the config from the cache and shows the no-network alert.
        GeApp.getInstance().resumeActivity(activity);
        waitFor("offline alert", () -> activity.getString(R.string.noNetworkPopupMsg).equals(alertText()));
        assertEquals(2, GeApp.getInstance().getSession().getStatus());
        assertEquals("prirador-account", GeApp.getInstance().getSession().getConfig().getApplicationId());
    }

    @Test
    public void aBrokenConfigFallsBackToTheCachedOne() throws Exception {
        MainActivity activity = startApp();
        String appId = AppSession.getInstance().getAppId();
        // Removing storeLink makes the served config invalid, so the next resume falls back to the
        // cached one and keeps the same app id.
        backend.setConfigValue("storeLink", null);
        GeApp.getInstance().resumeActivity(activity);
        waitFor("cached config", () -> GeApp.getInstance().getSession().getStatus() == 2);
        assertEquals(appId, AppSession.getInstance().getAppId());
    }

    @Test
    public void aNewerMinimumVersionShowsTheUpdateText() throws Exception {
        // 9.0.0 is above the app version, which shows as 1.0.0 in the feedback mail; finally puts
        // the minimum back to 1.0.0.
        backend.setConfigValue("minVersion", "9.0.0");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor("update alert", () -> "A new version of the app is available.".equals(alertText()));
            assertEquals(100, GeApp.getInstance().getSession().getStatus());
        } finally {
            backend.setConfigValue("minVersion", "1.0.0");
        }
    }

    @Test
    public void homeButtonReloadsHomeOrShowsTheNoNetworkDialog() {
        MainActivity activity = startApp();
        WebView web = activity.findViewById(R.id.mainWebView);
        web.loadUrl("http://localhost:18765/legal/faq");
        activity.findViewById(R.id.homeBtn).performClick();
        // Home reloads the home URL in the main web view even when another page is loaded.
        assertEquals(GeApp.getInstance().getHomeUrl(), shadowOf(web).getLastLoadedUrl());

        web.loadUrl("http://localhost:18765/legal/faq");
        goOffline();
        activity.findViewById(R.id.homeBtn).performClick();
        waitFor("no-network dialog", () -> activity.getString(R.string.noNetworkPopupMsg).equals(alertText()));
        // Offline, home shows the dialog and leaves the current page loaded.
        assertEquals("http://localhost:18765/legal/faq", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void legalPagesAndHelloMessageAreStoredWhenTheServerHasNewerOnes() throws Exception {
        startApp();
        SharedPreferences texts = GeApp.getInstance().getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
        // Downloaded texts are stored in SharedPreferences under TEXT_ plus the file name, and the
        // greeting under TEXT_NORMAL_MESSAGE.
        assertTrue(texts.getString("TEXT_impressum.html", "").contains("<h1>Imprint</h1><p>Prirador"));
        assertTrue(texts.getString("TEXT_nutzung.html", "").contains("These terms apply"));
        assertEquals("<html><body>Hello and welcome!</body></html>", texts.getString("TEXT_NORMAL_MESSAGE", null));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The stored timestamp of impressum.html lies between the two probe times, so only the
        // later probe counts as newer.
        assertFalse(GeApp.getInstance().getSettings().isNewer("impressum.html", f.parse("2026-11-20 10:00:00")));
        assertTrue(GeApp.getInstance().getSettings().isNewer("impressum.html", f.parse("2026-11-21 10:00:00")));
    }

    @Test
    public void versionsCompareByMajorMinorAndPatch() {
        // The sign is the reverse of compareTo: 1 means the second version is higher, as 1.0.1 is
        // over 1.0.0.
        assertEquals(1, VersionUtils.compareVersionStrings("1.0.0", "1.0.1"));
        assertEquals(-1, VersionUtils.compareVersionStrings("2.0", "1.9.9"));
        // Missing parts count as zero, so 1.3 equals 1.3.0, and a suffix after the patch number is
        // ignored.
        assertEquals(0, VersionUtils.compareVersionStrings("1.3", "1.3.0"));
        assertEquals(0, VersionUtils.compareVersionStrings("1.3.0-rc1", "1.3"));
    }

    @Test
    public void queryParametersWithoutAValueAreSent() {
        startApp();
        // The URL already ends in user_id= with an empty value.
        String url = GeApp.getInstance().getBaseUrl() + "unregisterSession?device_id=" + AppSession.getInstance().getAppId() + "&user_id=";
        // Appending &all adds a parameter with no value at all; both this form and the empty map
        // must get status 200.
        assertEquals(200, HttpClient.fetchQuery(url + "&all", true).getStatusCode());
        assertEquals(200, HttpClient.fetchWithMap(url, new HashMap<>(), true).getStatusCode());
    }

    @Test
    public void aLoadedSessionIsReusedWithinItsCacheTime() {
        startApp();
        ConfigResult first = GeApp.getInstance().getSession();
        ConfigResult[] notified = new ConfigResult[1];
        // The session loaded by startApp is still within its cache time, so startInit returns
        // false and hands the same result to the callback before returning; the one-element array
        // lets the lambda store it.
        assertFalse(GeApp.getInstance().startInit(r -> notified[0] = r));
        assertSame(first, notified[0]);
    }

    @Test
    public void registerAnswersKnownResetAndChangedDevices() {
        startApp();
        String url = GeApp.getInstance().getSession().getConfig().getGetAppIdUrl();
        String udid = AppSession.getInstance().getUdid();
        String appId = AppSession.getInstance().getAppId();

        ApiClient.RegistrationInfo known = ApiClient.register(url, udid, "prirador-account").value;
        // A device already registered for this app gets its existing app id back, with no flags
        // set.
        assertTrue(known.success && !known.isNew && !known.isReset && !known.appChanged);
        assertEquals(appId, known.appId);

        backend.resetDevice(udid);
        ApiClient.RegistrationInfo reset = ApiClient.register(url, udid, "prirador-account").value;
        // After the backend resets the device, registering again gives a new app id and the reset
        // flag.
        assertTrue(reset.isReset);
        assertNotEquals(appId, reset.appId);

        ApiClient.checkActivation(GeApp.getInstance().getSession().getConfig().getResetFlagUrl(), reset.appId, udid);
        ApiClient.RegistrationInfo changed = ApiClient.register(url, udid, "prirador-account").value;
        // checkActivation with the new id makes the next registration report a changed app.
        assertTrue(changed.appChanged);

        // Registering the same device for another application id fails.
        assertFalse(ApiClient.register(url, udid, "another-app").value.success);
    }
}
