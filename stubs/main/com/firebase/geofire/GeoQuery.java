/*
 * Stand-in for GeoFire's GeoQuery (see GeoFire): each listener added reads the index and is told
 * of every key within the radius by great-circle distance, then that the query is ready. The
 * index is read once, so keys never exit or move.
 */
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final DatabaseReference databaseReference;
    private final GeoLocation center;
    private final double radius;
    private final Set<GeoQueryEventListener> listeners = new CopyOnWriteArraySet<>();

    GeoQuery(DatabaseReference databaseReference, GeoLocation center, double radius) {
        this.databaseReference = databaseReference;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Play services' GeoFire throws IllegalArgumentException when the same listener is added
     * twice; here the set ignores the repeat, but a second read still runs, so that listener hears
     * each key and onGeoQueryReady twice.
     */
    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        listeners.add(listener);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot index) {
                for (DataSnapshot entry : index.getChildren()) {
                    List<?> l = (List<?>) entry.child("l").getValue();
                    GeoLocation location = new GeoLocation(
                            ((Number) l.get(0)).doubleValue(), ((Number) l.get(1)).doubleValue());
                    if (listeners.contains(listener) && distanceKm(center, location) <= radius) {
                        listener.onKeyEntered(entry.getKey(), location);
                    }
                }
                if (listeners.contains(listener)) {
                    listener.onGeoQueryReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (listeners.contains(listener)) {
                    listener.onGeoQueryError(databaseError);
                }
            }
        });
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    /** Haversine distance on a sphere of the earth's mean radius. */
    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
