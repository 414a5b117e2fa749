/*
 * The app's launcher screen and the inline chip's tap target: the vault's Capacitor web page, with
 * the native plugin registered for it.
 */
package com.zalralor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate, which creates the Capacitor bridge.
        registerPlugin(ZalralorNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
