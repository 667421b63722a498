/*
 * Stand-in for Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The JSON file
 * is read whole before any query, so no query fails and nothing creates one.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
