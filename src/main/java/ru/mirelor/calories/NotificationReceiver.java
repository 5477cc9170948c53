/*
 * Posts the notification carried under NOTIFICATION, using REQUEST_CODE (0 when absent) as its id.
 * It does so only when the broadcast's result code is RESULT_OK and the POST_NOTIFICATIONS
 * permission is granted.
 */
package ru.mirelor.calories;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int resultCode = getResultCode();
        // The result code comes from the sender, or from an earlier receiver of an ordered
        // broadcast; any other value drops the notification.
        if (resultCode == Activity.RESULT_OK) {
            int code = intent.getIntExtra("REQUEST_CODE", 0);
            Notification notification = intent.getParcelableExtra("NOTIFICATION");
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            if (notification != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Posting with an id that is already showing replaces that notification.
                notificationManager.notify(code, notification);
            }
        }
    }
}
