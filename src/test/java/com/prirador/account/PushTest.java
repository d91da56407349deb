/*
 * Checks push registration, incoming push handling and the rows of the feedback list adapter under
 * Robolectric. The push test starts the app under a Czech locale and waits for token registration.
 * It then reads the registration state back from the push server, feeds AppPushService messages
 * directly and inspects the posted notifications. Locale and time zone are JVM-wide, so the fields
 * capture them when the test instance is created and the @After method puts them back, keeping
 * later tests unaffected.
 */
package com.prirador.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.pushlib.PushClient;
import com.obnomex.p4pnext.util.HttpClient;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import net.hockeyapp.android.a.a_2;
import net.hockeyapp.android.c.c;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreLocaleAndZone() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void theTokenIsRegisteredAndMessagesFromTheSenderBecomeNotifications() {
        // Set before startApp so that the registration request carries language=cs.
        Locale.setDefault(new Locale("cs", "CZ"));
        startApp();
        waitFor("registered", () -> PushClient.getInstance().isRegistered());
        // backend.requests keeps each received request URI, which lets the test check the
        // registration query.
        assertTrue(backend.requests.stream().anyMatch(uri -> uri.contains("opcode=register") && uri.contains("&language=cs&")));
        String state = HttpClient.fetchText(GeApp.getInstance().getSession().getConfig().getPushServerUrl()
                + "?opcode=getpushstate&udid=" + AppSession.getInstance().getUdid()).getBody();
        assertEquals("{\"errorCode\":\"OK\",\"state\":\"true\"}", state);

        AppPushService service = Robolectric.buildService(AppPushService.class).create().get();
        NotificationManager nm = (NotificationManager) GeApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle data = new Bundle();
        data.putString("message", "Your subscription ends soon.");
        // Calling onMessageReceived directly with the configured sender id skips real push
        // delivery.
        service.onMessageReceived(AppSettings.Credentials.pushSenderId, data);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Account", shadowOf(n).getContentTitle());
        assertEquals("Your subscription ends soon.", shadowOf(n).getContentText());
        // Tapping the notification opens MainActivity with the message text as the "message"
        // extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Your subscription ends soon.", open.getStringExtra("message"));
        assertTrue(ShadowLog.getLogsForTag("AppPushService").get(0).msg.endsWith("Your subscription ends soon."));

        // Payloads under the "apps" key are JSON, and the notification text comes from their alert
        // field.
        Bundle apps = new Bundle();
        apps.putString("apps", "{\"alert\":\"New issue\"}");
        service.onMessageReceived(AppSettings.Credentials.pushSenderId, apps);
        assertEquals("New issue", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

        service.onMessageReceived("another-sender", data);
        // There is one notification in total after three calls: the apps message took the place of
        // the first one, and the message from an unknown sender posted nothing.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void feedbackRowsShowNameDateAndTextInAlternatingStyles() {
        // 09:05 UTC falls at 10:05 in Berlin in December, which is the time the first row must
        // show.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        ArrayList<c> list = new ArrayList<>();
        a_2 adapter = new a_2(GeApp.getInstance(), list);
        adapter.a(new c("First!", "2026-12-01T09:05:00Z", "Ada"));
        adapter.a(new c("Second", "yesterday", "Grace"));
        adapter.a(null);
        assertEquals(2, adapter.getCount());

        View row = adapter.getView(0, null, null);
        assertEquals("Ada", ((TextView) row.findViewById(12289)).getText().toString());
        assertEquals("1 Dec 10:05 AM", ((TextView) row.findViewById(12290)).getText().toString());
        assertEquals("First!", ((TextView) row.findViewById(12291)).getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());

        // Passing the first row back as convertView checks that a recycled view is refilled for
        // position 1.
        View recycled = adapter.getView(1, row, null);
        assertEquals("Grace", ((TextView) recycled.findViewById(12289)).getText().toString());
        assertEquals("1 Dec 10:05 AM", ((TextView) recycled.findViewById(12290)).getText().toString());
        assertEquals(Color.LTGRAY, ((ColorDrawable) recycled.getBackground()).getColor());

        adapter.a();
        assertTrue(list.isEmpty());
    }
}
