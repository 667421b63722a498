/*
 * Tests what the app does when a geofence is entered. Entries are simulated either by sending the
 * local "geofence-entry" broadcast with a fence key, or by running the tracking steps from the
 * start point. The tests then check bridge events, "Nearby" notifications, spoken text, and
 * timestamps in the default SharedPreferences. Fence keys are JSON strings whose "poi" field names
 * a point of interest and whose "pi" field names a playlist item key. Throttling windows are set
 * up by writing past timestamps into preferences before an entry.
 */
package com.melbeno.modules.geofence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.melbeno.AppTest;
import com.melbeno.modules.audio.AudioPlayerModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class GeofenceEntryTest extends AppTest {
    /**
     * Playlist fence for key k1. loadChannel gives item 23 this key, so entering K1 concerns that
     * item.
     */
    private static final String K1 = "{\"pi\":\"k1\",\"radius\":150}";
    private final List<Object> resolved = new ArrayList<>();

    /** What GeofenceTransitionsIntentService broadcasts for an entered fence. */
    private void enter(String fenceId) {
        // LocalBroadcastManager delivers through the main looper, so idle() makes receivers handle
        // the entry before the assertions that follow.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("geofence-entry").putExtra("id", fenceId));
        idle();
    }

    private List<String> nearbyTexts() {
        List<String> texts = new ArrayList<>();
        // Keeps only notifications titled "Nearby", in the manager's order, so other notifications
        // such as download progress do not count.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("Nearby".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        return texts;
    }

    /** A time as the app stores it, that many minutes ago. */
    private static String minutesAgo(int minutes) {
        // Minutes are multiplied as a long, and the pattern stores no seconds. So minutesAgo(10)
        // can be up to a minute short of ten full minutes, which is what the 10-minute boundary
        // case relies on.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(System.currentTimeMillis() - minutes * 60_000L));
    }

    private AudioPlayerModule loadChannel() {
        AudioPlayerModule player = host.getNativeModule(AudioPlayerModule.class);
        // Item 23, "Castle song", carries key k1, so it is the one the K1 fence concerns.
        player.setChannel(channel(1, "Walks", new Object[] {21, "Intro", "k0", null},
                new Object[] {22, "Bridge", "kZ", null}, new Object[] {23, "Castle song", "k1", null}), promise(resolved));
        return player;
    }

    @Test
    public void enteringAPointOfInterestAnnouncesIt() throws Exception {
        // Without an available language the shadowed TextToSpeech would not accept English for
        // speaking.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        WritableNativeArray interests = new WritableNativeArray();
        interests.pushString("history");
        // "history" is one of poiA's types, as the repository test shows, so poiA counts as
        // interesting.
        geofences().setInterests(interests, promise(resolved));

        // Each element trackFrom returns is passed to run, so the fences are entered as the
        // tracking from the start point produces them.
        trackFrom(LAT, LNG).forEach(AppTest::run);
        waitFor(() -> host.events("OnPointOfInterestTrigger").size() == 1);
        assertEquals("poiA", host.events("OnPointOfInterestTrigger").get(0));
        assertEquals(List.of("You may be interested in Old Castle"), nearbyTexts());
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech starts only after initialisation, so the init listener is fired by hand with
        // SUCCESS. The looper is then advanced 500 ms before reading what was spoken.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idleFor(500);
        // The spoken text adds the point's description after a comma; the notification holds only
        // the first part.
        assertEquals("You may be interested in Old Castle, a castle on the hill", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void aPointIsAnnouncedOnceIn12HoursAnyPointOnceIn5MinutesAHiddenOneNever() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        long hiddenEntered = System.currentTimeMillis();
        // The hidden point is entered first, and its time is kept so the final wait covers 5.5
        // seconds after it.
        enter("{\"poi\":\"poiHidden\",\"radius\":100}");

        String anHourAgo = minutesAgo(60);
        // An hour ago is inside the 12-hour window for poiA. The wait below only proves the entry
        // was handled, because the stored timestamp gets rewritten, while the final assertions
        // prove nothing was announced.
        preferences.edit().putString("poiA_point_of_interest_triggered_at", anHourAgo).commit();
        enter("{\"poi\":\"poiA\",\"radius\":100}");
        waitFor(() -> !anHourAgo.equals(preferences.getString("poiA_point_of_interest_triggered_at", null)));

        // A play 4 minutes ago is inside the 5-minute gap for any point, so poiOther is suppressed
        // although it was never triggered. Its timestamp key appearing marks the entry as handled.
        preferences.edit().putString("LAST_PLAYED_DATETIME", minutesAgo(4)).commit();
        enter("{\"poi\":\"poiOther\",\"radius\":100}");
        waitFor(() -> preferences.contains("poiOther_point_of_interest_triggered_at"));
        // Removed so the setting does not leak into the final check's timing.
        preferences.edit().remove("LAST_PLAYED_DATETIME").commit();

        // Waits 5.5 seconds past the hidden entry so any delayed announcement would already have
        // happened.
        waitFor(() -> System.currentTimeMillis() > hiddenEntered + 5500);
        assertEquals(0, host.events("OnPointOfInterestTrigger").size());
        assertEquals(0, nearbyTexts().size());
    }

    @Test
    public void enteringAPlaylistItemsFenceQueuesItNext() throws Exception {
        AudioPlayerModule player = loadChannel();
        player.attachListeners();
        player.start();
        // Waits for the two item-change events that starting playback emits, so tracking begins
        // with playback settled.
        waitFor(() -> host.events("CurrentPlayingItemChanged").size() == 2);

        trackFrom(LAT, LNG).forEach(AppTest::run);
        waitFor(() -> host.events("OnPlaylistItemTrigger").size() == 1);
        // The triggered item is 23, the channel item whose key matches the entered fence.
        assertEquals(23, ((ReadableMap) host.events("OnPlaylistItemTrigger").get(0)).getInt("id"));
        assertEquals(List.of("Castle song"), nearbyTexts());
        // next() must move to the queued item 23 rather than simply the following channel item.
        player.next();
        waitFor(() -> currentItemId() == 23);
    }

    @Test
    public void anItemIsQueuedOnceIn10MinutesOnlyFromTheLoadedChannel() throws Exception {
        // Entered before any channel is loaded, so no item trigger may follow.
        enter(K1);
        loadChannel();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Nine minutes ago is inside the 10-minute window, so the second entry must not trigger
        // item 23.
        preferences.edit().putString("23_playlist_item_triggered_at", minutesAgo(9)).commit();
        enter(K1);
        assertEquals(0, host.events("OnPlaylistItemTrigger").size());

        // Ten minutes ago is accepted. The key carries both a "pi" and a "poi" field, so one entry
        // concerns both an item and a point.
        preferences.edit().putString("23_playlist_item_triggered_at", minutesAgo(10)).commit();
        enter("{\"pi\":\"k1\",\"poi\":\"poiA\",\"radius\":150}");
        assertEquals(1, host.events("OnPlaylistItemTrigger").size());
        // The sleep and idle give any point-of-interest handling time to finish before it is
        // checked that no point event was emitted.
        Thread.sleep(300);
        idle();
        assertEquals(0, host.events("OnPointOfInterestTrigger").size());
    }
}
