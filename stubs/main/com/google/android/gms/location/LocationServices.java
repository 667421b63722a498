/*
 * Stand-in for Google Play services' LocationServices (play-services-location), whose service runs
 * only in the Play services app on a device: see GeofencingApi.
 */
package com.google.android.gms.location;

public class LocationServices {
    public static final Object API = new Object();

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
