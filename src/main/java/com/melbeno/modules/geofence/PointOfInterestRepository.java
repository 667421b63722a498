/*
 * Looks up a point of interest by id in the realtime database under a prefix-dependent
 * "points_of_interest" path. It turns the asynchronous single-value read into a blocking call
 * limited to five seconds. Because it blocks, callers must run it off the main thread, as
 * GeoFenceTriggerHandler does.
 */
package com.melbeno.modules.geofence;

import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melbeno.modules.geofence.models.FirebasePointOfInterest;
import com.melbeno.modules.geofence.models.PointOfInterest;
import com.melbeno.utils.FirebaseHelper;

import java.util.concurrent.TimeUnit;

public class PointOfInterestRepository {

    private DatabaseReference pointsOfInterestReference;

    public PointOfInterest getPointOfInterestById(String pointOfInterestId) {
        // The reference is built lazily on the first call and reused afterwards. keepSynced keeps
        // the node cached locally, so later reads can be answered from the cache.
        if (pointsOfInterestReference == null) {
            String firebasePrefix = FirebaseHelper.getFirebasePrefix();
            pointsOfInterestReference = FirebaseDatabase.getInstance().getReference(
                    firebasePrefix + "/points_of_interest");
            pointsOfInterestReference.keepSynced(true);
        }

        final TaskCompletionSource<PointOfInterest> tcs = new TaskCompletionSource<>();

        pointsOfInterestReference.child(pointOfInterestId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                FirebasePointOfInterest firebasePointOfInterest =
                        dataSnapshot.getValue(FirebasePointOfInterest.class);

                // Hidden or absent points, and points without a visibility flag, never complete the
                // task, so the caller waits out the timeout and gets null.
                if (firebasePointOfInterest != null && Boolean.TRUE.equals(firebasePointOfInterest.getIs_visible())) {
                    PointOfInterest pointOfInterest = new PointOfInterest(
                        firebasePointOfInterest
                    );

                    tcs.setResult(pointOfInterest);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        try {

            // Throws TimeoutException after five seconds and ExecutionException or
            // InterruptedException on other failures. It throws IllegalStateException when called
            // on the main thread. All of these are caught below and lead to null.
            Tasks.await(tcs.getTask(), 5, TimeUnit.SECONDS);

            return tcs.getTask().getResult();

        } catch (Exception e) {
            Log.d(PointOfInterestRepository.class.getName(), e.getMessage());
        }

        return null;
    }
}
