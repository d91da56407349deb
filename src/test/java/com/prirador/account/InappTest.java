/*
 * Drives the in-app message flow end to end against the local backend. Resuming the activity
 * triggers a fetch, and messages are shown newest first: first an HTML one loaded from files
 * unpacked into the cache directory, then a plain-text one. Each shown message is confirmed
 * locally and then on the server, and the settings screen can show the newest one again. A second
 * test works on MessageCache directly to check its size limit, ordering and persistence, then on
 * InappManager.sync to check that a confirmation made while the server is down stays unsynced
 * until a later sync. Tests that stop the backend always start a new one in finally and store it
 * back in the shared backend field, so later tests still have a server.
 */
package com.prirador.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.inapp.InappManager;
import com.obnomex.p4pnext.inapp.InappMessage;
import com.obnomex.p4pnext.inapp.MessageCache;
import com.obnomex.p4pnext.inapp.MessageListener;
import com.obnomex.p4pnext.pushlib.PushClient;
import com.obnomex.p4pnext.util.HttpClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class InappTest extends AppTest {

    /** Brings the app back to the front; ten seconds later it looks for messages. */
    private static void resumeAndWait(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        // Idling for eleven seconds lets the delayed check after resume run on the paused main
        // looper, with a second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    /**
     * Asks the backend which messages it still holds as unconfirmed for this device and returns
     * the raw response body, so callers can search it for a message id.
     */
    private static String unconfirmedOnServer() throws Exception {
        Map<String, String> ask = new HashMap<>();
        ask.put("applicationId", "prirador-account");
        ask.put("udid", AppSession.getInstance().getUdid());
        return HttpClient.fetchWithMap(GeApp.getInstance().getSession().getConfig().getInappMsgGetUrl(), ask, true).getBody();
    }

    @Test
    public void messagesAreFetchedCachedShownAndConfirmedNewestFirst() throws Exception {
        ActivityController<MainActivity> controller = startAppController();
        MainActivity activity = controller.get();
        waitFor("push token", () -> PushClient.getInstance().isRegistered());

        resumeAndWait(controller);
        WebView page = screen(activity, "webview").getView().findViewById(R.id.inappWebView);
        File index = new File(InappManager.getInstance().getCacheDir(), "2/index.html");
        // Message 2 is the HTML one; it is shown by loading its unpacked index.html as a file URL,
        // so the test compares against that exact URL.
        waitFor("html message", () -> ("file://" + index.getAbsolutePath()).equals(shadowOf(page).getLastLoadedUrl()));
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("<h1>News</h1>"));
        // Once message 2 is confirmed, only the plain message is left in the manager's list.
        waitFor("confirmed", () -> InappManager.getInstance().getMessages().size() == 1);
        // Any fetch error counts as not yet confirmed, so waitFor keeps polling until the server
        // no longer lists id 2.
        waitFor("server knows", () -> { try { return !unconfirmedOnServer().contains("\"id\":2"); } catch (Exception e) { return false; } });

        // Leaving the web view screen lets the next resume show the remaining plain message.
        activity.getFragmentManager().popBackStackImmediate();
        resumeAndWait(controller);
        TextView text = screen(activity, "inappMsgPlain").getView().findViewById(R.id.webRegOkMsg);
        assertEquals("Welcome to your Prirador account.", text.getText().toString());
        waitFor("all confirmed", () -> InappManager.getInstance().getMessages().isEmpty());

        // Vector is synchronized, so the callback can add entries from whatever thread delivers it
        // while waitFor reads the size.
        List<Boolean> failed = new java.util.Vector<>();
        MessageListener listener = new MessageListener() {
            public void onMessagesFetched(List<InappMessage> messages, boolean errorFlag) { failed.add(errorFlag); }
            public void onMessageSynced(InappMessage message, boolean errorFlag) { }
        };
        InappManager.getInstance().refresh(listener);
        waitFor("fetched", () -> failed.size() == 1);
        backend.stop();
        try {
            InappManager.getInstance().refresh(listener);
            waitFor("fetch failed", () -> failed.size() == 2);
        } finally {
            backend = BackendServer.start();
        }
        // The first refresh, with the server up, reports no error; the second, with it stopped,
        // reports one, in that order.
        assertEquals(java.util.Arrays.asList(false, true), failed);

        activity.getFragmentManager().popBackStackImmediate();
        // The settings entry reopens the newest message, id 2, even though it was already
        // confirmed.
        tapInSettings(activity, R.id.settLastInappMsgBtn);
        WebView again = screen(activity, "webview").getView().findViewById(R.id.inappWebView);
        waitFor("newest again", () -> ("file://" + index.getAbsolutePath()).equals(shadowOf(again).getLastLoadedUrl()));
    }

    @Test
    public void theCacheKeepsTheNewestHundredInOrderAndRetriesFailedConfirmations() throws Exception {
        startApp();
        InappManager.init();
        File file = new File(GeApp.getInstance().getFilesDir(), "messages-test");
        byte[] key = AppConfig.instance.deriveKeyC("device");
        MessageCache cache = new MessageCache(file.getPath(), key, 100);
        // Adding ids 1 to 150 into a cache limited to 100 drops the 50 oldest.
        for (int id = 1; id <= 150; id++)
            cache.add(new InappMessage(id, "m" + id, "text", "PLAIN"));
        List<InappMessage> all = cache.getAll();
        assertEquals(100, all.size());
        // Newest first: index 0 holds 150 and index 99 holds 51, which is 150 minus 99.
        assertEquals(150, (int) all.get(0).getMessageId());
        assertEquals(51, (int) all.get(99).getMessageId());
        all.get(0).setConfirmed(true);
        assertTrue(cache.save());

        // Reopening from the same path with the same key must give back the saved state, including
        // the confirmed flag set before save.
        MessageCache back = new MessageCache(file.getPath(), key, 100);
        assertEquals(100, back.getAll().size());
        // Message 150 is confirmed but not synced, so it still heads the unsynced list, while only
        // 99 of the 100 remain unconfirmed.
        assertEquals(150, (int) back.getUnsynced().get(0).getMessageId());
        assertEquals(99, back.getUnconfirmed().size());

        InappMessage msg = cache.getUnconfirmed().get(0);
        backend.stop();
        try {
            // With the server down, the sync still marks the message confirmed, but synced stays
            // false.
            InappManager.getInstance().sync(null, msg);
            waitFor("confirmed locally", msg::isConfirmed);
            assertFalse(msg.isSynced());
        } finally {
            backend = BackendServer.start();
        }
        // A second sync after the restart retries the confirmation and now gets through.
        InappManager.getInstance().sync(null, msg);
        waitFor("synced", msg::isSynced);
    }
}
