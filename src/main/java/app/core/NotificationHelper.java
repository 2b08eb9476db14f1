/*
 * Posts sync notifications under a single fixed id, so each new one replaces the previous one.
 * showResultNotification fills in the title and looks up the NotificationManager.
 * showProgressNotification uses both fields as they stand, so it depends on a result notification
 * having been shown first. On Android O and later each call registers the same low-importance
 * channel and attaches it to the notification.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import bradator.android.R;
import bradator.android.activities.SyncroResults;

public class NotificationHelper {
    public NotificationManager notificationManager;
    public PendingIntent pendingIntent;
    /**
     * Passed to every notify call, so a result notification overwrites a progress one and vice
     * versa.
     */
    public int notificationId = 1;
    public CharSequence appTitle;
    public Context c;

    public NotificationHelper(Context context) {
        c = context;
    }

    public void reset() {
    }

    public void showProgressNotification(CharSequence message) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                c)
                .setContentTitle(appTitle)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_sync_white_24dp);

        // Channels exist only from API 26, and there a notification must name its channel to be
        // shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String NOTIFICATION_CHANNEL_ID = "10001";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        notificationManager.notify(notificationId, mBuilder.build());
    }

    public void showResultNotification(boolean success, String result, String log) {
        appTitle = c.getString(R.string.app_title);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                c)
                .setSmallIcon(R.drawable.ic_sync_white_24dp)
                .setContentTitle(appTitle)
                .setContentText(result);

        Intent notificationIntent = null;
        mBuilder.setSound(null);
        if (success) {
            // Success shows a bar at 1 of 100 and gets an empty intent instead of the results
            // screen.
            mBuilder.setProgress(100, 1, false);
        } else {
            // On failure a tap opens SyncroResults in a fresh task, carrying the log under COMLOG
            // and the result text under COMRESULT.
            notificationIntent = new Intent(c, SyncroResults.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("COMLOG", log);
            notificationIntent.putExtra("COMRESULT", result);
        }
        if (notificationIntent == null)
            notificationIntent = new Intent();

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the latest failure's log is the one delivered.
        pendingIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String NOTIFICATION_CHANNEL_ID = "10001";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(notificationId, mBuilder.build());
    }
}
