/*
 * Turns each incoming push message that carries a notification payload into a local high-priority
 * notification; tapping it opens MainActivity. Messages without a notification payload are only
 * logged.
 */
package aero.persona.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)  {
        Log.d("FCM", "From: " + remoteMessage.getFrom());
        Log.d("FCM", "Message data payload: " + remoteMessage.getData());

        // Only the title and body of the notification part are shown; the data fields are used for
        // nothing but the log.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Objects: " + remoteMessage.getNotification());
            generateNotification(getApplicationContext(),
                remoteMessage.getNotification().getBody(),
                remoteMessage.getNotification().getTitle());
        }
    }

    private void generateNotification (Context context, String body, String title) {
        // nextInt(8999)+1000 gives ids from 1000 to 9998, so a new message usually posts its own
        // notification instead of replacing the previous one.
        int notificationId = new Random().nextInt(8999)+1000;
        String channelId = "channel-fbase";
        String channelName = "demoFbase";

        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        // Repeating this for a channel id that already exists does not create a second channel.
        notificationManager.createNotificationChannel(
            new NotificationChannel(channelId, channelName,
            NotificationManager.IMPORTANCE_HIGH));

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Immutable one-shot intent with CLEAR_TOP: a tap brings MainActivity forward and closes
        // any activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        notificationManager.notify(notificationId, builder.build());
    }
}
