/*
 * Part of the stand-in for React Native's host (the JavaScript engine and its C++ bridge, which run
 * only on a device): a Robolectric shadow that keeps in Java what libreactnativejni keeps in C++.
 */
package com.whereverly.coig.android.host;

import com.facebook.react.bridge.ReadableNativeArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
public class ShadowReadableNativeArray extends ShadowNativeArray {
    /**
     * Empty, so Robolectric skips the class's static initializer.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected Object[] importArray() {
        return values.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
        return values.stream().map(NativeValues::typeOf).toArray();
    }
}
