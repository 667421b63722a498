/*
 * Part of the stand-in for React Native's host (the JavaScript engine and its C++ bridge, which run
 * only on a device): a Robolectric shadow that keeps in Java what libreactnativejni keeps in C++.
 */
package com.whereverly.coig.android.host;

import com.facebook.react.bridge.NativeMap;
import java.util.LinkedHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Java stand-in for the C++ folly::dynamic behind every NativeMap (no libreactnativejni on a JVM). */
@Implements(value = NativeMap.class, isInAndroidSdk = false)
public class ShadowNativeMap {
    /** null, Boolean, Double, String, ReadableNativeMap or ReadableNativeArray (numbers are Double, as over JNI). */
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {} // skips ReactBridge.staticInit() -> SoLoader

    @Implementation
    @Override
    public String toString() {
        // Prints keys in insertion order, whereas folly's objects keep no set order.
        return NativeValues.toJson(values);
    }
}
