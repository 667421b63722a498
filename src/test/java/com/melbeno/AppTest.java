package com.melbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.melbeno.modules.geofence.GeoFenceModule;
import com.melbeno.modules.geofence.GeofenceTransitionsIntentService;
import com.melbeno.utils.ForegroundService;
import com.whereverly.coig.android.R;
import com.whereverly.coig.android.host.HostContext;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android and React Native start it. The device's part (the bound service's
 * binder, the media files' lengths, GPS fixes, running a started service) is played here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Where the test database's triggers are. */
    protected static final double LAT = 38.7, LNG = -9.15;

    protected Application app;
    protected ForegroundService service;
    protected HostContext host;
    /** Every MediaPlayer the app creates; the first is the music player. */
    protected final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * The ping's data source; the media info provider gives it 500 ms.
     */
    protected DataSource ping;
    /**
     * Counts the fixes so that each one gets a later time.
     */
    private long fixes;
    /** What an exception thrown on one of the app's own threads would have crashed on a device. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        // a fresh process: no receivers left from an earlier test
        Field localBroadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcastManager.setAccessible(true);
        // With a null instance, the next getInstance builds a fresh manager that has no receivers.
        localBroadcastManager.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // This is set before the app starts, so a throw on any thread without its own handler
        // lands in crashes and fails noThreadCrashed.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        // tracks last a minute, the ping half a second
        ping = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ping);
        // The ping lasts 500 ms and every other source 60 000 ms. finishTrack and the progress
        // checks depend on these lengths.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(ping) ? 500 : 60_000, 0));
        // Players are listed in the order they were made, so index 0 is the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // GPS is on, as on a device with location enabled.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The tests reach the service through this field.
        service = HostContext.createBoundService(app, ForegroundService.class);
        host = HostContext.start(app);
    }

    /** Play services outlives the app: the fences it registered go with the test. */
    @After
    public void clearGeofences() {
        service.clearGeofences();
    }

    @After
    public void noThreadCrashed() {
        // Comparing with an empty list puts any crashes into the failure message.
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Runs the main looper until the condition holds, while the app's other threads work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep: about ten seconds of real time, plus the time
        // idling takes.
        for (int i = 0; i < 1000; i++) {
            // Idling runs posted main-thread work, and the sleep gives the background threads
            // time.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // Checked once more, so a condition met after the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void idle() {
        // Runs only the tasks due now; the looper's clock stays where it is.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(int millis) {
        // Moves the main looper's clock forward, running delayed tasks as they fall due. Media
        // playback time moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A promise as the bridge makes it; what it resolves with lands in the list. */
    protected static PromiseImpl promise(List<Object> resolved) {
        // A rejection adds the word "rejected" in place of a value, so a test finds it in the same
        // list.
        return new PromiseImpl(args -> resolved.add(args[0]), args -> resolved.add("rejected"));
    }

    /** The id of the last CurrentPlayingItemChanged event, or -1. */
    protected int currentItemId() {
        List<Object> items = host.events("CurrentPlayingItemChanged");
        // Only the most recent event counts.
        return items.isEmpty() ? -1 : ((ReadableMap) items.get(items.size() - 1)).getInt("id");
    }

    protected String lastStatus() {
        List<Object> statuses = host.events("PlayerStatusChanged");
        return statuses.isEmpty() ? null : (String) statuses.get(statuses.size() - 1);
    }

    /**
     * A channel as JavaScript sends it. Each track is {id, title, firebase_key, offline path or
     * null}; each has a stream URL too.
     */
    protected static WritableNativeMap channel(int position, String title, Object[]... tracks) {
        // The same image serves as both the big and the small asset.
        WritableNativeMap image = new WritableNativeMap();
        image.putString("url", "http://localhost:1/" + position + ".png");
        WritableNativeMap assets = new WritableNativeMap();
        assets.putMap("big", image);
        assets.putMap("small", image);
        WritableNativeMap primaryImage = new WritableNativeMap();
        primaryImage.putMap("assets", assets);
        WritableNativeArray items = new WritableNativeArray();
        for (Object[] track : tracks) {
            WritableNativeMap item = new WritableNativeMap();
            // The casts throw if a track's fields come in another order.
            item.putInt("id", (Integer) track[0]);
            item.putString("title", (String) track[1]);
            item.putString("firebase_key", (String) track[2]);
            item.putString("cloudfront_playlist_file_url", "https://cdn.example/" + track[1] + ".mp3");
            // When a track has no offline file, the key is left out rather than set to null.
            if (track[3] != null) {
                item.putString("offline_audio_file_path", (String) track[3]);
            }
            items.pushMap(item);
        }
        WritableNativeMap channel = new WritableNativeMap();
        channel.putInt("position", position);
        channel.putString("title", title);
        channel.putString("summary", "Songs of " + title);
        channel.putMap("primary_image", primaryImage);
        channel.putArray("playlist_items", items);
        return channel;
    }

    /** Tracks 11 "One" (with an offline file), 12 "Two" and 13 "Three". */
    protected static WritableNativeMap walks() {
        return channel(7, "Walks", new Object[] {11, "One", "k1", "/files/one.mp3"},
                new Object[] {12, "Two", "k2", null}, new Object[] {13, "Three", "k3", null});
    }

    /** A GPS fix, as the device's receiver gives it. */
    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every fix has the same five-metre accuracy.
        location.setAccuracy(5);
        fix(location);
    }

    /** The device takes a fix every ten seconds. */
    protected void fix(Location location) {
        fixes++;
        // Fix n gets the base time plus n × 10 000 ms and an elapsed time of n × 10 s, so times
        // strictly increase.
        location.setTime(1_700_000_000_000L + fixes * 10_000);
        location.setElapsedRealtimeNanos(fixes * 10_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
        // Delivers the fix to the main-thread listeners.
        idle();
    }

    /** The geofence module, found by the name JavaScript calls it by. */
    protected GeoFenceModule geofences() {
        // Null if no module is registered under that name.
        return (GeoFenceModule) host.modules.get("GeofenceManager");
    }

    /** The geofence events that Play services sent since the last call. */
    protected List<Intent> geofenceEvents() {
        List<Intent> events = new ArrayList<>();
        // Drains the started-service queue; intents for other services are taken out and dropped
        // too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(GeofenceTransitionsIntentService.class.getName())) {
                events.add(intent);
            }
        }
        return events;
    }

    /** Starts tracking from there: the first fix builds the fences, and Play services reports those around it entered. */
    protected List<Intent> trackFrom(double latitude, double longitude) throws InterruptedException {
        List<Intent> events = new ArrayList<>();
        geofences().startListeningForLocationUpdates(promise(new ArrayList<>()));
        fix(latitude, longitude);
        // addAll returns true only when it added something, so this waits for the first batch that
        // has events and keeps it.
        waitFor(() -> events.addAll(geofenceEvents()));
        return events;
    }

    /** Runs the service for an event, as Android runs a started service. */
    protected static void run(Intent geofenceEvent) {
        // Flags 0, start id 1.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, geofenceEvent).create().startCommand(0, 1);
    }

    /** The ids of the fences entered, one entry per time entered. */
    protected static List<String> entered(List<Intent> geofenceEvents) {
        List<String> ids = new ArrayList<>();
        for (Intent intent : geofenceEvents) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // Only entries count; exits and dwells are skipped.
            if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                // One event can carry several fences.
                for (Geofence geofence : event.getTriggeringGeofences()) {
                    ids.add(geofence.getRequestId());
                }
            }
        }
        return ids;
    }
}
