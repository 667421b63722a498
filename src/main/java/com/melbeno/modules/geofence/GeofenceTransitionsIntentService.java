/*
 * Receives geofencing events from the Play services location API. It forwards each entered fence
 * as a local "geofence-entry" broadcast carrying the fence's request id, which
 * GeoFenceTriggerHandler parses. Events with an error are logged by code and dropped. Exit
 * transitions are logged with their fence ids but not broadcast.
 */
package com.melbeno.modules.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    private static String TAG = "GEO_LOCATION";

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time. The broadcasts sent here
     * reach their receivers on the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = String.valueOf(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Builds a log line of the fence ids only; each id is followed by ", ".
            StringBuilder stringBuilder = new StringBuilder();
            for (Geofence geofence : triggeringGeofences) {
                stringBuilder.append(geofence.getRequestId() + ", ");
            }
            Log.d(TAG, "Fence IDs: " + stringBuilder.toString());

            // Broadcast each entered geofence locally.
            if (triggeringGeofences.size() > 0 && geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                for (Geofence geofence : triggeringGeofences) {
                    Intent geofenceEntryEvent = new Intent("geofence-entry");
                    geofenceEntryEvent.putExtra("id", geofence.getRequestId());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(geofenceEntryEvent);
                }
            }
        }
    }
}
