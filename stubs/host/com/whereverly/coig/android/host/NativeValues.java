/*
 * Part of the stand-in for React Native's host (the JavaScript engine and its C++ bridge, which run
 * only on a device): a Robolectric shadow that keeps in Java what libreactnativejni keeps in C++.
 */
package com.whereverly.coig.android.host;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.List;
import java.util.Map;
import org.robolectric.shadow.api.Shadow;

/** Helpers shared by the RN native map/array shadows. */
final class NativeValues {
    private NativeValues() {}

    static Map<String, Object> mapOf(ReadableNativeMap map) {
        return ((ShadowNativeMap) Shadow.extract(map)).values;
    }

    static List<Object> listOf(ReadableNativeArray array) {
        return ((ShadowNativeArray) Shadow.extract(array)).values;
    }

    /** Deep copy, like the C++ side copying folly::dynamic on put/push/merge. */
    static Object copy(Object v) {
        if (v instanceof ReadableNativeMap) {
            WritableNativeMap copy = new WritableNativeMap();
            mapOf((ReadableNativeMap) v).forEach((k, x) -> mapOf(copy).put(k, copy(x)));
            return copy;
        }
        if (v instanceof ReadableNativeArray) {
            WritableNativeArray copy = new WritableNativeArray();
            listOf((ReadableNativeArray) v).forEach(x -> listOf(copy).add(copy(x)));
            return copy;
        }
        return v;
    }

    static ReadableType typeOf(Object v) {
        if (v == null) return ReadableType.Null;
        if (v instanceof Boolean) return ReadableType.Boolean;
        if (v instanceof Number) return ReadableType.Number;
        if (v instanceof String) return ReadableType.String;
        if (v instanceof ReadableNativeMap) return ReadableType.Map;
        if (v instanceof ReadableNativeArray) return ReadableType.Array;
        throw new IllegalStateException("unexpected value " + v.getClass());
    }

    static String toJson(Object v) {
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            ((Map<?, ?>) v).forEach((k, x) -> sb.append(sb.length() > 1 ? "," : "").append(toJson(k)).append(':').append(toJson(x)));
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            ((List<?>) v).forEach(x -> sb.append(sb.length() > 1 ? "," : "").append(toJson(x)));
            return sb.append(']').toString();
        }
        // Only backslash and quote are escaped here, whereas folly's JSON also escapes control
        // characters.
        if (v instanceof String) return '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !Double.isInfinite((Double) v)) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v); // null, Boolean, Double, nested ReadableNativeMap/Array (their shadow toString)
    }
}
