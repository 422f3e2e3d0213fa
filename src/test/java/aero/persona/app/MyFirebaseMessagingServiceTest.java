/*
 * Feeds hand-made push messages straight into MyFirebaseMessagingService.handleIntent and inspects
 * the shadow notification manager. A message with notification keys must post a notification on
 * channel-fbase whose tap opens MainActivity. A data-only message must post nothing.
 */
package aero.persona.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void aNotificationMessageIsShownAndOpensTheApp() {
        // The gcm.n.* extras form the notification part of a push message; gcm.n.e set to 1 marks
        // the message as a notification.
        deliver(push().putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Flight").putExtra("gcm.n.body", "Boarding"));

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("channel-fbase", notification.getChannelId());
        assertEquals("Flight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boarding", notification.extras.getString(Notification.EXTRA_TEXT));
        // contentIntent is a PendingIntent; its shadow keeps the Intent it wraps, whose component
        // is checked.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDataOnlyMessageShowsNothing() {
        // Only a custom data key, with no gcm.n.* extras, so no notification is expected.
        deliver(push().putExtra("gate", "12"));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /** A message as Play services delivers it to the app. */
    private static Intent push() {
        // from and google.message_id are set as on a real delivery.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890")
                .putExtra("google.message_id", "0:1");
    }

    private static void deliver(Intent message) {
        // Creates the service and calls handleIntent on the test thread, with no real service
        // start.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().handleIntent(message);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
