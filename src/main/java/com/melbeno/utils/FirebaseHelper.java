/*
 * Gives the fixed root segment that GeoFireModule puts before every geofire path.
 */
package com.melbeno.utils;

public class FirebaseHelper {
    public static String getFirebasePrefix() {
        return "coig";
    }
}
