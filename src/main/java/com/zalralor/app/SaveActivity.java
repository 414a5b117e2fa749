/*
 * Hosts a Capacitor web view that reads save-request values from its launching intent through
 * extra(), with the native plugin registered for the page. Back presses and other callers all go
 * through close(), which ends the screen once and drops the intent.
 */
package com.zalralor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class SaveActivity extends BridgeActivity {
    static final String EXTRA_PACKAGE = "com.zalralor.app.save.PACKAGE";
    static final String EXTRA_DOMAIN = "com.zalralor.app.save.DOMAIN";
    static final String EXTRA_USERNAME = "com.zalralor.app.save.USERNAME";
    static final String EXTRA_PASSWORD = "com.zalralor.app.save.PASSWORD";
    static final String EXTRA_KIND = "com.zalralor.app.save.KIND";
    static final String EXTRA_CARD_HOLDER = "com.zalralor.app.save.CARD_HOLDER";
    static final String EXTRA_CARD_NUMBER = "com.zalralor.app.save.CARD_NUMBER";
    static final String EXTRA_CARD_CVV = "com.zalralor.app.save.CARD_CVV";
    static final String EXTRA_CARD_EXPIRY = "com.zalralor.app.save.CARD_EXPIRY";

    private boolean done = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge, or the page cannot
        // reach them.
        registerPlugin(ZalralorNativePlugin.class);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and the recents thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    String extra(String name) {
        String value = getIntent().getStringExtra(name);
        // Missing extras come back as an empty string, so callers never see null.
        return value == null ? "" : value;
    }

    void close() {
        // Repeat calls, such as a back press after closing, do nothing.
        if (done) return;
        done = true;
        // Later getIntent lookups see no extras, and finishAndRemoveTask also drops the task from
        // recents.
        setIntent(new Intent());
        finishAndRemoveTask();
    }
}
