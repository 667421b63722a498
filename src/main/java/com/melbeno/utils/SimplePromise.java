/*
 * Base for Promise callbacks that only need to handle success. Every reject overload has an empty
 * body, so a rejection is dropped silently, and subclasses supply resolve.
 */
package com.melbeno.utils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

public abstract class SimplePromise implements Promise {
    @Override
    @Deprecated
    public void reject(String code) {}

    @Override
    public void reject(String code, WritableMap userInfo) {}

    /**
     * This covers the (code, message) form that GeoFireModule's queries use, so a SimplePromise
     * passed there turns a query error into no callback at all.
     */
    @Override
    public void reject(String code, String message) {}

    @Override
    public void reject(String code, String message, WritableMap userInfo) {}

    @Override
    public void reject(String code, String message, Throwable e) {}

    @Override
    public void reject(String code, String message, Throwable e, WritableMap userInfo) {}

    @Override
    public void reject(String code, Throwable e) {}

    @Override
    public void reject(String code, Throwable e, WritableMap userInfo) {}

    @Override
    public void reject(Throwable e) {}

    @Override
    public void reject(Throwable e, WritableMap userInfo) {}
}
