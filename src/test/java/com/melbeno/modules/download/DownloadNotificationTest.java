/*
 * Checks the download notification's whole life. Calls made before it is set up must post nothing.
 * Setting it up must show a titled progress notification out of 100. The progress must then follow
 * the percentage, switch to a completed state at 100, and leave the notification manager empty
 * once cancelled.
 */
package com.melbeno.modules.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.melbeno.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class DownloadNotificationTest extends AppTest {

    @Test
    public void showsADownloadsProgressUntilCompleteAndCancels() {
        DownloadNotificationModule downloads = host.getNativeModule(DownloadNotificationModule.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Setting a percentage and cancelling before initNotification must leave the manager
        // empty, so both calls must be harmless when no notification exists yet.
        downloads.setDownloadPercentage(50);
        downloads.cancelNotification();
        assertEquals(0, notifications.size());
        downloads.initNotification("River Walk");
        // Index 0 is used because initNotification is expected to post exactly one notification.
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("River Walk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download in progress", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        downloads.setDownloadPercentage(40);
        assertEquals(40, notifications.getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        // At 100 the text changes and the progress maximum drops to 0, which is how an Android
        // notification drops its progress bar.
        downloads.setDownloadPercentage(100);
        notification = notifications.getAllNotifications().get(0);
        assertEquals("Download complete", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Cancelling after completion must remove the finished notification as well.
        downloads.cancelNotification();
        assertEquals(0, notifications.size());
    }
}
