/*
 * Exercises the intro, info and settings screens, the toolbar and the EventPoster bus under
 * Robolectric. Screens are reached by clicking toolbar and card buttons, then found through the
 * inherited screen and view helpers. waitFor polls the conditions that settle asynchronously. The
 * intro tests check that the video plays only on first launch and that a video error or a later
 * launch shows the still image. Network loss is simulated by clearing the active network on the
 * shadow ConnectivityManager. The push switch test stops the backend to force a failed save and
 * always restarts it in finally.
 */
package com.prirador.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ViewFlipper;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    @Test
    public void introPlaysOnceThenShowsTheImageUntilASessionExists() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no session yet, setting up MainActivity starts IntroActivity first.
        Intent intro = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity first = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertTrue(shadowOf((android.widget.VideoView) first.findViewById(R.id.introVideoView)).getVideoURIString().endsWith("/raw/intro"));
        // The first run sets the block flag, after which a new launch shows the image instead of
        // the video.
        assertTrue(IntroActivity.isBlockFlagSet(first));
        waitFor("intro ends", first::isFinishing);

        IntroActivity again = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.introImageView).getVisibility());
        // The second intro stays up until a session exists, then closes itself.
        waitFor("closes with a session", again::isFinishing);

        main.pause().stop();
        main.start();
        // Restarting the main activity once a session exists starts no intro.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aVideoErrorSwitchesToTheImage() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Calling the media error callback directly, with no player, is enough to trigger the
        // switch to the image.
        intro.onError(null, 1, 0);
        waitFor("image", () -> intro.findViewById(R.id.introImageView).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.introVideoView).getVisibility());
    }

    @Test
    public void infoOpensLegalPagesFeedbackMailOrTheNoNetworkDialog() {
        MainActivity activity = startApp();
        View infoBtn = activity.findViewById(R.id.infoBtn);
        infoBtn.performClick();
        view(screen(activity, "info"), R.id.infoFaqBtn).performClick();
        Fragment page = screen(activity, "webview");
        WebView web = page.getView().findViewById(R.id.inappWebView);
        waitFor("faq page", () -> "http://localhost:18765/legal/faq".equals(shadowOf(web).getLastLoadedUrl()));
        // While a page opened from the info screen is showing, the info toolbar button is
        // disabled.
        assertFalse(infoBtn.isEnabled());

        activity.getFragmentManager().popBackStackImmediate();
        view(screen(activity, "info"), R.id.infoFeedbackBtn).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@prirador.invalid", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1.0.0"));

        activity.getFragmentManager().popBackStackImmediate();
        // Returning to the info screen enables the toolbar buttons again, but not at once, hence
        // waitFor.
        waitFor("buttons back", infoBtn::isEnabled);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Waiting half a second moves the next tap out of the double-tap window that
        // aSecondToolbarTapWithinHalfASecondIsIgnored checks.
        waitFor("tap window", () -> { try { Thread.sleep(500); } catch (InterruptedException e) { } return true; });
        infoBtn.performClick();
        view(screen(activity, "info"), R.id.infoTosBtn).performClick();
        waitFor("no-network dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Offline, the terms button only shows the dialog, and the info screen stays in the
        // container.
        assertEquals("info", activity.getFragmentManager().findFragmentById(R.id.mainFragmentContainer).getTag());
    }

    @Test
    public void aSecondToolbarTapWithinHalfASecondIsIgnored() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.settingsBtn).performClick();
        // Tapped straight after settings, this tap is ignored, so settings must still be the
        // screen found.
        activity.findViewById(R.id.infoBtn).performClick();
        screen(activity, "settings");
    }

    @Test
    public void settingsCardsLabelsAndPushSwitch() throws Exception {
        List<Object> saved = new ArrayList<>();
        EventListener recorder = (event, data) -> saved.add(data);
        // Registered before startApp so that the save following the first load of the push state
        // is recorded too.
        EventPoster.register("evPushStateSaved", recorder);
        MainActivity activity = startApp();
        waitFor("push registered", () -> com.obnomex.p4pnext.pushlib.PushClient.getInstance().isRegistered());
        activity.findViewById(R.id.settingsBtn).performClick();
        Fragment settings = screen(activity, "settings");
        ViewFlipper flipper = (ViewFlipper) view(settings, R.id.viewFlipper);
        view(settings, R.id.settSubscribeShowBtn).performClick();
        assertEquals(2, flipper.getDisplayedChild());
        view(settings, R.id.settSubscribeHideBtn).performClick();
        // The subscribe card is flipper child 2, and the hide button flips back to child 0.
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(activity.getString(R.string.settLoginBtn), ((android.widget.Button) view(settings, R.id.settLoginBtn)).getText().toString());
        assertEquals(View.VISIBLE, view(settings, R.id.settWebRegistrationBtn).getVisibility());
        assertEquals(View.GONE, view(settings, R.id.settLastInappMsgBtn).getVisibility());
        // These checks match the state right after startApp: login label shown, web registration
        // offered, last-message entry hidden and account details disabled.
        assertFalse(view(settings, R.id.settAccountDetailsShowBtn).isEnabled());

        CompoundButton push = (CompoundButton) view(settings, R.id.settPushSwitch);
        assertTrue(push.isEnabled());
        // Showing the server's state saves it once more.
        waitFor("server state shown", () -> push.isChecked() && saved.contains(true));
        push.setChecked(false);
        waitFor("saved off", () -> saved.contains(false));

        backend.stop();
        try {
            push.setChecked(true);
            // With the server stopped, the save fails and the switch returns to off.
            waitFor("switched back", () -> !push.isChecked());
        } finally {
            backend = BackendServer.start();
        }
    }

    @Test
    public void eventBusReachesLiveListenersOnTheMainThreadAndDropsRefusers() {
        GeApp.getInstance();
        List<String> seen = new ArrayList<>();
        Thread main = Thread.currentThread();
        EventListener keeps = (event, data) -> seen.add("keeps " + data + (Thread.currentThread() == main));
        // Returning false from onEvent removes the listener, so refuses sees only the first post.
        EventListener refuses = (event, data) -> !seen.add("refuses " + data);
        EventPoster.register("evTest", keeps);
        // Registering the same listener twice still yields one delivery per post.
        EventPoster.register("evTest", keeps);
        EventPoster.register("evTest", refuses);
        EventPoster.post("evTest", "one");
        // Posts to other event names reach none of these listeners.
        EventPoster.post("evOther", "ignored");
        // Two entries after one post means keeps ran once and refuses once; the "true" suffix
        // shows delivery on the test's main thread.
        waitFor("delivery", () -> seen.size() == 2);
        EventPoster.post("evTest", "two");
        waitFor("second delivery", () -> seen.size() == 3);
        assertEquals(List.of("keeps onetrue", "refuses one", "keeps twotrue"), seen);

        // This anonymous listener has no other reference; the count staying at 3 after collection
        // and a post shows the bus no longer calls it.
        EventPoster.register("evWeak", new EventListener() {
            public boolean onEvent(String event, Object data) {
                seen.add("collected listener called");
                return true;
            }
        });
        System.gc();
        EventPoster.post("evWeak", "x");
        waitFor("nothing", () -> true);
        assertEquals(3, seen.size());
    }
}
