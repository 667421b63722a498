/*
 * Wraps GPS updates from LocationManager with an adaptive rate. It starts fast at 2.5 s and, once
 * consecutive fixes stay within 30 m of each other long enough, switches to slow at 10 s until a
 * fix jumps more than 30 m. Each fix overwrites the cached fields read through the getters and
 * sends an empty "location-updated" local broadcast, so listeners pull the values. While recording
 * is on, raw fixes and kalman-filtered copies collect in two lists that the getters hand over and
 * reset.
 */
package com.melbeno.modules.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class LocationFetcher {

    private enum UPDATE_TYPE {
        SLOW,
        FAST
    }

    private Context context;

    private LocationListener locationListener;
    private LocationManager locationManager;

    /**
     * Counts consecutive fast-mode fixes that landed within notMovedDistanceThreshold metres of
     * the previous fix.
     */
    private int notMovedCount = 0;
    private int notMovedDistanceThreshold = 30;
    /**
     * More than 1200 such fixes are needed to slow down. At one fix every 2.5 s that is about 50
     * minutes without moving.
     */
    private int notMovedCountThreshold = 1200;
    private UPDATE_TYPE currentUpdateType = UPDATE_TYPE.FAST;

    /**
     * These stay null until the first fix, which lets onLocationChanged skip the distance check
     * for that fix and lets the getters report 0.0.
     */
    private Double latitude = null;
    private Double longitude = null;
    private double bearing;
    private double altitude;
    private float accuracy;
    private float altitudeAccuracy = 0.0f;
    private float speed;

    private ArrayList<Location> locationsList = new ArrayList<>();
    private ArrayList<Location> locationsListKalman = new ArrayList<>();
    private Boolean writeLocationsLists = false;

    private KalmanLatLong kalman = new KalmanLatLong(3);

    public LocationFetcher(LocationManager locationManager, Context context) {
        this.locationManager = locationManager;
        this.context = context;

        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                if (latitude != null && longitude != null) {

                    // distanceBetween writes the distance in metres into results[0].
                    float[] results = {0};
                    Location.distanceBetween(
                            location.getLatitude(),
                            location.getLongitude(),
                            latitude,
                            longitude,
                            results);

                    // Distance is measured against the previous fix, not a fixed anchor, so a slow
                    // drift of under 30 m per fix still counts as not moved.
                    if (currentUpdateType == UPDATE_TYPE.FAST) {
                        if (results[0] < notMovedDistanceThreshold) {
                            notMovedCount += 1;
                        } else {
                            notMovedCount = 0;
                        }

                        if (notMovedCount > notMovedCountThreshold) {
                            // Switching to slow leaves notMovedCount as it is; it is reset only
                            // when a move brings the fetcher back to fast mode.
                            stopListeningForUpdates();
                            startListeningForUpdatesSlowly();
                        }
                    } else if (currentUpdateType == UPDATE_TYPE.SLOW) {
                        // At exactly 30 m, fast mode resets the count (30 is not below 30) while
                        // slow mode stays slow (30 is not above 30).
                        if (results[0] > notMovedDistanceThreshold) {
                            notMovedCount = 0;
                            stopListeningForUpdates();
                            startListeningForUpdates();
                        }
                    }
                }

                // The cache is updated only after the comparison above, so the check always
                // compares against the previous fix.
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                bearing = location.getBearing();
                accuracy = location.getAccuracy();
                altitude = location.getAltitude();
                speed = location.getSpeed();

                if (writeLocationsLists) {
                    locationsList.add(location);
                    // The filter sees only fixes taken while recording, so its state carries on
                    // from the last recorded fix across pauses.
                    kalman.Process(latitude, longitude, accuracy, location.getTime());

                    // The filtered copy keeps the raw fix's time, accuracy and other fields, and
                    // only latitude and longitude are replaced.
                    Location kalmanLocation = new Location(location);
                    kalmanLocation.setLongitude(kalman.get_lng());
                    kalmanLocation.setLatitude(kalman.get_lat());
                    locationsListKalman.add(kalmanLocation);
                }

                // Before API 26 this field is never assigned here, so it stays 0.0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    altitudeAccuracy = location.getVerticalAccuracyMeters();

                // The broadcast carries no extras; receivers read the values through the getters.
                Intent locationBroadCastIntent = new Intent("location-updated");
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(locationBroadCastIntent);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }

    /**
     * currentUpdateType is set after the request, including when GPS is off and no request was
     * made.
     */
    public void startListeningForUpdatesSlowly() {
        startListeningForUpdates(10000);
        currentUpdateType = UPDATE_TYPE.SLOW;
    }

    public void startListeningForUpdates() {
        startListeningForUpdates(2500);
        currentUpdateType = UPDATE_TYPE.FAST;
    }

    /**
     * With GPS off only a toast is shown. A SecurityException from missing permission is
     * swallowed, so nothing is requested. A min distance of 0 delivers fixes regardless of
     * movement, and reusing the same listener replaces any earlier request.
     */
    public void startListeningForUpdates(int millisecondUpdate) {
        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                this.locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        millisecondUpdate,
                        0,
                        this.locationListener);
            } catch (SecurityException e) {
                // Do nothing
            }
        } else {
            Toast.makeText(context, "To get location based content you must enable GPS",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void stopListeningForUpdates() {
        this.locationManager.removeUpdates(locationListener);
    }

    /**
     * Returns 0.0 before the first fix, which is indistinguishable from a real fix at 0,0.
     */
    public Double getLatitude() {
        return latitude == null ? 0.0 : latitude;
    }

    public Double getLongitude() {
        return longitude == null ? 0.0 : longitude;
    }

    public double getBearing() {
        return bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Hands over the current list and starts a new one, so the caller owns the returned list and
     * each call returns only the fixes gathered since the previous call.
     */
    public ArrayList<Location> getLocationsList() {
        ArrayList<Location> listCopy = locationsList;
        locationsList = new ArrayList<Location>();
        return listCopy;
    }

    public ArrayList<Location> getLocationsListKalman() {
        ArrayList<Location> listCopy = locationsListKalman;
        locationsListKalman = new ArrayList<Location>();
        return listCopy;
    }

    public void startWritingLocationsLists() {
        writeLocationsLists = true;
    }

    public void stopWritingLocationsLists() {
        writeLocationsLists = false;
    }
}
