/*
 * Runs the plugin inside real AutofillActivity, SaveActivity and MainActivity screens and talks to
 * it through Page, as the vault page would. Fill tests build a screen from extras like a row's
 * authentication intent, read the request back, answer it, then check the finish result code and
 * the Dataset returned under EXTRA_AUTHENTICATION_RESULT. The save test reads and closes a sheet,
 * the last test writes, refuses and clears the fill index, and fill or save calls made on
 * MainActivity are expected to fail.
 */
package com.zalralor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

import com.getcapacitor.JSObject;
import com.zalralor.stubs.AndroidKeyStoreProvider;
import com.zalralor.stubs.WebViewPackage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ZalralorNativePluginTest {
    /**
     * A lowercase UUID-shaped id; its uppercase form checks that a fill request drops it and that
     * the index lowers it.
     */
    private static final String ID = "0123abcd-0000-4000-8000-00000000beef";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed field ids with no views behind them; the returned datasets are checked against them.
     */
    private final AutofillId first = new AutofillId(11);
    private final AutofillId second = new AutofillId(12);

    @Before
    public void device() {
        AndroidKeyStoreProvider.install();
        WebViewPackage.install();
    }

    @Test
    public void fillsTheChosenLogin() throws Exception {
        // Extras as a login row's authentication intent would carry them.
        AutofillActivity screen = Robolectric.buildActivity(AutofillActivity.class, new Intent(context, AutofillActivity.class)
            .putExtra(AutofillActivity.EXTRA_KIND, "login").putExtra(AutofillActivity.EXTRA_ITEM_ID, ID)
            .putExtra(AutofillActivity.EXTRA_PACKAGE, "com.android.chrome").putExtra(AutofillActivity.EXTRA_DOMAIN, "example.com")
            .putExtra(AutofillActivity.EXTRA_USERNAME_ID, first).putExtra(AutofillActivity.EXTRA_PASSWORD_ID, second)).setup().get();

        // Page.call returns the whole answer, so the request sits under data.
        JSObject request = Page.call(screen, "getAutofillRequest", "{}").getJSObject("data");
        assertEquals("login", request.getString("kind"));
        assertEquals(ID, request.getString("itemId"));
        assertEquals("com.android.chrome", request.getString("packageName"));
        assertEquals("example.com", request.getString("domain"));

        // The chosen values go on the two ids in username then password order.
        Page.call(screen, "completeAutofill", "{\"username\":\"ann\",\"password\":\"secret\"}");
        // answer requires a finishing screen with RESULT_OK before the dataset is read from its
        // result intent.
        Dataset dataset = answer(screen, Activity.RESULT_OK).getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(List.of(first, second), dataset.getFieldIds());
        assertEquals(List.of(AutofillValue.forText("ann"), AutofillValue.forText("secret")), dataset.getFieldValues());
    }

    @Test
    public void fillsACardOnTheFieldsThatWereFound() throws Exception {
        // Only number and CVV ids are given, so only those fields can receive values.
        AutofillActivity screen = Robolectric.buildActivity(AutofillActivity.class, new Intent(context, AutofillActivity.class)
            .putExtra(AutofillActivity.EXTRA_KIND, "card").putExtra(AutofillActivity.EXTRA_ITEM_ID, ID.toUpperCase())
            .putExtra(AutofillActivity.EXTRA_CARD_NUMBER_ID, first).putExtra(AutofillActivity.EXTRA_CARD_CVV_ID, second)).setup().get();

        JSObject request = Page.call(screen, "getAutofillRequest", "{}").getJSObject("data");
        assertEquals("card", request.getString("kind"));
        // An item id that is not lowercase is dropped, and absent values come back as null.
        assertEquals(JSONObject.NULL, request.get("itemId"));
        assertEquals(JSONObject.NULL, request.get("domain"));

        Page.call(screen, "completeCardAutofill", "{\"cardNumber\":\"4111111111111111\",\"cardHolder\":\"Ann\","
            + "\"expiry\":\"03/27\",\"expiryMonth\":\"03\",\"expiryYear\":\"2027\",\"cvv\":\"123\"}");
        Dataset dataset = answer(screen, Activity.RESULT_OK).getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals(List.of(first, second), dataset.getFieldIds());
        // Of the six values sent, only number and CVV land, in the order their ids were given.
        assertEquals(List.of(AutofillValue.forText("4111111111111111"), AutofillValue.forText("123")), dataset.getFieldValues());
    }

    @Test
    public void cancelsOnceFromThePageOrTheBackKey() throws Exception {
        AutofillActivity screen = Robolectric.buildActivity(AutofillActivity.class, new Intent(context, AutofillActivity.class)
            .putExtra(AutofillActivity.EXTRA_USERNAME_ID, first)).setup().get();
        // Cancel finishes the screen first; the complete that follows must not change its
        // cancelled result.
        Page.call(screen, "cancelAutofill", "{}");
        Page.call(screen, "completeAutofill", "{\"username\":\"ann\"}");
        answer(screen, Activity.RESULT_CANCELED);

        // Built with no extras at all; the back key alone must cancel.
        AutofillActivity back = Robolectric.buildActivity(AutofillActivity.class).setup().get();
        back.getOnBackPressedDispatcher().onBackPressed();
        answer(back, Activity.RESULT_CANCELED);

        // Nothing to put on a detected field is a cancel too.
        AutofillActivity empty = Robolectric.buildActivity(AutofillActivity.class, new Intent(context, AutofillActivity.class)
            .putExtra(AutofillActivity.EXTRA_USERNAME_ID, first)).setup().get();
        // Only a password is sent while the only detected field is the username.
        Page.call(empty, "completeAutofill", "{\"password\":\"secret\"}");
        answer(empty, Activity.RESULT_CANCELED);
    }

    @Test
    public void saveSheetReadsWhatWasTypedThenCloses() throws Exception {
        SaveActivity sheet = Robolectric.buildActivity(SaveActivity.class, new Intent(context, SaveActivity.class)
            .putExtra(SaveActivity.EXTRA_KIND, "login").putExtra(SaveActivity.EXTRA_PACKAGE, "com.android.chrome")
            .putExtra(SaveActivity.EXTRA_USERNAME, "ann").putExtra(SaveActivity.EXTRA_PASSWORD, "secret")).setup().get();
        JSObject request = Page.call(sheet, "getSaveRequest", "{}").getJSObject("data");
        assertEquals("login", request.getString("kind"));
        assertEquals("com.android.chrome", request.getString("packageName"));
        assertEquals("ann", request.getString("username"));
        assertEquals("secret", request.getString("password"));
        // Missing save extras come back as empty strings, not null as in the fill request.
        assertEquals("", request.getString("cardNumber"));

        assertTrue(Page.call(sheet, "closeSave", "{}").getBool("success"));
        // Closing finishes the sheet and drops the password extra from its intent.
        assertTrue(sheet.isFinishing());
        assertFalse(sheet.getIntent().hasExtra(SaveActivity.EXTRA_PASSWORD));

        // The fill and save calls belong to their own screens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On MainActivity these calls are rejected, which Page reports as success false.
        assertFalse(Page.call(main, "getSaveRequest", "{}").getBool("success"));
        assertFalse(Page.call(main, "completeAutofill", "{}").getBool("success"));
    }

    @Test
    public void pageWritesAndClearsTheFillIndex() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uppercase id and host are stored lowercase, and the unexpected extra key does not refuse
        // the entry.
        assertTrue(Page.call(main, "setFillIndex", "{\"entries\":[{\"id\":\"" + ID.toUpperCase()
            + "\",\"name\":\"Mail\",\"username\":\"ann\",\"host\":\"Mail.Example.com\",\"extra\":1}]}").getBool("success"));
        List<FillIndex.Entry> entries = FillIndex.read(context);
        assertEquals(1, entries.size());
        assertEquals(ID, entries.get(0).id);
        assertEquals("mail.example.com", entries.get(0).host);
        assertEquals("ann", entries.get(0).username);

        // An id like 1 refuses the write with the message bad id, and the earlier index stays as
        // it was.
        JSObject refused = Page.call(main, "setFillIndex", "{\"entries\":[{\"id\":\"1\"}]}");
        assertFalse(refused.getBool("success"));
        assertEquals("bad id", refused.getJSObject("error").getString("message"));
        assertEquals(1, FillIndex.read(context).size());

        assertTrue(Page.call(main, "clearFillIndex", "{}").getBool("success"));
        assertTrue(FillIndex.read(context).isEmpty());
    }

    /** The screen's answer to the fill: it is finished with this result code. */
    private static Intent answer(Activity screen, int code) {
        ShadowActivity shadow = shadowOf(screen);
        // finish() has been called; the controller does not go on to destroy the screen.
        assertTrue(screen.isFinishing());
        assertEquals(code, shadow.getResultCode());
        return shadow.getResultIntent();
    }
}
