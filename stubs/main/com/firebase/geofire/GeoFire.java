/*
 * Stand-in for GeoFire (com.firebase:geofire-android, not served here): a location index kept
 * under a database reference of the Firebase stand-in, in GeoFire's own layout
 * {key: {"g": geohash, "l": [latitude, longitude]}}.
 */
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

public class GeoFire {
    private final DatabaseReference databaseReference;

    public GeoFire(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }

    /** @param radius in kilometres */
    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(databaseReference, center, radius);
    }
}
