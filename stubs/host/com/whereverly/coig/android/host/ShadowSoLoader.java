/*
 * Part of the stand-in for React Native's host (the JavaScript engine and its C++ bridge, which run
 * only on a device): a Robolectric shadow that keeps in Java what libreactnativejni keeps in C++.
 */
package com.whereverly.coig.android.host;

import android.content.Context;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's native libraries are built for Android alone: on a JVM there is nothing to load. */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {}
}
