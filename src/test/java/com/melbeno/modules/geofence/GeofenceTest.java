package com.melbeno.modules.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.melbeno.AppTest;
import com.melbeno.modules.analytics.AnalyticsModule;
import com.melbeno.modules.audio.AudioPlayerModule;
import com.melbeno.modules.geofence.models.GeoFence;
import com.melbeno.modules.geofence.models.PointOfInterest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;

public class GeofenceTest extends AppTest {
    /**
     * Fence keys exactly as the fences carry them: k1 and kX with radius 150, k2 and k3 with
     * radius 100.
     */
    private static final String K1 = "{\"pi\":\"k1\",\"radius\":150}", KX = "{\"pi\":\"kX\",\"radius\":150}";
    private static final String K2 = "{\"pi\":\"k2\",\"radius\":100}", K3 = "{\"pi\":\"k3\",\"radius\":100}";
    private static final String POI_A = "{\"poi\":\"poiA\",\"radius\":100}";

    private final List<Object> resolved = new ArrayList<>();
    private final List<Intent> events = new ArrayList<>();

    /**
     * Always returns true, so it can sit first in a waitFor condition joined with && and gather
     * the events on every poll.
     */
    private boolean collect() {
        events.addAll(geofenceEvents());
        return true;
    }

    @Test
    public void buildsFencesForTheInterestingPointsAndTheChannelsItems() throws Exception {
        // Two items are loaded: k1 is near the start point, and k2 is not entered from there.
        host.getNativeModule(AudioPlayerModule.class).setChannel(channel(1, "Walks",
                new Object[] {21, "Castle song", "k1", null}, new Object[] {22, "Far song", "k2", null}), promise(resolved));
        WritableNativeArray interests = new WritableNativeArray();
        interests.pushString("food");
        geofences().setInterests(interests, promise(resolved));
        // the new choice replaces it
        interests = new WritableNativeArray();
        interests.pushString("history");
        // Only "history" is kept, so of the points only poiA gets a fence.
        geofences().setInterests(interests, promise(resolved));

        events.addAll(trackFrom(LAT, LNG));
        assertEquals(Arrays.asList(K1, POI_A), entered(events));
        events.clear();
        // A rebuild from the last fix must report the same two fences once more.
        geofences().buildGeoFencesFromLastKnownLocation();
        waitFor(() -> collect() && !events.isEmpty());
        assertEquals(Arrays.asList(K1, POI_A), entered(events));

        // Once updates stop and the fences are cleared, moving away and back must report no
        // entries.
        geofences().stopListeningForLocationUpdates(promise(resolved));
        geofences().clearGeofences(promise(resolved));
        fix(LAT + 0.01, LNG);
        fix(LAT, LNG);
        assertEquals(Collections.emptyList(), geofenceEvents());
    }

    @Test
    public void withNoChannelEveryItemGetsAFenceButAKeyThatIsNotJson() throws Exception {
        // With no channel, every item gets a fence except "not-json", whose key cannot be parsed.
        // From the start point only K1 and KX are inside.
        events.addAll(trackFrom(LAT, LNG));
        assertEquals(Arrays.asList(K1, KX), entered(events));
    }

    @Test
    public void eachFixIsReportedAndRecordedUntilTrackingStops() throws Exception {
        // Each field is set to a distinct value so each can be found in the reported event.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setBearing(90);
        location.setAccuracy(4);
        location.setAltitude(120);
        location.setVerticalAccuracyMeters(8);
        location.setSpeed(1.5f);
        geofences().startListeningForLocationUpdates(promise(resolved));
        fix(location);

        ReadableMap update = (ReadableMap) host.events("LocationUpdated").get(0);
        // Whole doubles are printed without a fraction by the map's JSON form, so bearing 90.0
        // shows as 90 while speed 1.5 keeps its decimal.
        assertEquals("{\"latitude\":38.7,\"longitude\":-9.15,\"bearing\":90,\"accuracy\":4,\"altitude\":120,"
                + "\"altitudeAccuracy\":8,\"speed\":1.5}", update.toString());
        // The analytics client is a private field, so reflection is used to reach the events it
        // recorded.
        Field pinpoint = AnalyticsModule.class.getDeclaredField("analyticsClient");
        pinpoint.setAccessible(true);
        List<JSONObject> recorded = ((AnalyticsClient) pinpoint.get(host.getNativeModule(AnalyticsModule.class))).getAllEvents();
        assertEquals("location_update", recorded.get(0).getString("event_type"));
        assertEquals(120, recorded.get(0).getJSONObject("metrics").getDouble("altitude"), 0);

        geofences().stopListeningForLocationUpdates(promise(resolved));
        // After stopping, a further fix must add no update, and the foreground service must be
        // stopped.
        fix(LAT + 0.001, LNG);
        assertEquals(1, host.events("LocationUpdated").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fencesAreRebuiltOnlyAfterMovingOver500Metres() throws Exception {
        events.addAll(trackFrom(LAT, LNG));

        // Play services reports entering a fence itself; a rebuild there reports it once more
        fix(LAT + 0.003, LNG);
        // 0.003 degrees of latitude is about 334 m, under 500 m. So K2 may be reported only once,
        // by the entry itself, with no rebuild adding a second report.
        long moved = System.currentTimeMillis();
        waitFor(() -> collect() && System.currentTimeMillis() > moved + 500);
        assertEquals(1, Collections.frequency(entered(events), K2));
        // 0.006 degrees is about 667 m from where the fences were built. That passes 500 m, so the
        // rebuild reports K3 a second time.
        fix(LAT + 0.006, LNG);
        waitFor(() -> collect() && Collections.frequency(entered(events), K3) == 2);
    }

    @Test
    public void updatesSlowDownAfterStandingStillAndSpeedUpOnAMove() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        events.addAll(trackFrom(LAT, LNG));
        // After 1201 fixes at the same spot the requested interval must have slowed to 10 s.
        for (int i = 0; i < 1201; i++) {
            fix(LAT, LNG);
        }
        assertTrue(intervals(locationManager).contains(10_000L));
        // A 0.0003-degree step, about 33 m, must bring the interval back to 2.5 s.
        fix(LAT + 0.0003, LNG);
        assertTrue(intervals(locationManager).contains(2_500L));
    }

    /**
     * Lists the interval of every GPS request the shadow recorded, so the checks only need the
     * wanted interval to appear among them.
     */
    private static List<Long> intervals(LocationManager locationManager) {
        List<Long> intervals = new ArrayList<>();
        shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).forEach(r -> intervals.add(r.getIntervalMillis()));
        return intervals;
    }

    @Test
    public void handsOutEachFixOnceRawAndSmoothed() throws Exception {
        geofences().startListeningForLocationUpdates(promise(resolved));
        // The calls resolve in order: before writing (1) the list is null. Index 3 holds the raw
        // list and index 4 the smoothed one. Asking again (5) gives an empty list, and after
        // stopping (7) the list is null again.
        geofences().getLocationsList(promise(resolved));
        geofences().startWritingLocationsLists(promise(resolved));
        double[] latitudes = {LAT, LAT + 0.0001, LAT + 0.0002};
        for (double latitude : latitudes) {
            fix(latitude, LNG);
        }
        geofences().getLocationsList(promise(resolved));
        geofences().getLocationsListKalman(promise(resolved));
        geofences().getLocationsList(promise(resolved));
        geofences().stopWritingLocationsLists(promise(resolved));
        geofences().getLocationsList(promise(resolved));

        assertNull(resolved.get(1));
        ReadableArray raw = (ReadableArray) resolved.get(3), smoothed = (ReadableArray) resolved.get(4);
        assertEquals(3, raw.size());
        // The smoothed list starts at the first raw fix. Each later point lies strictly between
        // the previous smoothed value and the new raw latitude, so it trails the rising fixes.
        assertEquals(LAT, smoothed.getMap(0).getDouble("latitude"), 1e-9);
        for (int i = 1; i < 3; i++) {
            assertEquals(latitudes[i], raw.getMap(i).getDouble("latitude"), 1e-9);
            double latitude = smoothed.getMap(i).getDouble("latitude");
            assertTrue(latitude > smoothed.getMap(i - 1).getDouble("latitude") && latitude < latitudes[i]);
        }
        assertEquals(0, ((ReadableArray) resolved.get(5)).size());
        assertNull(resolved.get(7));
    }

    @Test
    public void findsAVisiblePointWithItsTypesButNotAHiddenOne() throws Exception {
        PointOfInterestRepository repository = new PointOfInterestRepository();
        // Each lookup runs on its own executor, and waitFor polls until all three have finished.
        Future<PointOfInterest> visible = Executors.newSingleThreadExecutor().submit(() -> repository.getPointOfInterestById("poiA"));
        Future<PointOfInterest> hidden = Executors.newSingleThreadExecutor().submit(() -> repository.getPointOfInterestById("poiHidden"));
        Future<PointOfInterest> unflagged = Executors.newSingleThreadExecutor().submit(() -> repository.getPointOfInterestById("poiUnflagged"));
        waitFor(() -> visible.isDone() && hidden.isDone() && unflagged.isDone());

        assertEquals("Old Castle", visible.get().getName());
        // The types come back in this order.
        assertEquals(Arrays.asList("history", "views"), visible.get().getTypeUIDs());
        // Both poiHidden and poiUnflagged must come back as null.
        assertNull(hidden.get());
        assertNull(unflagged.get());
    }

    @Test
    public void callsBeforeTheServiceIsBoundAreRejected() {
        // A fresh module built straight from the host is not the registered one, and its promise
        // must record a rejection.
        new GeoFenceModule(host).setInterests(new WritableNativeArray(), promise(resolved));
        assertEquals(Arrays.asList("rejected"), resolved);
    }

    @Test
    public void fencesAskedForBeforePlayServicesConnectsAreAddedOnConnecting() throws Exception {
        // Gives the module a last known fix before the builder is created.
        fix(LAT, LNG);
        GeoFenceBuilder builder = new GeoFenceBuilder(host);
        // a rebuild whose lookups answer before the client connects
        builder.clearAllGeoFences();
        GeoFence fence = new GeoFence(LAT, LNG, 100);
        fence.setPlaylistItemTriggerId(K2);
        // The fence is requested before the client connects. After idling it must still be added
        // and entered once.
        builder.createGeoFences(Collections.singletonList(fence));
        idle();
        assertEquals(Arrays.asList(K2), entered(geofenceEvents()));
    }
}
