/*
 * Part of the stand-in for React Native's host (the JavaScript engine and its C++ bridge, which run
 * only on a device): a Robolectric shadow that keeps in Java what libreactnativejni keeps in C++.
 */
package com.whereverly.coig.android.host;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static HybridData initHybrid() {
        return null; // never touch HybridData: its <clinit> loads libfbjni
    }

    @Implementation
    protected void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Implementation
    protected void putNull(String key) {
        values.put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
        values.put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
        values.put(key, NativeValues.copy(value));
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
        values.put(key, NativeValues.copy(value));
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
        NativeValues.mapOf(source).forEach((k, v) -> values.put(k, NativeValues.copy(v)));
    }
}
