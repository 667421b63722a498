package com.melbeno.modules.geofence;

/**
 * Kalman filter for a position: each fix is blended into the estimate by how accurate it is
 * compared with how far the estimate may have drifted since the last fix.
 */
public class KalmanLatLong {
    /**
     * Accuracies under one metre are raised to it, so the fix's variance is at least 1 and the
     * gain stays below 1.
     */
    private static final float MIN_ACCURACY = 1;

    private float Q_metres_per_second;
    private long TimeStamp_milliseconds;
    private double lat;
    private double lng;
    /**
     * In metres squared; negative until the first fix.
     */
    private float variance = -1;

    public KalmanLatLong(float Q_metres_per_second) {
        this.Q_metres_per_second = Q_metres_per_second;
    }

    public double get_lat() {
        return lat;
    }

    public double get_lng() {
        return lng;
    }

    public void Process(double lat_measurement, double lng_measurement, float accuracy, long TimeStamp_milliseconds) {
        if (accuracy < MIN_ACCURACY) accuracy = MIN_ACCURACY;

        // A negative variance marks that no fix has been taken yet.
        if (variance < 0) {
            // The first fix is taken as it is.
            this.TimeStamp_milliseconds = TimeStamp_milliseconds;
            lat = lat_measurement;
            lng = lng_measurement;
            variance = accuracy * accuracy;
            return;
        }

        long timeInc_milliseconds = TimeStamp_milliseconds - this.TimeStamp_milliseconds;
        // A fix with the same or an earlier time adds no drift and keeps the stored time.
        if (timeInc_milliseconds > 0) {
            // The estimate grows less certain as time passes.
            variance += timeInc_milliseconds * Q_metres_per_second * Q_metres_per_second / 1000;
            this.TimeStamp_milliseconds = TimeStamp_milliseconds;
        }

        // Example: a variance of 25 + 90 = 115 against a 5 m fix gives a gain of 115 / 140 ≈ 0.82,
        // and the new variance is about 20.5.
        float gain = variance / (variance + accuracy * accuracy);
        // Degrees are blended by a gain that was worked out in metres.
        lat += gain * (lat_measurement - lat);
        lng += gain * (lng_measurement - lng);
        variance = (1 - gain) * variance;
    }
}
