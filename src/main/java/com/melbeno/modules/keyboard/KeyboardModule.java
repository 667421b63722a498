/*
 * Lets JavaScript stop the current activity's window from resizing or panning for the soft
 * keyboard, and later restore the mode it had before. disableKeyboardAvoiding saves the current
 * softInputMode before setting SOFT_INPUT_ADJUST_NOTHING, and enableKeyboardAvoiding writes the
 * saved mode back. Both change the window on the UI thread through runOnUiThread.
 */
package com.melbeno.modules.keyboard;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess"})
@ReactModule(name = KeyboardModule.MODULE_NAME)
public class KeyboardModule extends ReactContextBaseJavaModule {
    final public static String MODULE_NAME = "KeyboardManager";
    // Null until the first disable call. Each disable overwrites it, so after two disables in a
    // row it holds ADJUST_NOTHING, and enable then restores that.
    private Integer initialSoftInputMode;

    public KeyboardModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void disableKeyboardAvoiding() {
        // With no current activity the call returns without doing anything, and no mode is saved.
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    // Saved on the UI thread just before the change, so it is the mode in force at
                    // that moment.
                    KeyboardModule.this.initialSoftInputMode = activity.getWindow().getAttributes().softInputMode;
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            }
        });
    }

    @ReactMethod
    public void enableKeyboardAvoiding() {
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before any disableKeyboardAvoiding there is no saved mode, and the current one
                // is left as it is.
                if (activity != null && KeyboardModule.this.initialSoftInputMode != null) {
                    activity.getWindow().setSoftInputMode(KeyboardModule.this.initialSoftInputMode);
                }
            }
        });
    }
}
