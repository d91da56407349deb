/*
 * Each pass reads the web view's last loaded URL, the tag of the fragment in the main container
 * and the latest dialog. It prints them only when the combined text differs from the previous
 * print, so the output lists changes only.
 */
package com.prirador.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * Starts the app as its users do, in its host Robolectric: the backend replacement, GeApp, MainActivity,
 * then its main looper for launch.seconds (default 30), printing what the app shows whenever it changes.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = activity.findViewById(R.id.mainWebView);
            // launch.seconds is read as a system property in seconds; -Dlaunch.seconds=5 puts the
            // end 5000 ms from now.
            long end = System.currentTimeMillis() + 1000L * Long.getLong("launch.seconds", 30);
            String shown = "";
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
                Fragment top = activity.getFragmentManager().findFragmentById(R.id.mainFragmentContainer);
                // A dialog with no message view, or an empty one, is named by its class instead; a
                // dismissed dialog counts as none.
                String now = "web view: " + shadowOf(web).getLastLoadedUrl()
                        + "\nscreen on top: " + (top == null ? "none" : top.getTag())
                        + "\ndialog: " + (dialog == null || !dialog.isShowing() ? "none"
                        : message == null || message.length() == 0 ? dialog.getClass().getSimpleName() : message.getText());
                if (!now.equals(shown))
                    System.out.println("---\n" + (shown = now));
                // With 50 ms of sleep per pass, the state is sampled at most about 20 times a
                // second.
                Thread.sleep(50);
            }
        } finally {
            backend.stop();
        }
    }
}
