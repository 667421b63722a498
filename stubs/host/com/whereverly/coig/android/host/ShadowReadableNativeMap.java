/*
 * Part of the stand-in for React Native's host (the JavaScript engine and its C++ bridge, which run
 * only on a device): a Robolectric shadow that keeps in Java what libreactnativejni keeps in C++.
 */
package com.whereverly.coig.android.host;

import com.facebook.react.bridge.ReadableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap extends ShadowNativeMap {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected String[] importKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
        return values.values().stream().map(NativeValues::typeOf).toArray();
    }
}
