/*
 * Stand-in for the device's installed WebView package, which Robolectric lacks and Capacitor's
 * bridge reads for its version; compiled with the tests only. Tests call install() before a screen
 * starts.
 */
package com.zalralor.stubs;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

public final class WebViewPackage {
    private WebViewPackage() {}

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(info);
    }
}
