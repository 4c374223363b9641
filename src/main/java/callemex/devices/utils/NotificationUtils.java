/*
 * Process-wide singleton that posts info notifications, each of which opens MainActivity when
 * tapped. Each call gets the next integer id, starting at 0, and the posted notification is kept
 * in a map under that id. Every getInstance call replaces the stored context, while the
 * NotificationManager comes from the first context only.
 */
package callemex.devices.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;

import callemex.devices.R;
import callemex.devices.activity.MainActivity;

public class NotificationUtils {
    private final static String TAG = NotificationUtils.class.getSimpleName();

    private static NotificationUtils instance = null;
    private static Context context;
    private NotificationManager manager;
    private int lastId = 0;
    /**
     * Entries are only added, never removed, within this class.
     */
    private HashMap<Integer, Notification> notifications;


    private NotificationUtils(Context context) {
        NotificationUtils.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        notifications = new HashMap<Integer, Notification>();

    }

    public static NotificationUtils getInstance(Context context) {

        if (instance == null) {
            instance = new NotificationUtils(context);
        } else {
            NotificationUtils.context = context;
        }

        return instance;
    }

    public int createInfoNotification(String notificationText) {

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Tapping clears the existing task and starts MainActivity as a fresh task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationCompat.Builder nb = new android.support.v7.app.NotificationCompat.Builder(
                context).
                setSmallIcon(R.drawable.ic_launcher_round)
                .setAutoCancel(true)
                .setTicker(notificationText)
                .setContentText(notificationText)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setDefaults(Notification.DEFAULT_ALL);

        Notification notification = nb.getNotification();

        manager.notify(lastId , notification);

        notifications.put(lastId, notification);

        // Post-increment returns the id just used: the first call returns 0, the next returns 1.
        return lastId++;
    }
}
