package com.melbeno;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * The name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        // This must match the name JavaScript registers its root component under.
        return "coig";
    }
}
