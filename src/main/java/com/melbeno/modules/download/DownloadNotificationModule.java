/*
 * Shows one download's progress as a system notification that JavaScript drives. The constructor
 * registers a silent "Downloads" channel on Android O and later. initNotification creates a fresh
 * builder and id, setDownloadPercentage reposts progress through that same builder and id, and
 * cancelNotification removes it. Calls must start with initNotification, because the later ones
 * act on the state it leaves.
 */
package com.melbeno.modules.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.whereverly.coig.android.R;

@ReactModule(name = "DownloadNotificationManager")
public class DownloadNotificationModule extends ReactContextBaseJavaModule {
    private ReactContext context;
    /**
     * Every builder uses this channel id, so each post inherits the channel's settings.
     */
    private static String CHANNEL_ID = "download_notification";

    private Integer notificationId;
    private NotificationCompat.Builder notificationBuilder;

    public DownloadNotificationModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);

        this.context = reactContext;

        // Notification channels exist only from API 26, so older versions skip this setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =  new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_DEFAULT);

            // With no sound on the channel, repeated progress posts under it stay quiet.
            notificationChannel.setSound(null, null);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @ReactMethod
    public void initNotification(String trackTitle) {
        notificationId = (int) System.currentTimeMillis() / 1000;

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

        notificationBuilder.setContentTitle(trackTitle);
        notificationBuilder.setContentText("Download in progress");

        notificationBuilder.setSmallIcon(R.drawable.status_bar_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        // The bar has a max of 100 and is not indeterminate, so percentages map directly onto it.
        notificationBuilder.setProgress(100, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @ReactMethod
    public void setDownloadPercentage(Integer percentage) {
        // Does nothing until initNotification has created the builder.
        if(notificationBuilder != null) {
            // The percentage is used as given against a max of 100; for example, 42 shows the bar
            // 42% full.
            notificationBuilder.setProgress(100, percentage, false);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, notificationBuilder.build());

            // At 100 or above, the same id is posted a second time with completion text and the
            // bar removed (max 0), replacing the progress post just made.
            if(percentage >= 100){
                notificationBuilder.setContentText("Download complete");
                notificationBuilder.setProgress(0, 0, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    @ReactMethod
    public void cancelNotification() {
        // Cancels the id from the latest initNotification. Before any initNotification there is
        // nothing to cancel.
        if (notificationId != null) {
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "DownloadNotificationManager";
    }
}
