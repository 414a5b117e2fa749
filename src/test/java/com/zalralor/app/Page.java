package com.zalralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the vault page's part: posts Capacitor's plugin-call message to the bridge's androidBridge
 * interface and waits on the main looper for the answer the bridge evaluates in the page.
 */
final class Page {
    private static int callbacks = 0;

    private Page() {}

    /** Returns the answer given to window.Capacitor.fromNative: success, data or error. */
    static JSObject call(BridgeActivity activity, String method, String options) throws Exception {
        String id = "call" + ++callbacks;
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        MessageHandler bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id
            + "\",\"pluginId\":\"ZalralorNative\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }
}
