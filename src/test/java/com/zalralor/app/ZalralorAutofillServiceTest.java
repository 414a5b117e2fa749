/*
 * Drives ZalralorAutofillService's fill and save requests directly: each test lays real views out
 * on a plain Activity, captures them as an AssistStructure under a chosen package name, and
 * collects the answer through local binder callbacks. Fill rows are read by unwrapping each
 * dataset's authentication PendingIntent into the intent that would open AutofillActivity, and
 * save answers by unwrapping the returned IntentSender. The FillIndex entries written first decide
 * which saved items a fill offers.
 */
package com.zalralor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.slice.SliceItem;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.inline.InlinePresentationSpec;

import androidx.autofill.inline.UiVersions;
import androidx.autofill.inline.v1.InlineSuggestionUi;

import com.zalralor.stubs.AndroidKeyStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ZalralorAutofillServiceTest {
    /**
     * Two lowercase UUID-shaped ids; the first test also makes a third from EXACT by turning each
     * 1 into 9.
     */
    private static final String EXACT = "11111111-2222-3333-4444-555555555555";
    private static final String BY_DOMAIN = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";

    private ZalralorAutofillService service;
    /**
     * Host activity for the test views; form replaces its content on each call, so a structure
     * only holds that call's views.
     */
    private Activity screen;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        AndroidKeyStoreProvider.install();
        service = Robolectric.buildService(ZalralorAutofillService.class).create().get();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void offersSavedLoginsExactHostFirstLockedBehindTheFillScreen() throws Exception {
        // Three entries: ann under the domain example.com, bob under the exact host
        // login.example.com, and a third for other.org and com.other.app, which this page must not
        // match.
        FillIndex.write(context, "[{\"id\":\"" + BY_DOMAIN + "\",\"username\":\"ann\",\"domain\":\"example.com\"},"
            + "{\"id\":\"" + EXACT + "\",\"username\":\"bob\",\"host\":\"login.example.com\"},"
            + "{\"id\":\"" + EXACT.replace('1', '9') + "\",\"domain\":\"other.org\",\"app\":\"com.other.app\"}]");
        EditText user = field(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "bob");
        EditText password = field(InputType.TYPE_TEXT_VARIATION_PASSWORD, "secret");
        FillResponse response = fill(form("com.android.chrome", page("https://login.example.com"), user, password), null);

        List<Dataset> datasets = response.getDatasets();
        // Exact host ranks ahead of domain match even though ann was written first.
        assertEquals(2, datasets.size());
        // Each row opens AutofillActivity through its authentication intent, which carries the
        // item id, the kind, the page host and both detected field ids.
        Intent first = authIntent(datasets.get(0));
        assertEquals(EXACT, first.getStringExtra(AutofillActivity.EXTRA_ITEM_ID));
        assertEquals(BY_DOMAIN, authIntent(datasets.get(1)).getStringExtra(AutofillActivity.EXTRA_ITEM_ID));
        assertEquals(new ComponentName(context, AutofillActivity.class), first.getComponent());
        assertEquals("login", first.getStringExtra(AutofillActivity.EXTRA_KIND));
        assertEquals("login.example.com", first.getStringExtra(AutofillActivity.EXTRA_DOMAIN));
        assertEquals(user.getAutofillId(), first.getParcelableExtra(AutofillActivity.EXTRA_USERNAME_ID));
        assertEquals(password.getAutofillId(), first.getParcelableExtra(AutofillActivity.EXTRA_PASSWORD_ID));
        assertEquals(List.of(user.getAutofillId(), password.getAutofillId()), datasets.get(0).getFieldIds());

        SaveInfo save = response.getSaveInfo();
        // A login save prompt: the password id is required and the username id only optional.
        assertEquals(SaveInfo.SAVE_DATA_TYPE_PASSWORD | SaveInfo.SAVE_DATA_TYPE_USERNAME, save.getType());
        assertArrayEquals(new AutofillId[]{password.getAutofillId()}, save.getRequiredIds());
        assertArrayEquals(new AutofillId[]{user.getAutofillId()}, save.getOptionalIds());
    }

    @Test
    public void matchesAnAppByPackageAndOffersOneGenericRowWithNoneSaved() throws Exception {
        // The app key holds a comma-separated package list; the form's com.other.app is its first
        // name.
        FillIndex.write(context, "[{\"id\":\"" + EXACT + "\",\"username\":\"bob\",\"app\":\"com.other.app,com.other\"}]");
        List<Dataset> app = fill(form("com.other.app", field(InputType.TYPE_TEXT_VARIATION_PASSWORD, "")), null).getDatasets();
        assertEquals(1, app.size());
        assertEquals(EXACT, authIntent(app.get(0)).getStringExtra(AutofillActivity.EXTRA_ITEM_ID));

        // A plain text box before an unmarked password is taken as the username.
        EditText before = field(InputType.TYPE_CLASS_TEXT, "");
        List<Dataset> none = fill(form("com.third.app", before, field(InputType.TYPE_TEXT_VARIATION_PASSWORD, "")), null).getDatasets();
        assertEquals(1, none.size());
        Intent generic = authIntent(none.get(0));
        // Without an item id the row still carries the detected field ids, here the text box taken
        // as username.
        assertFalse(generic.hasExtra(AutofillActivity.EXTRA_ITEM_ID));
        assertEquals(before.getAutofillId(), generic.getParcelableExtra(AutofillActivity.EXTRA_USERNAME_ID));
    }

    @Test
    public void offersOneCardRowWithAnInlineChipWhenTheKeyboardAsks() throws Exception {
        // Card fields are found by autofill hint alone, here the platform's creditCardNumber value
        // and the HTML token cc-csc.
        EditText number = hinted("creditCardNumber", "");
        EditText cvv = hinted("cc-csc", "");
        // A keyboard spec from 100x40 to 400x40 pixels carrying an androidx v1 inline style, as a
        // keyboard that can show chips sends it.
        InlinePresentationSpec spec = new InlinePresentationSpec.Builder(new Size(100, 40), new Size(400, 40))
            .setStyle(UiVersions.newStylesBuilder().addStyle(InlineSuggestionUi.newStyleBuilder().build()).build())
            .build();
        InlineSuggestionsRequest inline = new InlineSuggestionsRequest.Builder(List.of(spec)).setMaxSuggestionCount(3).build();
        FillResponse response = fill(form("com.shop.app", number, hinted("cc-name", ""), cvv), inline);

        assertEquals(1, response.getDatasets().size());
        Dataset card = response.getDatasets().get(0);
        // The chip's own tap opens the app.
        PendingIntent open = card.getFieldInlinePresentation(0).getSlice().getItems().stream()
            .filter(item -> SliceItem.FORMAT_ACTION.equals(item.getFormat())).findFirst().get().getAction();
        // The action's saved intent names MainActivity, unlike the row's authentication intent
        // checked next, which opens AutofillActivity.
        assertEquals(new ComponentName(context, MainActivity.class), shadowOf(open).getSavedIntent().getComponent());
        Intent auth = authIntent(card);
        assertEquals("card", auth.getStringExtra(AutofillActivity.EXTRA_KIND));
        assertEquals(number.getAutofillId(), auth.getParcelableExtra(AutofillActivity.EXTRA_CARD_NUMBER_ID));
        assertEquals(cvv.getAutofillId(), auth.getParcelableExtra(AutofillActivity.EXTRA_CARD_CVV_ID));
        assertEquals(SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD, response.getSaveInfo().getType());
        // Only the card number is required for the card save prompt.
        assertArrayEquals(new AutofillId[]{number.getAutofillId()}, response.getSaveInfo().getRequiredIds());
    }

    @Test
    public void offersNothingToItselfToPlainHttpOrWithoutFields() throws Exception {
        // Three forms get a null response: one in this app's own package, an http page in Chrome,
        // and one with no password or card field.
        assertNull(fill(form(context.getPackageName(), field(InputType.TYPE_TEXT_VARIATION_PASSWORD, "")), null));
        assertNull(fill(form("com.android.chrome", page("http://example.com"),
            field(InputType.TYPE_TEXT_VARIATION_PASSWORD, "")), null));
        assertNull(fill(form("com.other.app", field(InputType.TYPE_CLASS_TEXT, "")), null));
    }

    @Test
    public void savesWhatWasTypedAsALoginOrACard() throws Exception {
        // A login typed on an https page, username found by hint and a password padded with spaces
        // that must be passed on as typed.
        Intent login = save(form("com.android.chrome", page("https://example.com"),
            hinted("username", "ann"), field(InputType.TYPE_TEXT_VARIATION_PASSWORD, " secret ")));
        assertEquals(new ComponentName(context, SaveActivity.class), login.getComponent());
        assertEquals("login", login.getStringExtra(SaveActivity.EXTRA_KIND));
        assertEquals("com.android.chrome", login.getStringExtra(SaveActivity.EXTRA_PACKAGE));
        assertEquals("example.com", login.getStringExtra(SaveActivity.EXTRA_DOMAIN));
        assertEquals("ann", login.getStringExtra(SaveActivity.EXTRA_USERNAME));
        assertEquals(" secret ", login.getStringExtra(SaveActivity.EXTRA_PASSWORD));

        // Number typed with spaces and a dash, month and four-digit year in separate hinted
        // fields.
        Intent card = save(form("com.shop.app", hinted("cc-number", "4111 1111-1111 1111"),
            hinted("cc-exp-month", "3"), hinted("cc-exp-year", "2027")));
        assertEquals("card", card.getStringExtra(SaveActivity.EXTRA_KIND));
        assertEquals("4111111111111111", card.getStringExtra(SaveActivity.EXTRA_CARD_NUMBER));
        // Month 3 is padded to 03 and year 2027 cut to 27, giving 03/27.
        assertEquals("03/27", card.getStringExtra(SaveActivity.EXTRA_CARD_EXPIRY));

        // An empty number leaves nothing to save, so the callback receives a null sender and no
        // sheet opens.
        assertNull(save(form("com.shop.app", hinted("cc-number", ""))));
    }

    @Test
    public void aFillIndexChangedOnDiskReadsBackEmptyAndIsDeleted() throws Exception {
        FillIndex.write(context, "[{\"id\":\"" + EXACT + "\",\"domain\":\"example.com\"}]");
        assertEquals(1, FillIndex.read(context).size());
        File file = new File(context.getNoBackupFilesDir(), "fill-index.bin");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flips the lowest bit of the file's last byte, leaving its length unchanged.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        // The changed file reads as an empty index rather than throwing, and is deleted.
        assertTrue(FillIndex.read(context).isEmpty());
        assertFalse(file.exists());
    }

    /**
     * An EditText of text class with the given variation; 0 gives a plain text box.
     */
    private EditText field(int variation, String text) {
        EditText view = new EditText(screen);
        view.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        view.setText(text);
        return view;
    }

    /**
     * A plain text box whose only clue is its autofill hint.
     */
    private EditText hinted(String hint, String text) {
        EditText view = field(0, text);
        view.setAutofillHints(hint);
        return view;
    }

    /** A view that reports the page's address, as a browser's web view does. */
    private View page(String url) {
        View page = new View(screen) {
            @Override
            public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags);
                structure.setWebDomain(url);
            }
        };
        // Marked important so this node, with the web domain set on it, is kept in the structure.
        page.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        return page;
    }

    /**
     * Replaces the screen's content with the views in one layout and captures it; the component is
     * rewritten so the structure names packageName as the requesting app.
     */
    private AssistStructure form(String packageName, View... views) {
        LinearLayout layout = new LinearLayout(screen);
        for (View view : views) layout.addView(view);
        screen.setContentView(layout);
        // true asks for the autofill form of the structure, as the service receives it.
        AssistStructure structure = new AssistStructure(screen, true, 0);
        structure.setActivityComponent(new ComponentName(packageName, packageName + ".Login"));
        return structure;
    }

    private ArrayList<FillContext> contexts(AssistStructure structure) {
        // One fill context with request id 1; its focused id AutofillId(1) is not one of the
        // form's fields.
        return new ArrayList<>(List.of(new FillContext(1, structure, new AutofillId(1))));
    }

    private FillResponse fill(AssistStructure structure, InlineSuggestionsRequest inline) {
        // One-element arrays let the callback store its result; answered tells a null response
        // apart from no answer.
        FillResponse[] answer = {null};
        boolean[] answered = {false};
        IFillCallback callback = new IFillCallback() {
            @Override public void onCancellable(ICancellationSignal signal) {}
            @Override public void onSuccess(FillResponse response) { answer[0] = response; answered[0] = true; }
            @Override public void onFailure(int requestId, CharSequence message) { throw new AssertionError(message); }
            @Override public IBinder asBinder() { return null; }
        };
        // Request id 1, no hints, no client state, flags 0, and the inline request or null when no
        // keyboard asks.
        service.onFillRequest(new FillRequest(1, contexts(structure), List.of(), null, 0, inline, null), null,
            new FillCallback(callback, 1));
        // The service has to answer before onFillRequest returns; a later answer from another
        // thread fails here.
        assertTrue(answered[0]);
        return answer[0];
    }

    /** The save sheet's intent, or null when none is offered. */
    private Intent save(AssistStructure structure) {
        IntentSender[] answer = {null};
        boolean[] answered = {false};
        ISaveCallback callback = new ISaveCallback() {
            @Override public void onSuccess(IntentSender sender) { answer[0] = sender; answered[0] = true; }
            @Override public void onFailure(CharSequence message) { throw new AssertionError(message); }
            @Override public IBinder asBinder() { return null; }
        };
        // SaveCallback has no public constructor, so reflection wraps the local binder callback in
        // one.
        service.onSaveRequest(new SaveRequest(contexts(structure), null, null),
            ReflectionHelpers.callConstructor(SaveCallback.class, ClassParameter.from(ISaveCallback.class, callback)));
        assertTrue(answered[0]);
        // A null sender means no sheet; otherwise the fake sender's PendingIntent holds the
        // SaveActivity launch intent.
        return answer[0] == null ? null : shadowOf(((RoboIntentSender) answer[0]).getPendingIntent()).getSavedIntent();
    }

    private static Intent authIntent(Dataset dataset) {
        return shadowOf(((RoboIntentSender) dataset.getAuthentication()).getPendingIntent()).getSavedIntent();
    }
}
