/*
 * Runs the worker against StubHub through GameExample's helpers. The first test checks which
 * pushed messages become notifications and what they show. The second counts handshakes through
 * awaitDelivered to tell whether a start opened a new connection and whether a dropped one came
 * back.
 */
package com.zennetia.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import hub.StubHub;

@RunWith(RobolectricTestRunner.class)
public class SignalRWorkerTest {

    @Test
    public void validHubMessagesShowAsNotificationsAndInvalidOnesShowNothing() throws Exception {
        // Player 31 gets four messages: the first lacks the "Notif" wrapper, the second lacks
        // "massage", and the last two are complete with "hami" 5 and 6.
        StatusBarNotification[] posted = GameExample.play(31, List.of(
                "{\"profileId\":1,\"displayName\":\"No Notif\",\"massage\":\"x\",\"hami\":7}",
                "{\"Notif\":{\"profileId\":2,\"displayName\":\"No massage\",\"hami\":8}}",
                "{\"Notif\":{\"profileId\":2,\"displayName\":\"Sara\",\"massage\":\"Hi\",\"hami\":5}}",
                "{\"Notif\":{\"profileId\":3,\"displayName\":\"Reza\",\"massage\":\"Your turn\",\"hami\":6}}"));

        Map<Integer, Notification> byId = new HashMap<>();
        for (StatusBarNotification notification : posted) {
            byId.put(notification.getId(), notification.getNotification());
        }
        // 100 is the service's foreground notification; 5 and 6 are the "hami" values used as ids,
        // and the two incomplete messages posted nothing.
        assertEquals(Set.of(100, 5, 6), byId.keySet());
        Notification sara = byId.get(5);
        assertEquals("Sara", sara.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hi", sara.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel differs from the "notif_channel" used by the service's own notification.
        assertEquals("default", sara.getChannelId());
        assertEquals(R.drawable.icon3, sara.getSmallIcon().getResId());
        // Tapping the notification opens the activity that device placed in pluginInstance.
        assertEquals(pluginInstance.unityActivity.getComponentName(),
                shadowOf(sara.contentIntent).getSavedIntent().getComponent());
        assertEquals("Your turn", byId.get(6).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void laterRunsShareTheConnectionAndADroppedOneReconnects() throws Exception {
        Application app = GameExample.device();
        StubHub hub = new StubHub("32", List.of());
        try {
            String hubUrl = hub.start();
            GameExample.startGame(app, hubUrl, 32);
            // The first start opens exactly one connection, and with it one delivery.
            assertTrue(hub.awaitDelivered(15));
            // A second start runs the one-time work again, which must not open a second connection.
            GameExample.startGame(app, hubUrl, 32);
            // No new handshake within 3 seconds shows the existing connection was reused.
            assertFalse(hub.awaitDelivered(3));

            hub.drop();
            // After the 1001 close, a new handshake within 10 seconds shows the client
            // reconnected.
            assertTrue(hub.awaitDelivered(10));
        } finally {
            hub.stop();
        }
    }
}
