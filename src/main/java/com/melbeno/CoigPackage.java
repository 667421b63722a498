/*
 * Supplies React Native with six native modules for JavaScript and no view managers; the
 * ReactNativeHost in MainApplication asks for both lists when it builds its instance.
 */
package com.melbeno;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.melbeno.modules.analytics.AnalyticsModule;
import com.melbeno.modules.audio.AudioPlayerModule;
import com.melbeno.modules.download.DownloadNotificationModule;
import com.melbeno.modules.geofence.GeoFenceModule;
import com.melbeno.modules.geofire.GeoFireModule;
import com.melbeno.modules.keyboard.KeyboardModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands the app's native modules to React Native.
 */
public class CoigPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each module is made with the same context. StartTest expects their names in this order,
        // from AnalyticsManager to KeyboardManager.
        return Arrays.<NativeModule>asList(
                new AnalyticsModule(reactContext),
                new AudioPlayerModule(reactContext),
                new DownloadNotificationModule(reactContext),
                new GeoFenceModule(reactContext),
                new GeoFireModule(reactContext),
                new KeyboardModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native UI components are registered, so JavaScript draws only with views from the
        // other packages.
        return Collections.emptyList();
    }
}
