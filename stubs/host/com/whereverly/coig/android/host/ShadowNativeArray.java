/*
 * Part of the stand-in for React Native's host (the JavaScript engine and its C++ bridge, which run
 * only on a device): a Robolectric shadow that keeps in Java what libreactnativejni keeps in C++.
 */
package com.whereverly.coig.android.host;

import com.facebook.react.bridge.NativeArray;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeArray.class, isInAndroidSdk = false)
public class ShadowNativeArray {
    final ArrayList<Object> values = new ArrayList<>();

    /**
     * Skips the real class's native library load.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    @Override
    public String toString() {
        return NativeValues.toJson(values);
    }
}
