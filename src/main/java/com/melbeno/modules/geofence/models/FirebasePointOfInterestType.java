/*
 * Holds one type entry of a FirebasePointOfInterest; PointOfInterest keeps only its uid and drops
 * id and name.
 */
package com.melbeno.modules.geofence.models;

public class FirebasePointOfInterestType {
    private Integer id;
    private String name;
    private String uid;

    public FirebasePointOfInterestType () {}

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }
}
