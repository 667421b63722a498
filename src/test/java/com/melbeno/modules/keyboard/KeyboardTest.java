/*
 * Checks that the keyboard module switches the resumed activity's soft input mode between resize
 * and nothing, and back again.
 */
package com.melbeno.modules.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import com.melbeno.AppTest;
import com.melbeno.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KeyboardTest extends AppTest {

    @Test
    public void turnsKeyboardAvoidingOffAndBackOnInTheCurrentActivity() {
        KeyboardModule keyboard = host.getNativeModule(KeyboardModule.class);
        // Called before any activity is resumed, so disabling must not fail without a current
        // activity.
        keyboard.disableKeyboardAvoiding();

        Activity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Resuming the host makes this activity the one the module changes.
        host.onHostResume(activity);
        // Enabling leaves resize in place. Disabling switches the mode to nothing, and enabling
        // again restores resize.
        keyboard.enableKeyboardAvoiding();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.getWindow().getAttributes().softInputMode);
        keyboard.disableKeyboardAvoiding();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, activity.getWindow().getAttributes().softInputMode);
        keyboard.enableKeyboardAvoiding();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.getWindow().getAttributes().softInputMode);
    }
}
