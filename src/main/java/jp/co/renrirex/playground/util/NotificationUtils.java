/*
 * Sets up two notification channels, then builds and posts notifications for them. One is a
 * low-importance, ongoing play-status notification; the other is a high-importance,
 * auto-cancelling play-action notification. Both kinds go through one private builder, which
 * attaches a PendingIntent that reopens the given activity class. Each show method posts under a
 * fixed id per kind, so a new call replaces the earlier notification of that kind instead of
 * adding another. On Android 8 and later, createPlayStatusNotificationChanel or
 * createPlayActionNotificationChanel should run before the matching show call, because a
 * notification posted to a channel that does not exist is not displayed.
 */
package jp.co.renrirex.playground.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.co.renrirex.playground.R;

public class NotificationUtils {

    /**
     * The channel id is what links a channel to its builder. The channel name is the label users
     * see in the system notification settings.
     */
    public static final String PLAY_STATUS_CHANNEL_ID = "play_status_channel";
    public static final String PLAY_STATUS_CHANNEL_NAME = "Play Status";
    public static final int PLAY_STATUS_NOTIFICATION_ID = 1;

    public static final String PLAY_ACTION_CHANNEL_ID = "play_action_channel";
    public static final String PLAY_ACTION_CHANNEL_NAME = "Play Action";
    public static final int PLAY_ACTION_NOTIFICATION_ID = 2;

    public static void createPlayStatusNotificationChanel(Context context) {
        // Creating a channel whose id already exists does not change its importance. Editing
        // IMPORTANCE_LOW here therefore only takes effect on fresh installs or under a new id.
        NotificationChannel chan = new NotificationChannel(PLAY_STATUS_CHANNEL_ID,
                PLAY_STATUS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        createNotificationChannel(context, chan);
    }

    public static void createPlayActionNotificationChanel(Context context) {
        NotificationChannel chan = new NotificationChannel(PLAY_ACTION_CHANNEL_ID,
                PLAY_ACTION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        createNotificationChannel(context, chan);
    }

    private static void createNotificationChannel(Context context, NotificationChannel chan) {
        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) service;
        notificationManager.createNotificationChannel(chan);
    }

    public static NotificationCompat.Builder createPlayStatusNotificationBuilder(Context context,
            Class activityClass, String title, String text) {
        // Ongoing and not auto-cancelled: the user cannot swipe it away, and tapping it leaves it
        // in place.
        return createNotificationBuilder(context, activityClass, PLAY_STATUS_CHANNEL_ID, true,
                                         false, NotificationCompat.PRIORITY_LOW, title, text);
    }

    public static NotificationCompat.Builder createPlayActionNotificationBuilder(Context context,
            Class activityClass, String title, String text) {
        // Not ongoing but auto-cancelled, so a tap opens the activity and removes the
        // notification.
        return createNotificationBuilder(context, activityClass, PLAY_ACTION_CHANNEL_ID, false,
                                         true, NotificationCompat.PRIORITY_HIGH, title, text);
    }

    private static NotificationCompat.Builder createNotificationBuilder(
            Context context, Class activityClass, String channel, boolean isOngoing,
            boolean isAutoCancel, int priority, String title, String text) {

        // Because both kinds use request code 0 and FLAG_UPDATE_CURRENT, they share one
        // PendingIntent when they target the same activity class. SINGLE_TOP delivers the intent
        // through onNewIntent to an activity that is already on top, instead of stacking a new
        // instance.
        PendingIntent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 以上では FLAG_IMMUTABLE を付けて作成する。
            intent = PendingIntent.getActivity(context, 0,
                            new Intent(context, activityClass)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getActivity(context, 0,
                            new Intent(context, activityClass)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setPriority only matters below Android 8, where channels do not exist. From Android 8
        // on, the channel's importance decides how the notification is presented.
        return new NotificationCompat.Builder(context, channel)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.renrirex_icon_small)
                .setOngoing(isOngoing)
                .setPriority(priority)
                .setAutoCancel(isAutoCancel);
    }

    public static void showPlayStatusNotification(Context context, Class activityClass,
                                                  String title, String text) {
        NotificationCompat.Builder builder = createPlayStatusNotificationBuilder(
                context, activityClass, title, text);

        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) service;
        notificationManager.notify(PLAY_STATUS_NOTIFICATION_ID, builder.build());
    }

    public static void showPlayActionNotification(Context context, Class activityClass,
                                                  String title, String text) {
        NotificationCompat.Builder builder = createPlayActionNotificationBuilder(
                context, activityClass, title, text);

        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) service;
        notificationManager.notify(PLAY_ACTION_NOTIFICATION_ID, builder.build());
    }

}
