/*
 * Keeps one lazily created holder for an ongoing "operation in progress" notification. Calls must
 * come in order: setResourceId supplies the small icon, then createNotificationManagerCompat
 * creates the channel and builds the notification with that icon. Only after that can
 * showNotification and cancelNotification post or remove it, both under notification id 1.
 */
package com.DRASANO.NotificationManager;

import android.app.NotificationChannel;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationManager {
    private NotificationCompat.Builder builder;
    private static NotificationManager mNotificationManager = null;
    private int resourceId;
    private NotificationManagerCompat notificationManagerCompat;

    private NotificationManager() {
        Log.d("NotificationManager", "constructor called");
    }

    public static NotificationManager getInstance() {
        Log.d("NotificationManager", "getinstance called");
        if (mNotificationManager == null) {
            mNotificationManager = new NotificationManager();
        }
        return mNotificationManager;
    }

    /**
     * The resource id is read here, when the builder is made, so changing it later has no effect
     * until this method runs again. NotificationChannel needs Android 8.0 (API 26) or later.
     */
    public void createNotificationManagerCompat(Context context) {
        // Create notification channel
        NotificationChannel channel = new NotificationChannel("channel_id",
                "Channel Name", android.app.NotificationManager.IMPORTANCE_DEFAULT);
        android.app.NotificationManager notificationManager = context.getSystemService(android.app.NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        // Build the notification
        builder = new NotificationCompat.Builder(context, "channel_id")
                .setSmallIcon(resourceId)
                .setContentTitle("Operation in Progress")
                .setContentText("Your operation is ongoing")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        notificationManagerCompat = NotificationManagerCompat.from(context);
    }

    public int getResourceId(){
        return resourceId;
    }

    public void setResourceId(int resId){
        Log.d("NotificationManager","setResourceId called");
        resourceId = resId;
    }

    /**
     * Before createNotificationManagerCompat has run, builder and notificationManagerCompat are
     * null, so this throws a NullPointerException.
     */
    public void showNotification() {
        // Show notification
        notificationManagerCompat.notify(1, builder.build());
    }

    public void cancelNotification() {
        // Cancel notification
        notificationManagerCompat.cancel(1);
    }
}
