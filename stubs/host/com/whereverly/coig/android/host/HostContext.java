/*
 * Stand-in for React Native's host: the JavaScript engine and its C++ bridge run only on a device.
 * This ReactApplicationContext plays the bridge under Robolectric: it registers the modules that
 * the app's own ReactPackage creates, finds a module by its @ReactModule name as the bridge does,
 * and keeps (and can print) every event that JavaScript would receive.
 */
package com.whereverly.coig.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

public class HostContext extends ReactApplicationContext {
    /** Each event as {name, data}, in the order JavaScript would receive them. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public boolean printEvents;
    /** The registered modules by the names JavaScript calls them by. */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();

    private HostContext(Context base) {
        super(base);
    }

    /** Loads the native modules of the application's own packages, as React Native does at start. */
    public static HostContext start(Application application) throws ReflectiveOperationException {
        HostContext context = new HostContext(application);
        ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
            // React Native's own packages need the engine; only the app's are loaded here.
            if (!reactPackage.getClass().getName().startsWith("com.facebook.")) {
                for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(context)) {
                    context.modules.put(module.getName(), module);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return context;
    }

    /** What Android does for bindService: creates the service and hands its binder to the caller. */
    public static <T extends Service> T createBoundService(Application application, Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, serviceClass), service.onBind(null));
        return service;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        ReactModule annotation = nativeModuleInterface.getAnnotation(ReactModule.class);
        if (annotation == null) {
            throw new IllegalArgumentException("Could not find @ReactModule annotation in " + nativeModuleInterface.getName());
        }
        return nativeModuleInterface.cast(modules.get(annotation.name()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // ReactContext has an RCTDeviceEventEmitter of its own: the modules use this one.
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            // Any other JS module throws here, whereas React Native returns a proxy for it.
            throw new IllegalArgumentException(jsInterface.getName());
        }
        // Events are only stored here, never delivered to JavaScript as they are by the real
        // emitter.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
            events.add(new Object[] {name, data});
            if (printEvents) {
                System.out.println(name + " " + data);
            }
        };
        return (T) emitter;
    }

    /** The data of each event of that name, in order. */
    public List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                data.add(event[1]);
            }
        }
        return data;
    }
}
