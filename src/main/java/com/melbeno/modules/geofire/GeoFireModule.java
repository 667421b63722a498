/*
 * Exposes three GeoFire location indexes to React Native JavaScript as nearby queries that return
 * promises. The constructor builds one database reference per index under the FirebaseHelper
 * prefix, marks each keepSynced and wraps it in a GeoFire. preloadForOffline and the three query
 * methods only read these fields. Each query method starts a GeoFire query at the given point and
 * gathers every key reported inside the radius into an array. On the ready event it detaches its
 * listeners and resolves with that array. On an error it detaches them and rejects instead.
 */
package com.melbeno.modules.geofire;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melbeno.utils.FirebaseHelper;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess"})
@ReactModule(name = GeoFireModule.MODULE_NAME)
public class GeoFireModule extends ReactContextBaseJavaModule {
    // JavaScript finds the module by this name; getName returns it and the @ReactModule annotation
    // uses it too.
    final public static String MODULE_NAME = "GeoFireManager";


    private DatabaseReference geoFirePointsOfInterestReference;
    private GeoFire geoFirePointOfInterest;
    private DatabaseReference geoFirePointsOfInterestTriggersReference;
    private GeoFire geoFirePointOfInterestTrigger;
    private DatabaseReference geoFirePlaylistItemTriggersReference;
    private GeoFire geoFirePlaylistItemTrigger;

    public GeoFireModule(ReactApplicationContext reactContext) {
        super(reactContext);

        String firebasePrefix = FirebaseHelper.getFirebasePrefix();

        // Each path is the prefix followed by a fixed "/geofire/..." suffix.
        this.geoFirePointsOfInterestReference = FirebaseDatabase
            .getInstance()
            .getReference(firebasePrefix + "/geofire/points_of_interest");
        // keepSynced asks the Firebase client to keep this location's data cached locally and up
        // to date, so later queries can be answered from the cache.
        this.geoFirePointsOfInterestReference.keepSynced(true);
        // GeoFire keeps each key's location under this reference, and getNearbyPointsOfInterestIds
        // queries through it.
        this.geoFirePointOfInterest = new GeoFire(geoFirePointsOfInterestReference);

        this.geoFirePointsOfInterestTriggersReference = FirebaseDatabase
            .getInstance()
            .getReference(firebasePrefix + "/geofire/points_of_interest_triggers");
        this.geoFirePointsOfInterestTriggersReference.keepSynced(true);
        this.geoFirePointOfInterestTrigger = new GeoFire(geoFirePointsOfInterestTriggersReference);

        this.geoFirePlaylistItemTriggersReference = FirebaseDatabase
            .getInstance()
            .getReference(firebasePrefix + "/geofire/playlist_item_triggers");
        this.geoFirePlaylistItemTriggersReference.keepSynced(true);
        this.geoFirePlaylistItemTrigger = new GeoFire(geoFirePlaylistItemTriggersReference);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void preloadForOffline() {
        // Each single read makes the client fetch the whole location once, which fills the local
        // cache for the keepSynced references. Results and errors are ignored, and the method
        // returns before any read completes.
        this.geoFirePointsOfInterestReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {}
            @Override public void onCancelled(DatabaseError databaseError) {}
        });
        this.geoFirePlaylistItemTriggersReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {}
            @Override public void onCancelled(DatabaseError databaseError) {}
        });
        this.geoFirePointsOfInterestTriggersReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {}
            @Override public void onCancelled(DatabaseError databaseError) {}
        });

    }

    @ReactMethod
    public void getNearbyPointsOfInterestIds(Float lat, Float lng, final Promise promise) {
        // Radius 15 km, wider than the 10 km used by the two trigger queries; GeoFire takes the
        // radius in kilometres. A null lat or lng fails when unboxed.
        final GeoQuery geoQuery = this.geoFirePointOfInterest.queryAtLocation(
            new GeoLocation(lat, lng), 15);

        // Filled across callbacks and handed to JavaScript once, on the ready event.
        final WritableNativeArray pointsOfInterestIds = new WritableNativeArray();

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            // Called for each key inside the radius. Keys already there when the query starts all
            // arrive before onGeoQueryReady, so the array is complete when it is resolved.
            @Override public void onKeyEntered(String key, GeoLocation location) {
                pointsOfInterestIds.pushString(key);
            }

            // Only a one-time snapshot is wanted, so keys that leave or move are ignored.
            @Override public void onKeyExited(String key) { }
            @Override public void onKeyMoved(String key, GeoLocation location) { }

            @Override
            public void onGeoQueryReady() {
                // Detaching first stops later key events from pushing into an array already sent
                // to JavaScript and stops the query from running on.
                geoQuery.removeAllListeners();
                promise.resolve(pointsOfInterestIds);
            }

            // A query error rejects the promise, so the JavaScript caller stops waiting.
            @Override public void onGeoQueryError(DatabaseError error) {
                geoQuery.removeAllListeners();
                // The DatabaseError is not passed on; JavaScript sees only this fixed code and
                // message.
                promise.reject("geo_query_error", "The nearby query failed");
            }
        });
    }

    @ReactMethod
    public void getNearbyPointsOfInterestTriggers(Float lat, Float lng, final Promise promise) {
        // Same pattern as getNearbyPointsOfInterestIds, but over the point-of-interest trigger
        // index with a 10 km radius, and each result also carries the key's location.
        final GeoQuery geoQuery = this.geoFirePointOfInterestTrigger.queryAtLocation(
            new GeoLocation(lat, lng), 10);

        final WritableNativeArray triggers = new WritableNativeArray();

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // For key "t1" stored at (1.5, 2.5), this builds {"key": "t1", "latitude": 1.5,
                // "longitude": 2.5}; the coordinates are the key's own, not the query centre.
                WritableNativeMap trigger = new WritableNativeMap();

                trigger.putString("key", key);
                trigger.putDouble("latitude", location.latitude);
                trigger.putDouble("longitude", location.longitude);

                triggers.pushMap(trigger);
            }

            @Override public void onKeyExited(String key) { }
            @Override public void onKeyMoved(String key, GeoLocation location) { }

            @Override
            public void onGeoQueryReady() {
                geoQuery.removeAllListeners();
                promise.resolve(triggers);
            }

            @Override public void onGeoQueryError(DatabaseError error) {
                // Error details are dropped here too, and JavaScript gets the same code and
                // message as the other queries.
                geoQuery.removeAllListeners();
                promise.reject("geo_query_error", "The nearby query failed");
            }
        });
    }

    @ReactMethod
    public void getNearbyPlaylistItemTriggers(Float lat, Float lng, final Promise promise) {
        // Same as getNearbyPointsOfInterestTriggers, except that it reads the playlist item
        // trigger index.
        final GeoQuery geoQuery = this.geoFirePlaylistItemTrigger.queryAtLocation(
            new GeoLocation(lat, lng), 10);

        final WritableNativeArray triggers = new WritableNativeArray();

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                WritableNativeMap trigger = new WritableNativeMap();

                trigger.putString("key", key);
                trigger.putDouble("latitude", location.latitude);
                trigger.putDouble("longitude", location.longitude);

                triggers.pushMap(trigger);
            }

            @Override public void onKeyExited(String key) { }
            @Override public void onKeyMoved(String key, GeoLocation location) { }

            @Override
            public void onGeoQueryReady() {
                geoQuery.removeAllListeners();
                promise.resolve(triggers);
            }

            @Override public void onGeoQueryError(DatabaseError error) {
                geoQuery.removeAllListeners();
                promise.reject("geo_query_error", "The nearby query failed");
            }
        });
    }

}
