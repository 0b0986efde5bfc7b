/*
 * Posts a system notification with a fixed title, the given text and the default notification
 * sound; tapping it opens MainActivity.
 */
package net.cyrira.pendelkollen.trafikverket;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import net.cyrira.pendelkollen.MainActivity;
import net.cyrira.pendelkollen.R;

public class Notification {

    /**
     * Used both to build the notification and to reach the notification service.
     */
    private Context context;

    public Notification(Context context) {
        this.context = context;
    }

    /**
     * Every call posts under id 0, so a new message replaces the one shown before instead of
     * adding a second notification.
     */
    protected void showNotification(String notificationText) {
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Pendelkollen")
                .setContentText(notificationText)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Tapping the notification opens MainActivity
        Intent resultIntent = new Intent(context, MainActivity.class);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent, 0));
        // Sets an ID for the notification
        int mNotificationId = 0;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }
}
