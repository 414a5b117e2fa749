/*
 * The Capacitor plugin through which the vault's web page reaches the native side: it writes or
 * clears the fill index, reads an AutofillActivity's request and answers it, and reads and closes
 * a SaveActivity's sheet. The answers run on the UI thread, as a back press does, so the screens'
 * answered and done flags are only touched there.
 */
package com.zalralor.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "ZalralorNative")
public class ZalralorNativePlugin extends Plugin {

    @PluginMethod
    public void setFillIndex(PluginCall call) {
        JSArray entries = call.getArray("entries");
        try {
            // A missing list reaches sanitize as null and is refused there.
            FillIndex.write(getContext(), entries == null ? null : entries.toString());
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage(), e);
        }
    }

    @PluginMethod
    public void clearFillIndex(PluginCall call) {
        FillIndex.clear(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getAutofillRequest(PluginCall call) {
        AutofillActivity activity = autofill(call);
        if (activity == null) return;
        JSObject request = new JSObject();
        // wrap turns a missing value into JSON null.
        request.put("kind", activity.requestingKind);
        request.put("itemId", JSONObject.wrap(activity.requestingItem));
        request.put("packageName", JSONObject.wrap(activity.requestingPackage));
        request.put("domain", JSONObject.wrap(activity.requestingDomain));
        call.resolve(request);
    }

    @PluginMethod
    public void completeAutofill(PluginCall call) {
        AutofillActivity activity = autofill(call);
        if (activity == null) return;
        onUiThread(call, () -> activity.complete(call.getString("username"), call.getString("password")));
    }

    @PluginMethod
    public void completeCardAutofill(PluginCall call) {
        AutofillActivity activity = autofill(call);
        if (activity == null) return;
        onUiThread(call, () -> activity.completeCard(
            call.getString("cardNumber"), call.getString("cardHolder"), call.getString("expiry"),
            call.getString("expiryMonth"), call.getString("expiryYear"), call.getString("cvv")
        ));
    }

    @PluginMethod
    public void cancelAutofill(PluginCall call) {
        AutofillActivity activity = autofill(call);
        if (activity == null) return;
        onUiThread(call, activity::cancel);
    }

    @PluginMethod
    public void getSaveRequest(PluginCall call) {
        SaveActivity activity = save(call);
        if (activity == null) return;
        JSObject request = new JSObject();
        request.put("kind", activity.extra(SaveActivity.EXTRA_KIND));
        request.put("packageName", activity.extra(SaveActivity.EXTRA_PACKAGE));
        request.put("domain", activity.extra(SaveActivity.EXTRA_DOMAIN));
        request.put("username", activity.extra(SaveActivity.EXTRA_USERNAME));
        request.put("password", activity.extra(SaveActivity.EXTRA_PASSWORD));
        request.put("cardHolder", activity.extra(SaveActivity.EXTRA_CARD_HOLDER));
        request.put("cardNumber", activity.extra(SaveActivity.EXTRA_CARD_NUMBER));
        request.put("cardCvv", activity.extra(SaveActivity.EXTRA_CARD_CVV));
        request.put("cardExpiry", activity.extra(SaveActivity.EXTRA_CARD_EXPIRY));
        call.resolve(request);
    }

    @PluginMethod
    public void closeSave(PluginCall call) {
        SaveActivity activity = save(call);
        if (activity == null) return;
        onUiThread(call, activity::close);
    }

    /** The plugin's screen when it is an AutofillActivity; otherwise the call is rejected. */
    private AutofillActivity autofill(PluginCall call) {
        if (getActivity() instanceof AutofillActivity) return (AutofillActivity) getActivity();
        call.reject("not an autofill request");
        return null;
    }

    /** The plugin's screen when it is a SaveActivity; otherwise the call is rejected. */
    private SaveActivity save(PluginCall call) {
        if (getActivity() instanceof SaveActivity) return (SaveActivity) getActivity();
        call.reject("not a save request");
        return null;
    }

    private void onUiThread(PluginCall call, Runnable answer) {
        getActivity().runOnUiThread(() -> {
            answer.run();
            call.resolve();
        });
    }
}
