/*
 * Checks that the app under test is MainApplication, that its package exposes the six module names
 * in the order CoigPackage creates them, and that tapping the player's foreground notification
 * starts MainActivity.
 */
package com.melbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melbeno.modules.audio.AudioPlayerModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void theAppsPackageGivesItsModulesAndThePlayerNotificationOpensTheApp() throws Exception {
        assertTrue(app instanceof MainApplication);
        assertEquals(List.of("AnalyticsManager", "AudioPlayerManager", "DownloadNotificationManager", "GeofenceManager",
                "GeoFireManager", "KeyboardManager"), new ArrayList<>(host.modules.keySet()));

        AudioPlayerModule player = host.getNativeModule(AudioPlayerModule.class);
        player.setChannel(walks(), promise(new ArrayList<>()));
        player.start();
        // The notification is posted asynchronously, so the looper is run until the service has
        // one.
        waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
