/*
 * Converts a FirebasePointOfInterest into the app's own form, with snake_case fields renamed to
 * camelCase and type objects reduced to their uid strings. Every value is copied once in the
 * constructor, and there are no setters.
 */
package com.melbeno.modules.geofence.models;

import java.util.ArrayList;
import java.util.List;

public class PointOfInterest {
    private String name;
    private String firebaseKey;
    private String description;
    private Boolean isVisible;
    private List<String> typeUIDs = new ArrayList<>();

    public PointOfInterest(FirebasePointOfInterest firebasePointOfInterest) {
        this.name = firebasePointOfInterest.getName();
        this.firebaseKey = firebasePointOfInterest.getFirebase_key();
        this.description = firebasePointOfInterest.getDescription();
        this.isVisible = firebasePointOfInterest.getIs_visible();

        // Keeps order and duplicates, so two types that both have uid "x" give ["x", "x"]. A null
        // uid is added as null.
        for (FirebasePointOfInterestType type: firebasePointOfInterest.getTypes()) {
            this.typeUIDs.add(type.getUid());
        }
    }

    public String getName() {
        return name;
    }

    public String getFirebaseKey() {
        return firebaseKey;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getVisible() {
        return isVisible;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this object.
     */
    public List<String> getTypeUIDs() {
        return typeUIDs;
    }
}
