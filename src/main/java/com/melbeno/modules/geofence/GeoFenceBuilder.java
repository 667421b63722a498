/*
 * Keeps a set of geofences around the device's latest position and reports each location fix to
 * JavaScript and analytics. A local "location-updated" broadcast signals a new fix from
 * LocationFetcher. Each fix stores the last known position and, when no build has happened yet or
 * the device is more than 500 m from the last build, clears and rebuilds the fences. A rebuild
 * asks GeoFireModule for nearby playlist item and point of interest triggers, keeps those matching
 * the current channel and the selected interest UIDs, and turns them into circular fences. It
 * registers them with the GoogleApiClient geofencing API under one shared PendingIntent. Clear and
 * add requests made while the client is disconnected are parked as flags and replayed from
 * onConnected.
 */
package com.melbeno.modules.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.melbeno.modules.analytics.AnalyticsModule;
import com.melbeno.modules.audio.AudioPlayerModule;
import com.melbeno.modules.audio.PlaylistItem;
import com.melbeno.modules.geofence.models.GeoFence;
import com.melbeno.modules.geofence.models.PointOfInterest;
import com.melbeno.modules.geofire.GeoFireModule;
import com.melbeno.utils.SimplePromise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the main class that handles Google's Geofencing api.
 * We are using it to detect where the user is and what pieces of
 * audio we should play to him.
 *
 */

public class GeoFenceBuilder implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    //We are using the PendingIntent design pattern to handle the inbound google geofence triggers.
    private PendingIntent geoFencePendingIntent;

    /**
     * Connected once in the constructor. isConnected follows its callbacks and gates every add and
     * remove request.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Holds the latest list passed to createGeoFences. addGeofences reads it either at once or
     * when the client connects.
     */
    private List<GeoFence> geoFences;
    /**
     * Interest type UIDs from setInterests. A point of interest trigger is kept only if one of its
     * types is in this list, so an empty list drops all of them.
     */
    private List<String> interestsUIDs;

    private LocationFetcher locationFetcher;
    private BroadcastReceiver locationUpdateReceiver;
    private ReactContext context;

    private boolean isConnected;
    /**
     * Set when createGeoFences or clearAllGeoFences runs while disconnected. onConnected replays
     * the request and then resets the flag.
     */
    private boolean pendingCreationOfGeofences;
    private boolean pendingDeletionOfGeofences;

    /**
     * Gates getLocationsList and getLocationsListKalman, which return null while it is false.
     */
    private boolean writeLocationsLists;

    /**
     * Updated on each location broadcast and used as the centre of the nearby trigger queries.
     */
    private Float lastKnownLatitude;
    private Float lastKnownLongitude;

    /**
     * Origin of the last completed build. A zero coordinate means no build yet, which makes
     * shouldBuildGeoFences return true.
     */
    private Float lastBuiltGeofencesAtLatitude;
    private Float lastBuiltGeofencesAtLongitude;

    private PointOfInterestRepository pointOfInterestRepository;

    /**
     * One hour in milliseconds (1 × 60 × 60 × 1000 = 3,600,000), used as each fence's expiration
     * duration.
     */
    private static final Integer GEOFENCE_EXPIRATION_DURATION = 1 * 60 * 60 * 1000;

    public GeoFenceBuilder(ReactContext context) {
        // All four coordinates start at zero, which shouldBuildGeoFences treats as no build yet.
        this.lastKnownLatitude = Float.valueOf(0);
        this.lastKnownLongitude = this.lastKnownLatitude;

        this.lastBuiltGeofencesAtLatitude = this.lastKnownLatitude;
        this.lastBuiltGeofencesAtLongitude = this.lastKnownLatitude;

        this.interestsUIDs = new ArrayList<>();
        this.isConnected = false;
        this.pendingCreationOfGeofences = false;
        this.pendingDeletionOfGeofences = false;

        this.writeLocationsLists = false;

        this.context = context;

        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connecting is asynchronous. Until onConnected runs, clear and add calls only set the
        // pending flags.
        this.googleApiClient.connect();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationFetcher = new LocationFetcher(locationManager, context);

        this.locationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries no coordinates here; the values are whatever the fetcher
                // holds when the broadcast arrives.
                Double latitude = locationFetcher.getLatitude();
                Double longitude = locationFetcher.getLongitude();

                lastKnownLatitude = latitude.floatValue();
                lastKnownLongitude = longitude.floatValue();

                // The rebuild check runs before the event is emitted and uses the position just
                // stored.
                if (shouldBuildGeoFences()) {
                    buildGeoFencesFromLastKnownLocation();
                }

                // The same map goes both to analytics and to the JavaScript "LocationUpdated"
                // event.
                WritableNativeMap locationMap = new WritableNativeMap();
                locationMap.putDouble("latitude", latitude);
                locationMap.putDouble("longitude", longitude);
                locationMap.putDouble("bearing", locationFetcher.getBearing());
                locationMap.putDouble("accuracy", locationFetcher.getAccuracy());
                locationMap.putDouble("altitude", locationFetcher.getAltitude());
                locationMap.putDouble("altitudeAccuracy", locationFetcher.getAltitudeAccuracy());
                locationMap.putDouble("speed", locationFetcher.getSpeed());

                AnalyticsModule analyticsModule = GeoFenceBuilder.this.context.getNativeModule(AnalyticsModule.class);

                // When getNativeModule returns null, analytics is skipped but the JavaScript event
                // is still emitted.
                if (analyticsModule != null) {
                    analyticsModule.recordEventToAmazon("location_update", locationMap);
                }
                GeoFenceBuilder.this.context
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LocationUpdated", locationMap);
            }
        };

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Only local broadcasts with the action "location-updated" reach the receiver.
        broadcastManager.registerReceiver(this.locationUpdateReceiver, new IntentFilter("location-updated"));

        this.pointOfInterestRepository = new PointOfInterestRepository();
    }

    /**
     * Must build at each 500 meters from another.
     */
    private boolean shouldBuildGeoFences() {
        // A zero coordinate means no build yet. Otherwise distanceBetween writes metres into
        // result[0]. For example, moving 600 m since the last build gives 600 > 500 and triggers a
        // rebuild, while 300 m does not.
        if (this.lastBuiltGeofencesAtLongitude != 0 && this.lastBuiltGeofencesAtLatitude != 0) {
            float[] result = { 0 };

            Location.distanceBetween(this.lastKnownLatitude, this.lastKnownLongitude,
                    this.lastBuiltGeofencesAtLatitude, this.lastBuiltGeofencesAtLongitude, result);

            return result[0] > 500;
        } else {
            return true;
        }
    }

    /**
     * We use the client interests configs to load
     * just the listener triggers that the user will care about
     * @param elementsJSON array list of interest UIDs
     */
    public void setInterests(ReadableArray elementsJSON) {
        // The new interests replace the earlier ones.
        interestsUIDs.clear();
        if (elementsJSON.size() > 0) {
            for (int i = 0; i < elementsJSON.size(); i++) {
                // Strings are added in the given order, and duplicates are kept.
                interestsUIDs.add(elementsJSON.getString(i));
            }
        }
    }

    public void buildGeoFencesFromLastKnownLocation() {
        // Clearing first removes every fence under the shared PendingIntent, so the old set does
        // not stay registered next to the new one.
        clearAllGeoFences();
        createGeofences();
    }

    /**
     * Loads the nearby triggers and registers geofences for the ones the user cares about.
     */
    public void createGeofences() {
        // Two nested asynchronous queries run in turn: playlist item triggers first, then point of
        // interest triggers. Each is centred on the last known position at the moment it is
        // called.
        final GeoFireModule geoFireModule = context.getNativeModule(GeoFireModule.class);

        geoFireModule.getNearbyPlaylistItemTriggers(lastKnownLatitude, lastKnownLongitude, new SimplePromise() {
            @Override
            public void resolve(Object value) {
                //We have the list of all PlaylistItemTriggers near by

                final WritableNativeArray allNearbyPlaylistItemTriggers = (WritableNativeArray) value;

                geoFireModule.getNearbyPointsOfInterestTriggers(lastKnownLatitude, lastKnownLongitude, new SimplePromise() {
                    @Override
                    public void resolve(Object value) {
                        //We have the list of all PointOfInterestTriggers near by

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WritableNativeArray allNearbyPointOfInterestTriggers = (WritableNativeArray) value;

                                //We need to match the playlistItems and filter them by the ones user has already subscribed using his settings.
                                WritableNativeArray onlySubscribedPlaylistItemTriggers = filteredPlaylistItemTriggers(allNearbyPlaylistItemTriggers);

                                //We need to match the nearby PointOfInterestTriggers. We need to filter just the ones user is interested in.
                                WritableNativeArray onlyInterestedPointsOfInterests = filterPointOfInterestItemTriggers(allNearbyPointOfInterestTriggers);

                                List<GeoFence> onlyInterestedPointOfInterestGeofences = buildPointOfInterestGeoFences(onlyInterestedPointsOfInterests);
                                List<GeoFence> onlySubscribedPlaylistItemGeofences = buildPlaylistItemGeoFences(onlySubscribedPlaylistItemTriggers);

                                List<GeoFence> geoFencesToLoad = new ArrayList<>();

                                // Playlist item fences come first in the combined list, followed
                                // by point of interest fences.
                                geoFencesToLoad.addAll(onlySubscribedPlaylistItemGeofences);
                                geoFencesToLoad.addAll(onlyInterestedPointOfInterestGeofences);

                                // Recording the position here sets the origin for the next 500 m
                                // distance check.
                                lastBuiltGeofencesAtLongitude = lastKnownLongitude;
                                lastBuiltGeofencesAtLatitude = lastKnownLatitude;

                                createGeoFences(geoFencesToLoad);
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Method used to build GeoFence classes from the PlaylistItems
     * @param elementsWritableNativeArray PlaylistItem list
     * @return List<GeoFence> list
     */
    private List<GeoFence> buildPlaylistItemGeoFences(WritableNativeArray elementsWritableNativeArray) {
        // Each trigger's "key" is itself a JSON object string. Its "radius" sizes the fence, and
        // the map's latitude and longitude place it. The whole key string becomes the playlist
        // item trigger id, which convertToGoogleGeoFence later uses as the request id.
        List<GeoFence> geoFences = new ArrayList<>();

        if (elementsWritableNativeArray.size() > 0) {
            for (int i = 0; i < elementsWritableNativeArray.size(); i++) {
                ReadableNativeMap map = elementsWritableNativeArray.getMap(i);

                String uid = map.getString("key");

                // A key that is not valid JSON, or that lacks an int "radius", skips only that
                // trigger.
                try {
                    JSONObject jsonKey = new JSONObject(uid);

                    GeoFence geoFence = new GeoFence(
                            map.getDouble("latitude"),
                            map.getDouble("longitude"),
                            jsonKey.getInt("radius"));

                    geoFence.setPlaylistItemTriggerId(uid);

                    geoFences.add(geoFence);
                } catch (JSONException exception) {
                    //Do nothing.
                }
            }
        }

        return geoFences;
    }

    /**
     * We filter points of interests that user have expressed interest about.
     */
    private WritableNativeArray filterPointOfInterestItemTriggers(WritableNativeArray allNearbyPointOfInterestItemTriggers) {
        // A trigger passes when its key's "poi" UID is found in pointOfInterestRepository and one
        // of that point's type UIDs is a selected interest. Unknown points and unparsable keys are
        // dropped.
        WritableNativeArray onlyInterestedPointsOfInterests = new WritableNativeArray();

        if (allNearbyPointOfInterestItemTriggers.size() > 0) {
            for (int i = 0; i < allNearbyPointOfInterestItemTriggers.size(); i++) {
                ReadableNativeMap map = allNearbyPointOfInterestItemTriggers.getMap(i);

                String uid = map.getString("key");

                try {
                    JSONObject jsonKey = new JSONObject(uid);
                    String pointOfInterestUID = jsonKey.getString("poi");

                    PointOfInterest filteredPointOfInterest = this.pointOfInterestRepository.getPointOfInterestById(pointOfInterestUID);

                    if (filteredPointOfInterest != null) {
                        if (doesPointOfInterestTypesMatchSelectedInterests(filteredPointOfInterest)) {
                            WritableNativeMap pushMap = new WritableNativeMap();

                            // merge copies the trigger's entries into a new writable map that can
                            // be pushed into the result array.
                            pushMap.merge(map);

                            onlyInterestedPointsOfInterests.pushMap(pushMap);
                        }
                    }

                } catch (JSONException exception) {
                    //Do nothing.
                }
            }
        }

        return onlyInterestedPointsOfInterests;
    }

    /**
     * Scans interests against types and returns on the first equal pair. For example, interests
     * [a, b] and types [c, b] match at b. Empty interests or empty types give false.
     */
    private boolean doesPointOfInterestTypesMatchSelectedInterests(PointOfInterest filteredPointOfInterest) {
        for (String userSelectedInterest : interestsUIDs) {
            for (String pointOfInterestTypeUID: filteredPointOfInterest.getTypeUIDs()) {
                //If one point of interest type UID match one of the ones selected by the user we need to include it in the triggers.
                if (userSelectedInterest.equals(pointOfInterestTypeUID)) {
                    return true;
                }
            }
        }

        //If no point of interest type matched we want to not include it.
        return false;
    }

    /**
     * We filter playlistItems that user have subscribed to.
     */
    private WritableNativeArray filteredPlaylistItemTriggers(WritableNativeArray allNearbyPlaylistItemTriggers) {
        AudioPlayerModule audioPlayerModule = context.getNativeModule(AudioPlayerModule.class);

        // With no channel on the audio player, every nearby playlist trigger is kept unfiltered.
        if (audioPlayerModule.getChannel() == null) {
            return allNearbyPlaylistItemTriggers;
        } else {
            // Collects the key of each playlist item in the current channel, read from its
            // original JavaScript item.
            List<String> subscribedPlaylistItemFirebaseKeys = new ArrayList<>();

            for (PlaylistItem playlistItem : audioPlayerModule.getChannel().getPlaylistItems()) {
                String firebaseKey = playlistItem.getOriginalJavascriptPlaylistItem().getString("firebase_key");

                subscribedPlaylistItemFirebaseKeys.add(firebaseKey);
            }

            WritableNativeArray subscribedPlaylistItems = new WritableNativeArray();

            if (allNearbyPlaylistItemTriggers.size() > 0) {
                for (int i = 0; i < allNearbyPlaylistItemTriggers.size(); i++) {
                    ReadableNativeMap map = allNearbyPlaylistItemTriggers.getMap(i);

                    String uid = map.getString("key");

                    try {
                        JSONObject jsonKey = new JSONObject(uid);
                        // A trigger is kept when the "pi" value in its key equals one of the
                        // collected keys.
                        String playlistItemFirebaseKey = jsonKey.getString("pi");

                        if (subscribedPlaylistItemFirebaseKeys.contains(playlistItemFirebaseKey)) {
                            WritableNativeMap pushMap = new WritableNativeMap();

                            pushMap.merge(map);

                            subscribedPlaylistItems.pushMap(pushMap);
                        }
                    } catch (JSONException exception) {
                        //Do nothing.
                    }
                }
            }

            return subscribedPlaylistItems;
        }
    }

    /**
     * Method used to build GeoFence classes from the PointOfInterest
     * @param elementsWritableNativeArray PointOfInterest list
     * @return List<GeoFence> list
     */
    private List<GeoFence> buildPointOfInterestGeoFences(WritableNativeArray elementsWritableNativeArray) {
        // Parses each key the same way as buildPlaylistItemGeoFences, but stores the key string as
        // the point of interest trigger id.
        List<GeoFence> geoFences = new ArrayList<>();

        if (elementsWritableNativeArray.size() > 0) {
            for (int i = 0; i < elementsWritableNativeArray.size(); i++) {
                ReadableNativeMap map = elementsWritableNativeArray.getMap(i);

                String uid = map.getString("key");

                try {
                    JSONObject jsonKey = new JSONObject(uid);

                    GeoFence geoFence = new GeoFence(
                            map.getDouble("latitude"),
                            map.getDouble("longitude"),
                            jsonKey.getInt("radius"));

                    geoFence.setPointOfInterestTriggerId(uid);

                    geoFences.add(geoFence);
                } catch (JSONException exception) {
                    //Do nothing.
                }
            }
        }

        return geoFences;
    }

    @Override
    public void onConnected(Bundle bundle) {
        this.isConnected = true;

        // Deletion runs before creation, so a creation queued after the deletion still follows it.
        if (this.pendingDeletionOfGeofences) {
            clearAllGeoFences();
            this.pendingDeletionOfGeofences = false;
        }

        // addGeofences uses the current geoFences, which is the latest list passed to
        // createGeoFences.
        if (this.pendingCreationOfGeofences) {
            addGeofences();
            this.pendingCreationOfGeofences = false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Requests are parked again until onConnected runs once more.
        this.isConnected = false;
    }

    /**
     * The pending flags stay set and are replayed only if onConnected runs later.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        //Do nothing.
    }

    public void startListeningForLocationUpdates(){
        this.locationFetcher.startListeningForUpdates();
    }

    public void stopListeningForLocationUpdates(){
        this.locationFetcher.stopListeningForUpdates();
    }

    /**
     * Converts the fetcher's recorded fixes into latitude/longitude maps, and returns null while
     * writing is off.
     */
    public WritableNativeArray getLocationsList(){
        if (!this.writeLocationsLists) {
            return null;
        } else {
            ArrayList<Location> locationsList = this.locationFetcher.getLocationsList();
            WritableNativeArray listArray = new WritableNativeArray();

            for (int i = 0; i < locationsList.size(); i++) {
                WritableNativeMap map = new WritableNativeMap();

                map.putDouble("latitude", locationsList.get(i).getLatitude());
                map.putDouble("longitude", locationsList.get(i).getLongitude());

                listArray.pushMap(map);
            }

            return listArray;
        }
    }

    /**
     * Same conversion as getLocationsList, but applied to the fetcher's Kalman list.
     */
    public WritableNativeArray getLocationsListKalman(){
        if (!this.writeLocationsLists) {
            return null;
        } else {
            ArrayList<Location> locationsList = this.locationFetcher.getLocationsListKalman();
            WritableNativeArray listArray = new WritableNativeArray();

            for (int i = 0; i < locationsList.size(); i++) {
                WritableNativeMap map = new WritableNativeMap();

                map.putDouble("latitude", locationsList.get(i).getLatitude());
                map.putDouble("longitude", locationsList.get(i).getLongitude());

                listArray.pushMap(map);
            }

            return listArray;
        }
    }

    /**
     * The flag and the fetcher are switched together, so the getters and the recording stay in
     * step.
     */
    public void startWritingLocationsLists () {
        this.writeLocationsLists = true;
        this.locationFetcher.startWritingLocationsLists();
    }

    public void stopWritingLocationsLists () {
        this.writeLocationsLists = false;
        this.locationFetcher.stopWritingLocationsLists();
    }

    public void createGeoFences(List<GeoFence> geoFences){
        // Replaces any earlier list, including one still pending, so only the latest list is
        // registered on connect.
        this.geoFences = geoFences;

        if (this.isConnected) {
            addGeofences();
        }
        else {
            this.pendingCreationOfGeofences = true;
        }
    }

    public void clearAllGeoFences() {
        if (this.isConnected) {

            // Removal works by PendingIntent, so every fence added through this builder is removed
            // at once.
            LocationServices.GeofencingApi.removeGeofences(
                    this.googleApiClient,
                    // This is the same pending intent that was used in addGeofences().
                    getGeofencePendingIntent()
            );
        }
        else {
            this.pendingDeletionOfGeofences = true;
        }
    }

    private void addGeofences() {

        ArrayList<Geofence> gFences = new ArrayList<>();

        for (int i = 0; i < this.geoFences.size(); i++){
            gFences.add(convertToGoogleGeoFence(this.geoFences.get(i)));
        }

        // An empty list sends no request.
        if (gFences.size() > 0){
            GeofencingRequest geofencingRequest = getGeoFencingRequest(gFences);
            try {
                LocationServices.GeofencingApi.addGeofences(
                        this.googleApiClient,
                        geofencingRequest,
                        getGeofencePendingIntent()
                );
            } catch (SecurityException securityException) {
                // Without location permission the add throws. The exception is logged and the
                // fences stay unregistered.
                Log.v(GeoFenceBuilder.class.getName(), "Geofence security exception");
            }
        }
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Created once and cached, so add and remove refer to the same PendingIntent.
        if (this.geoFencePendingIntent != null) {
            return this.geoFencePendingIntent;
        }
        Intent intent = new Intent(this.context, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        this.geoFencePendingIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return this.geoFencePendingIntent;
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeoFencingRequest(ArrayList<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        /*
          The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
          GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
          is already inside that geofence.
         */
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(geofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * The request id is the playlist trigger id when set, otherwise the point of interest trigger
     * id. A fence with neither yields null.
     */
    private Geofence convertToGoogleGeoFence(GeoFence geoFence) {
        String uid = null;

        if (geoFence.getPlaylistItemTriggerId() != null){
            uid = geoFence.getPlaylistItemTriggerId();
        } else if(geoFence.getPointOfInterestTriggerId() != null) {
            uid = geoFence.getPointOfInterestTriggerId();
        } else {
            return null;
        }

        // Each fence fires both on entering and on leaving its circle.
        return new Geofence.Builder()
                .setRequestId(uid)
                .setCircularRegion(geoFence.getLatitude(), geoFence.getLongitude(), geoFence.getRadius())
                .setExpirationDuration(GEOFENCE_EXPIRATION_DURATION)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

}
