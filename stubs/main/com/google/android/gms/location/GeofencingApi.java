/*
 * Stand-in for Google Play services' geofencing service (play-services-location), which runs only
 * in the Play services app on a device. Like the device, it keeps the fences added under each
 * PendingIntent, follows the GPS fixes from LocationManager while it holds any, and sends that
 * PendingIntent when a fix enters or leaves a fence (and, with INITIAL_TRIGGER_ENTER, when the
 * last known fix is already inside a fence as it is added).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingApi {
    private final Map<PendingIntent, Watch> watches = new HashMap<>();

    /**
     * Returns nothing, where the real call returns a PendingResult with the outcome.
     */
    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Watch watch = watches.get(pendingIntent);
        if (watch == null) {
            watch = new Watch(client.getContext(), pendingIntent);
            watches.put(pendingIntent, watch);
        }
        watch.add(request);
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Watch watch = watches.remove(pendingIntent);
        if (watch != null) {
            watch.locationManager.removeUpdates(watch);
        }
    }

    /** The fences of one PendingIntent and which of them the device is inside. */
    private class Watch implements LocationListener {
        private final Context context;
        private final PendingIntent pendingIntent;
        final LocationManager locationManager;
        private final Map<String, Geofence> geofences = new LinkedHashMap<>();
        private final Set<String> inside = new HashSet<>();

        Watch(Context context, PendingIntent pendingIntent) {
            this.context = context;
            this.pendingIntent = pendingIntent;
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only GPS fixes are followed, where Play services draws on all the device's location
            // sources.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }

        void add(GeofencingRequest request) {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            List<Geofence> entered = new ArrayList<>();
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                inside.remove(geofence.getRequestId());
                if (last != null && contains(geofence, last)) {
                    inside.add(geofence.getRequestId());
                    if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        entered.add(geofence);
                    }
                }
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
        }

        @Override
        public void onLocationChanged(Location location) {
            List<Geofence> entered = new ArrayList<>();
            List<Geofence> exited = new ArrayList<>();
            synchronized (GeofencingApi.this) {
                for (Geofence geofence : geofences.values()) {
                    boolean isInside = contains(geofence, location);
                    if (isInside && inside.add(geofence.getRequestId())) {
                        entered.add(geofence);
                    } else if (!isInside && inside.remove(geofence.getRequestId())) {
                        exited.add(geofence);
                    }
                }
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }

        private boolean contains(Geofence geofence, Location location) {
            float[] distance = {0};
            Location.distanceBetween(geofence.latitude, geofence.longitude,
                    location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= geofence.radius;
        }

        /** One intent for all the fences of a transition, each fence only if it asked for it. */
        private void send(int transition, List<Geofence> triggered) {
            List<String> requestIds = new ArrayList<>();
            for (Geofence geofence : triggered) {
                if ((geofence.transitionTypes & transition) != 0) {
                    requestIds.add(geofence.getRequestId());
                }
            }
            if (requestIds.isEmpty()) {
                return;
            }
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds.toArray(new String[0]));
            try {
                pendingIntent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                // The app is gone: nobody to tell.
            }
        }
    }
}
