/*
 * Exposes location and geofence controls to JavaScript by forwarding each call to a
 * ForegroundService. The constructor starts that service and binds to it. Once bound, the service
 * receives the React context, and each method below calls through to it. Methods that take a
 * promise reject it with "not_bound" until binding completes, and otherwise resolve it after
 * forwarding. buildGeoFencesFromLastKnownLocation takes no promise and does nothing while unbound.
 */
package com.melbeno.modules.geofence;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.melbeno.utils.ForegroundService;

/**
 * This class is a ReactNative Native Module and will manage GeoFence module.
 * It is a glue between Javascript and Native Java code.
 *
 */

@ReactModule(name = "GeoFenceManager")
public class GeoFenceModule extends ReactContextBaseJavaModule {

    /**
     * Request code for reading the location permission; nothing in this module uses it.
     */
    public static final int LOCATION_PERMISSION_READ_REQUEST = 14;

    /**
     * Kept so it can be handed to the service once binding completes.
     */
    private ReactApplicationContext reactContext;

    /**
     * Not read or written in this module.
     */
    private Boolean currentlyRequestingAccess = false;
    private ForegroundService foregroundService;

    /**
     * foregroundService stays null until binding completes. A ReactMethod called before then does
     * nothing, and its promise is rejected.
     */
    private ServiceConnection foregroundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast relies on the service returning its LocalBinder to an in-process client.
            ForegroundService.LocalBinder binder = (ForegroundService.LocalBinder) iBinder;
            foregroundService = binder.getService();
            // The service receives the context only here, after binding.
            foregroundService.setReactContext(reactContext);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public GeoFenceModule(ReactApplicationContext context) {
        super(context);

        this.reactContext = context;

        Intent serviceIntent = new Intent(context, ForegroundService.class);

        // Starting the service before binding keeps it running on its own, not only while this
        // module is bound.
        context.startService(serviceIntent);
        // Binding is asynchronous, so foregroundService is set only when onServiceConnected runs.
        context.bindService(serviceIntent, this.foregroundServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * We use the client interests configs to load
     * just the listener triggers that the user will care about
     * @param elementsJSON array list of interest UIDs
     */
    @ReactMethod
    public void setInterests(ReadableArray elementsJSON, Promise setInterestsPromise) {
        if (!isServiceBound(setInterestsPromise)) return;
        this.foregroundService.setInterests(elementsJSON);
        setInterestsPromise.resolve(true);
    }

    @ReactMethod
    public void buildGeoFencesFromLastKnownLocation() {
        // With no promise to reject, an unbound call is dropped without notice.
        if (this.foregroundService != null) {
            this.foregroundService.buildGeoFencesFromLastKnownLocation();
        }
    }

    @ReactMethod
    public void clearGeofences(Promise clearGeofencesPromise) {
        if (!isServiceBound(clearGeofencesPromise)) return;
        this.foregroundService.clearGeofences();
        clearGeofencesPromise.resolve(true);
    }

    @ReactMethod
    public void startListeningForLocationUpdates(Promise startListeningForLocationUpdatesPromise){
        if (!isServiceBound(startListeningForLocationUpdatesPromise)) return;
        this.foregroundService.startListeningForLocationUpdates();
        startListeningForLocationUpdatesPromise.resolve(true);
    }

    @ReactMethod
    public void stopListeningForLocationUpdates(Promise stopListeningForLocationUpdatesPromise){
        if (!isServiceBound(stopListeningForLocationUpdatesPromise)) return;
        this.foregroundService.stopListeningForLocationUpdates();
        stopListeningForLocationUpdatesPromise.resolve(true);
    }

    @ReactMethod
    public void getLocationsList(Promise getLocationsListPromise){
        if (!isServiceBound(getLocationsListPromise)) return;
        // Resolves with whatever array the service returns.
        WritableArray list = this.foregroundService.getLocationsList();
        getLocationsListPromise.resolve(list);
    }

    @ReactMethod
    public void getLocationsListKalman(Promise getLocationsListKalmanPromise){
        if (!isServiceBound(getLocationsListKalmanPromise)) return;
        WritableArray list = this.foregroundService.getLocationsListKalman();
        getLocationsListKalmanPromise.resolve(list);
    }

    @ReactMethod
    public void startWritingLocationsLists(Promise startWritingLocationsListsPromise){
        if (!isServiceBound(startWritingLocationsListsPromise)) return;
        this.foregroundService.startWritingLocationsLists();
        startWritingLocationsListsPromise.resolve(true);
    }

    @ReactMethod
    public void stopWritingLocationsLists(Promise stopWritingLocationsListsPromise){
        if (!isServiceBound(stopWritingLocationsListsPromise)) return;
        this.foregroundService.stopWritingLocationsLists();
        stopWritingLocationsListsPromise.resolve(true);
    }

    /**
     * Rejects the promise itself when unbound, so callers return on false and do not touch the
     * promise again.
     */
    private boolean isServiceBound(Promise promise) {
        boolean bound = this.foregroundService != null;
        if (!bound) {
            promise.reject("not_bound", "The foreground service is not bound yet");
        }
        return bound;
    }

    @Override
    public String getName() {
        return "GeofenceManager";
    }
}
