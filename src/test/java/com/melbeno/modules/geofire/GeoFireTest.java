/*
 * Checks the GeoFire nearby queries from the start point after preloading. Point ids, point
 * triggers with their coordinates, and playlist item triggers each resolve through their own
 * promise.
 */
package com.melbeno.modules.geofire;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableArray;
import com.melbeno.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GeoFireTest extends AppTest {

    /**
     * Reads the "key" of each map in a trigger array, keeping the array's order.
     */
    private static List<String> keys(Object triggers) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < ((ReadableArray) triggers).size(); i++) {
            keys.add(((ReadableArray) triggers).getMap(i).getString("key"));
        }
        return keys;
    }

    @Test
    public void findsWhatIsWithin15And10Kilometres() throws Exception {
        GeoFireModule geoFire = host.getNativeModule(GeoFireModule.class);
        List<Object> ids = new ArrayList<>(), pointTriggers = new ArrayList<>(), itemTriggers = new ArrayList<>();

        geoFire.preloadForOffline();
        geoFire.getNearbyPointsOfInterestIds((float) LAT, (float) LNG, promise(ids));
        geoFire.getNearbyPointsOfInterestTriggers((float) LAT, (float) LNG, promise(pointTriggers));
        geoFire.getNearbyPlaylistItemTriggers((float) LAT, (float) LNG, promise(itemTriggers));
        // Each promise should resolve once, so three results in total mean all queries have
        // answered.
        waitFor(() -> ids.size() + pointTriggers.size() + itemTriggers.size() == 3);

        // The array's string form is the shadow's JSON, which puts the ids in returned order.
        assertEquals("[\"poiA\",\"poiOther\"]", ids.get(0).toString());
        assertEquals(List.of("{\"poi\":\"poiA\",\"radius\":100}", "{\"poi\":\"poiOther\",\"radius\":100}"), keys(pointTriggers.get(0)));
        // poiOther's longitude is stored exactly, 0.0005 degrees east of the start, about 43 m at
        // this latitude.
        assertEquals(-9.1495, ((ReadableArray) pointTriggers.get(0)).getMap(1).getDouble("longitude"), 0);
        // The item triggers include the "not-json" key, which the geofence tests show gets no
        // fence.
        assertEquals(List.of("{\"pi\":\"k1\",\"radius\":150}", "{\"pi\":\"kX\",\"radius\":150}", "not-json",
                "{\"pi\":\"k2\",\"radius\":100}", "{\"pi\":\"k3\",\"radius\":100}"), keys(itemTriggers.get(0)));
    }
}
