/*
 * Sends app events to Amazon Pinpoint under the module name AnalyticsManager. The constructor
 * reads the region, identity pool id and app id from string resources, builds Cognito credentials
 * and a PinpointManager from them, and keeps only the analytics client. recordEventToAmazon then
 * turns a JavaScript map into one event on that client.
 */
package com.melbeno.modules.analytics;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.regions.Regions;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.module.annotations.ReactModule;
import com.whereverly.coig.android.R;

/**
 * Records app events with Amazon Pinpoint. Events wait in Pinpoint's local queue until it is
 * submitted.
 */
@ReactModule(name = AnalyticsModule.MODULE_NAME)
public class AnalyticsModule extends ReactContextBaseJavaModule {
    final public static String MODULE_NAME = "AnalyticsManager";

    private final AnalyticsClient analyticsClient;

    public AnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Regions.fromName throws IllegalArgumentException for a name it does not know, so a bad
        // pinpoint_region resource makes constructing the module fail.
        Regions region = Regions.fromName(reactContext.getString(R.string.pinpoint_region));
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                reactContext, reactContext.getString(R.string.pinpoint_identity_pool_id), region);
        PinpointManager pinpointManager = new PinpointManager(new PinpointConfiguration(
                reactContext, reactContext.getString(R.string.pinpoint_app_id), region, credentialsProvider));
        this.analyticsClient = pinpointManager.getAnalyticsClient();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Numbers of the map become the event's metrics and strings its attributes.
     */
    public void recordEventToAmazon(String eventName, ReadableMap data) {
        // createEvent sets just the event type; metrics and attributes are added below.
        AnalyticsEvent event = analyticsClient.createEvent(eventName);
        ReadableMapKeySetIterator iterator = data.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            // Keys of any other type, such as booleans, nulls, maps or arrays, are skipped. For
            // example {duration: 12, screen: "map", muted: true} gives metric duration 12.0 and
            // attribute screen, and drops muted.
            switch (data.getType(key)) {
                case Number:
                    event.addMetric(key, data.getDouble(key));
                    break;
                case String:
                    event.addAttribute(key, data.getString(key));
                    break;
            }
        }
        analyticsClient.recordEvent(event);
    }
}
