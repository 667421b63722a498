/*
 * Holds a point of interest's name, key, description, visibility flag and type list, and
 * PointOfInterest's constructor reads every getter here to build its own copy.
 */
package com.melbeno.modules.geofence.models;

import java.util.ArrayList;
import java.util.List;

public class FirebasePointOfInterest {
    private String name;
    private String firebase_key;
    private String description;
    private Boolean is_visible;
    /**
     * Starts as an empty list, so PointOfInterest's loop over getTypes runs zero times when
     * nothing replaces it.
     */
    private List<FirebasePointOfInterestType> types = new ArrayList<>();

    public FirebasePointOfInterest() {}

    public String getName() {
        return name;
    }

    public String getFirebase_key() {
        return firebase_key;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getIs_visible() {
        return is_visible;
    }

    public List<FirebasePointOfInterestType> getTypes() {
        return types;
    }
}
