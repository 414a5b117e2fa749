/*
 * Runs the Capacitor web bridge as a screen-protected autofill authentication step. onCreate reads
 * the launching intent: the requested kind (login or card), a validated item id, the requesting
 * package and domain, and the AutofillId of each target field. Exactly one of complete,
 * completeCard or cancel then answers through newDataset, put and reply. The shared answered flag
 * turns every later call into a no-op, so the system receives a single result.
 */
package com.zalralor.app;

import android.content.Intent;
import android.os.Bundle;
import android.service.autofill.Dataset;
import android.view.WindowManager;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class AutofillActivity extends BridgeActivity {
    static final String EXTRA_ITEM_ID = "com.zalralor.app.autofill.ITEM_ID";
    static final String EXTRA_USERNAME_ID = "com.zalralor.app.autofill.USERNAME_ID";
    static final String EXTRA_PASSWORD_ID = "com.zalralor.app.autofill.PASSWORD_ID";
    static final String EXTRA_PACKAGE = "com.zalralor.app.autofill.PACKAGE";
    static final String EXTRA_DOMAIN = "com.zalralor.app.autofill.DOMAIN";
    static final String EXTRA_KIND = "com.zalralor.app.autofill.KIND";
    static final String EXTRA_CARD_NUMBER_ID = "com.zalralor.app.autofill.CARD_NUMBER_ID";
    static final String EXTRA_CARD_HOLDER_ID = "com.zalralor.app.autofill.CARD_HOLDER_ID";
    static final String EXTRA_CARD_EXPIRY_ID = "com.zalralor.app.autofill.CARD_EXPIRY_ID";
    static final String EXTRA_CARD_MONTH_ID = "com.zalralor.app.autofill.CARD_MONTH_ID";
    static final String EXTRA_CARD_YEAR_ID = "com.zalralor.app.autofill.CARD_YEAR_ID";
    static final String EXTRA_CARD_CVV_ID = "com.zalralor.app.autofill.CARD_CVV_ID";
    static final String KIND_LOGIN = "login";
    static final String KIND_CARD = "card";
    /**
     * Filled once in onCreate from the intent; requestingPackage and requestingDomain stay null
     * when those extras are absent.
     */
    String requestingItem;
    String requestingPackage;
    String requestingDomain;
    String requestingKind = KIND_LOGIN;

    private AutofillId usernameId, passwordId;
    private AutofillId cardNumberId, cardHolderId, cardExpiryId, cardMonthId, cardYearId, cardCvvId;
    /**
     * Set by the first of complete, completeCard or cancel so that setResult and finish run only
     * once.
     */
    private boolean answered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate, which creates the Capacitor bridge.
        registerPlugin(ZalralorNativePlugin.class);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots, screen recording and the recent-apps
        // preview.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
        Intent intent = getIntent();
        String requestedKind = intent.getStringExtra(EXTRA_KIND);
        // Anything other than exactly "card", including a missing extra, falls back to the login
        // kind.
        requestingKind = KIND_CARD.equals(requestedKind) ? KIND_CARD : KIND_LOGIN;
        requestingPackage = intent.getStringExtra(EXTRA_PACKAGE);
        requestingDomain = intent.getStringExtra(EXTRA_DOMAIN);
        String requested = intent.getStringExtra(EXTRA_ITEM_ID);
        // Only a 36-character string of lowercase hex digits and hyphens is kept; an uppercase id,
        // or one of another length, becomes null.
        requestingItem = requested != null && requested.matches("^[0-9a-f-]{36}$")
            ? requested
            : null;
        usernameId = idExtra(intent, EXTRA_USERNAME_ID);
        passwordId = idExtra(intent, EXTRA_PASSWORD_ID);
        cardNumberId = idExtra(intent, EXTRA_CARD_NUMBER_ID);
        cardHolderId = idExtra(intent, EXTRA_CARD_HOLDER_ID);
        cardExpiryId = idExtra(intent, EXTRA_CARD_EXPIRY_ID);
        cardMonthId = idExtra(intent, EXTRA_CARD_MONTH_ID);
        cardYearId = idExtra(intent, EXTRA_CARD_YEAR_ID);
        cardCvvId = idExtra(intent, EXTRA_CARD_CVV_ID);
        // Back is routed to cancel so that leaving the screen still reports RESULT_CANCELED and
        // marks the request answered.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AutofillActivity.this.cancel();
            }
        });

    }

    @SuppressWarnings("deprecation")
    private static AutofillId idExtra(Intent intent, String name) {
        return intent.getParcelableExtra(name);
    }

    private Dataset.Builder newDataset() {
        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_item);
        presentation.setTextViewText(R.id.autofill_text, getString(R.string.autofill_entry));
        return new Dataset.Builder(presentation);
    }

    /**
     * Skips a field that was not detected (null id) or a value that is null or empty, and reports
     * whether anything was set.
     */
    private static boolean put(Dataset.Builder builder, AutofillId id, String value) {
        if (id == null || value == null || value.isEmpty()) return false;
        builder.setValue(id, AutofillValue.forText(value));
        return true;
    }

    /**
     * When nothing was set the result is RESULT_CANCELED rather than an empty dataset; otherwise
     * the built dataset goes back under EXTRA_AUTHENTICATION_RESULT for the framework to fill.
     * Either way the activity finishes.
     */
    private void reply(Dataset.Builder builder, boolean filled) {
        if (!filled) {
            setResult(RESULT_CANCELED);
        } else {
            Intent reply = new Intent();
            reply.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, builder.build());
            setResult(RESULT_OK, reply);
        }
        finish();
    }

    void complete(String username, String password) {
        if (answered) return;
        answered = true;
        Dataset.Builder builder = newDataset();
        boolean filled = put(builder, usernameId, username);
        // put comes before || so it always runs; written as filled || put, a set username would
        // short-circuit and the password would never be added.
        filled = put(builder, passwordId, password) || filled;
        reply(builder, filled);
    }

    void completeCard(
        String cardNumber, String holder, String expiry, String month, String year, String cvv
    ) {
        if (answered) return;
        answered = true;
        Dataset.Builder builder = newDataset();
        boolean filled = put(builder, cardNumberId, cardNumber);
        // Same order as in complete: every field is attempted, and filled ends true if any one of
        // the six was set, for example only the number and CVV.
        filled = put(builder, cardHolderId, holder) || filled;
        filled = put(builder, cardExpiryId, expiry) || filled;
        filled = put(builder, cardMonthId, month) || filled;
        filled = put(builder, cardYearId, year) || filled;
        filled = put(builder, cardCvvId, cvv) || filled;
        reply(builder, filled);
    }

    void cancel() {
        if (answered) return;
        answered = true;
        setResult(RESULT_CANCELED);
        finish();
    }
}
