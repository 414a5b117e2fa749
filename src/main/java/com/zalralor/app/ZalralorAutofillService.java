/*
 * Serves as an Android Autofill provider for the vault. On a fill request it scans the newest view
 * structure for login and payment-card inputs and builds datasets whose values are placeholders
 * locked behind an authentication intent to AutofillActivity, plus save info. On a save request it
 * scans the structure again, reads what was typed and passes it to SaveActivity. walk fills a
 * fresh Fields per call using classify and cardKind, and valueOf and find look typed values back
 * up by AutofillId, so the structure must be walked before any value is read and no field state
 * survives between calls.
 */
package com.zalralor.app;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.app.slice.Slice;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.InlinePresentation;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.RemoteViews;
import android.widget.inline.InlinePresentationSpec;

import androidx.autofill.inline.UiVersions;
import androidx.autofill.inline.v1.InlineSuggestionUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Offers the Zalralor vault as an Autofill source for apps and browsers.
 *
 * <p>This service never reads vault secrets. Each dataset only carries
 * non-secret metadata (name, username) and the item id; the values are filled
 * in by {@link AutofillActivity} behind the authentication intent. Therefore
 * {@code setAuthentication} intents never carry secrets.
 */
public class ZalralorAutofillService extends AutofillService {

    /** Cap on the number of saved logins offered per request. */
    static final int MAX_ACCOUNTS = 10;

    /**
     * Replies with null for the vault's own package, for screens with no login or card field, and
     * for non-https web pages. Otherwise login datasets come first and then at most one card
     * dataset, with index counting across both so inline chips take consecutive slots.
     */
    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancel, FillCallback callback) {
        List<FillContext> contexts = request.getFillContexts();
        // Only the last fill context, the most recent screen state, is scanned; earlier contexts
        // of the same session are ignored.
        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();

        String pkg = structure.getActivityComponent().getPackageName();
        // Never offer to autofill the vault itself.
        if (getPackageName().equals(pkg)) { callback.onSuccess(null); return; }

        // walk sets each role only once, so the first matching node in depth-first order, across
        // windows in order, wins.
        Fields f = new Fields();
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            walk(structure.getWindowNodeAt(i).getRootViewNode(), f);
        }
        // Some pages only annotate the password (or use a bare type="text"
        // field next to it) — treat the text field preceding the password
        // as the username if none was identified.
        if (f.password != null && f.username == null) {
            // textBeforePassword is the last unclassified plain text input seen before the first
            // password field, so a phone box followed by a password becomes the username; it can
            // still be null.
            f.username = f.textBeforePassword;
        }
        // hasCard is true even with only a CVV or expiry field, so such a form still gets a card
        // dataset.
        if (!f.hasLogin() && !f.hasCard()) { callback.onSuccess(null); return; }

        // Companion to onSaveRequest: never offer to fill credentials into an
        // insecure (plain http) web page — we only ever save https ones.
        if (f.webDomain != null && f.webScheme != null && !"https".equalsIgnoreCase(f.webScheme)) {
            // Reached only when both a domain and a scheme other than https were reported; native
            // apps (no domain) and pages with a null scheme pass through.
            callback.onSuccess(null); return;
        }

        InlineSuggestionsRequest inline = null;
        // Inline suggestions exist only from API 30; below that inline stays null and datasets
        // carry only the dropdown row.
        if (Build.VERSION.SDK_INT >= 30) {
            inline = request.getInlineSuggestionsRequest();
        }

        FillResponse.Builder response = new FillResponse.Builder();
        int index = 0;
        if (f.hasLogin()) {
            // Matches come back exact host first and capped at MAX_ACCOUNTS; with none, a single
            // generic login row is offered whose intent carries no item id.
            List<FillIndex.Entry> saved = savedFor(f.webDomain, pkg);
            if (saved.isEmpty()) {
                response.addDataset(entry(f, pkg, AutofillActivity.KIND_LOGIN, inline, index++, null));
            } else {
                for (FillIndex.Entry account : saved) {
                    response.addDataset(entry(f, pkg, AutofillActivity.KIND_LOGIN, inline, index++, account));
                }
            }
        }
        if (f.hasCard()) {
            // The card dataset is never tied to a saved entry, so its intent has no item id.
            response.addDataset(entry(f, pkg, AutofillActivity.KIND_CARD, inline, index++, null));
        }

        // Offer "save this to Zalralor" on submit. The save intent hands what
        // was typed to SaveActivity, which is what actually writes it.
        SaveInfo saveInfo = saveInfo(f);
        // saveInfo is null when neither a password nor a card number field was found, for example
        // a form with only a CVV; then no save prompt is offered.
        if (saveInfo != null) response.setSaveInfo(saveInfo);

        callback.onSuccess(response.build());
    }

    /** Offer to save whenever a password or a card number field is present. */
    private static SaveInfo saveInfo(Fields f) {
        // The password id, when present, is always the required id; the username is only optional,
        // so the save prompt still appears when the username is blank.
        List<AutofillId> required = new ArrayList<>();
        List<AutofillId> optional = new ArrayList<>();
        // Type bits accumulate, so a page with password, username and card number yields one
        // SaveInfo carrying all three data types.
        int type = 0;
        if (f.password != null) {
            type |= SaveInfo.SAVE_DATA_TYPE_PASSWORD;
            required.add(f.password);
            if (f.username != null) {
                type |= SaveInfo.SAVE_DATA_TYPE_USERNAME;
                optional.add(f.username);
            }
        }
        if (f.cardNumber != null) {
            type |= SaveInfo.SAVE_DATA_TYPE_CREDIT_CARD;
            // The number is required only when there is no password field.
            if (required.isEmpty()) required.add(f.cardNumber); else optional.add(f.cardNumber);
            for (AutofillId id : new AutofillId[]{f.cardHolder, f.cardExpiry, f.cardExpiryMonth,
                    f.cardExpiryYear, f.cardCvv}) {
                if (id != null) optional.add(id);
            }
        }
        // SaveInfo.Builder needs at least one required id; this happens only when neither a
        // password nor a card number field exists.
        if (required.isEmpty()) return null;
        SaveInfo.Builder b = new SaveInfo.Builder(type, required.toArray(new AutofillId[0]));
        if (!optional.isEmpty()) b.setOptionalIds(optional.toArray(new AutofillId[0]));
        // Trigger the save prompt once all tracked views become invisible.
        b.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE);
        return b.build();
    }

    /** Saved credentials that apply to this page: exact domain first, then the rest. */
    private List<FillIndex.Entry> savedFor(String domain, String pkg) {
        // One pass splits matching entries into exact-host and other groups, keeping FillIndex
        // order within each group.
        List<FillIndex.Entry> exact = new ArrayList<>();
        List<FillIndex.Entry> rest = new ArrayList<>();
        // Lowercased with Locale.ROOT so the comparison does not depend on the device locale;
        // e.host is compared as stored.
        String d = domain == null ? null : domain.toLowerCase(Locale.ROOT);
        for (FillIndex.Entry e : FillIndex.read(this)) {
            // Entries that do not match this domain or package are dropped before ordering.
            if (!e.matches(domain, pkg)) continue;
            if (d != null && d.equals(e.host)) exact.add(e); else rest.add(e);
        }
        exact.addAll(rest);
        // With 3 exact and 12 other matches the joined list has 15; it is cut to the 3 exact plus
        // the first 7 others, copied out of the subList view.
        return exact.size() > MAX_ACCOUNTS ? new ArrayList<>(exact.subList(0, MAX_ACCOUNTS)) : exact;
    }

    /**
     * The intent gets kind, optional item id, package, domain, and the AutofillId of each target
     * field found under its own key, so AutofillActivity knows where to put values.
     */
    private Dataset entry(Fields f, String pkg, String kind, InlineSuggestionsRequest inline,
                          int index, FillIndex.Entry account) {
        boolean card = AutofillActivity.KIND_CARD.equals(kind);
        // The authentication target — shown either as an Autofill dropdown row
        // or as an inline chip. Selecting it opens AutofillActivity, which
        // supplies the actual values; the intent itself carries no secrets.
        Intent auth = new Intent(this, AutofillActivity.class);
        auth.putExtra(AutofillActivity.EXTRA_KIND, kind);
        if (account != null) auth.putExtra(AutofillActivity.EXTRA_ITEM_ID, account.id);
        auth.putExtra(AutofillActivity.EXTRA_PACKAGE, pkg);
        if (f.webDomain != null) auth.putExtra(AutofillActivity.EXTRA_DOMAIN, f.webDomain);
        // targets and keys are parallel arrays: position i of one names position i of the other,
        // so both must change together.
        AutofillId[] targets = card
                ? new AutofillId[]{f.cardNumber, f.cardHolder, f.cardExpiry, f.cardExpiryMonth,
                f.cardExpiryYear, f.cardCvv}
                : new AutofillId[]{f.username, f.password};
        String[] keys = card
                ? new String[]{AutofillActivity.EXTRA_CARD_NUMBER_ID, AutofillActivity.EXTRA_CARD_HOLDER_ID,
                AutofillActivity.EXTRA_CARD_EXPIRY_ID, AutofillActivity.EXTRA_CARD_MONTH_ID,
                AutofillActivity.EXTRA_CARD_YEAR_ID, AutofillActivity.EXTRA_CARD_CVV_ID}
                : new String[]{AutofillActivity.EXTRA_USERNAME_ID, AutofillActivity.EXTRA_PASSWORD_ID};
        for (int i = 0; i < targets.length; i++) {
            // Fields that were not found get no extra at all.
            if (targets[i] != null) auth.putExtra(keys[i], targets[i]);
        }
        // PendingIntents need a distinct request code, else the auth extras
        // of every dataset in a response collapse onto the last one.
        PendingIntent authPi = PendingIntent.getActivity(this,
                (int) (System.nanoTime() & 0x7fffffff), auth, PendingIntent.FLAG_CANCEL_CURRENT
                | PendingIntent.FLAG_MUTABLE);

        // For an account the username is the title and the entry name the subtitle; an empty
        // username makes the name the title with the generic login subtitle. Entry "Mail" with
        // username "user1" shows "user1 · Mail".
        String title = account != null
                ? (account.username.isEmpty() ? account.name : account.username)
                : getString(card ? R.string.autofill_card_entry : R.string.autofill_entry);
        String subtitle = account != null
                ? (account.username.isEmpty() ? getString(R.string.autofill_login_subtitle) : account.name)
                : getString(card ? R.string.autofill_card_subtitle : R.string.autofill_login_subtitle);

        RemoteViews presentation = new RemoteViews(getPackageName(), R.layout.autofill_item);
        // The separator is used only for account rows; generic rows show just the title.
        presentation.setTextViewText(R.id.autofill_text,
                account != null && !subtitle.isEmpty() ? title + " · " + subtitle : title);

        // Every target field gets a placeholder (null) value with this
        // presentation so the platform shows the row and binds the
        // authentication intent to these fields.
        Dataset.Builder ds = new Dataset.Builder(presentation);
        // index decides both whether a chip fits the IME's limit and which presentation spec it
        // uses.
        InlinePresentation chip = inlineChip(inline, index, title, subtitle);
        // A null chip, or an API below 30, leaves the dataset with only its dropdown row.
        if (chip != null && Build.VERSION.SDK_INT >= 30) ds.setInlinePresentation(chip);
        for (AutofillId id : targets) {
            if (id != null) ds.setValue(id, null, presentation);
        }
        // Authentication covers the whole dataset, so choosing either the row or the chip launches
        // AutofillActivity before any value is set.
        ds.setAuthentication(authPi.getIntentSender());
        return ds.build();
    }

    /**
     * Builds an inline suggestion chip for the IME's inline strip. Returns null
     * (dropdown fallback) unless the IME actually requested an inline
     * presentation that the androidx inline factory can render. The chip's
     * own tap action opens Zalralor; selecting the suggestion launches the
     * authentication intent.
     */
    private InlinePresentation inlineChip(InlineSuggestionsRequest inline, int index,
                                          String title, String subtitle) {
        if (Build.VERSION.SDK_INT < 30 || inline == null) return null;
        // Datasets past the IME's maximum count are still added, only without an inline
        // presentation.
        if (index >= inline.getMaxSuggestionCount()) return null;
        List<InlinePresentationSpec> specs = inline.getInlinePresentationSpecs();
        if (specs.isEmpty()) return null;
        // Later chips reuse the last spec: with 2 specs, index 4 takes spec 1.
        InlinePresentationSpec spec =
                specs.get(Math.min(index, specs.size() - 1));
        // Only styles our inline factory can draw; anything else falls back.
        if (!UiVersions.getVersions(spec.getStyle()).contains(UiVersions.INLINE_UI_VERSION_1)) {
            return null;
        }
        // Request code 0 with an extra-free intent means every chip shares the same PendingIntent
        // for opening MainActivity.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Slice slice = InlineSuggestionUi.newContentBuilder(open)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setStartIcon(Icon.createWithResource(this,
                        R.drawable.ic_launcher_monochrome))
                .setContentDescription(title)
                .build()
                .getSlice();
        return new InlinePresentation(slice, spec, /* pinned= */ false);
    }

    /**
     * Fields are rebuilt exactly as in onFillRequest, typed values are read from this request's
     * structure, and they reach SaveActivity only as intent extras, launched by the platform on
     * API 28+ or started here on older versions.
     */
    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        List<FillContext> contexts = request.getFillContexts();
        AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
        String pkg = structure.getActivityComponent().getPackageName();

        // Re-derive the fields from the saved structure (this process never
        // keeps them).
        Fields f = new Fields();
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            walk(structure.getWindowNodeAt(i).getRootViewNode(), f);
        }
        // Same username fallback as the fill path, so the value is read from the same field that
        // was offered.
        if (f.password != null && f.username == null) f.username = f.textBeforePassword;

        // Never save for the vault itself, or for an insecure (http) web page.
        if (getPackageName().equals(pkg)
                || (f.webDomain != null && f.webScheme != null && !"https".equalsIgnoreCase(f.webScheme))) {
            callback.onSuccess(); return;
        }

        // valueOf returns "" rather than null for a missing id or non-text value, so the checks
        // below can rely on isEmpty alone.
        String password = valueOf(structure, f.password);
        // Strip spaces/dashes from the card number.
        String cardNumber = valueOf(structure, f.cardNumber).replaceAll("[^0-9]", "");
        // A password wins: a form holding both a password and a card number is saved as a login,
        // and the card values are not sent.
        boolean isCard = password.isEmpty() && !cardNumber.isEmpty();
        // With nothing typed in either field the request ends without any save sheet.
        if (password.isEmpty() && cardNumber.isEmpty()) { callback.onSuccess(); return; }

        Intent save = new Intent(this, SaveActivity.class);
        save.putExtra(SaveActivity.EXTRA_KIND, isCard ? AutofillActivity.KIND_CARD : AutofillActivity.KIND_LOGIN);
        save.putExtra(SaveActivity.EXTRA_PACKAGE, pkg);
        if (f.webDomain != null) save.putExtra(SaveActivity.EXTRA_DOMAIN, f.webDomain);
        if (!isCard) {
            save.putExtra(SaveActivity.EXTRA_USERNAME, valueOf(structure, f.username).trim());
            save.putExtra(SaveActivity.EXTRA_PASSWORD, password);
        } else {
            // Normalise the expiry to MM/YY whether the form had one combined
            // field or two (month + year).
            String expiry = valueOf(structure, f.cardExpiry).trim();
            // A combined expiry is kept as typed, only trimmed. Otherwise month "3" and year
            // "2027" become "03/27"; a missing month or a year under two digits leaves the expiry
            // empty.
            if (expiry.isEmpty()) {
                String month = valueOf(structure, f.cardExpiryMonth).replaceAll("[^0-9]", "");
                String year = valueOf(structure, f.cardExpiryYear).replaceAll("[^0-9]", "");
                if (!month.isEmpty() && year.length() >= 2) {
                    expiry = (month.length() == 1 ? "0" + month : month) + "/"
                            + year.substring(year.length() - 2);
                }
            }
            save.putExtra(SaveActivity.EXTRA_CARD_NUMBER, cardNumber);
            save.putExtra(SaveActivity.EXTRA_CARD_HOLDER, valueOf(structure, f.cardHolder).trim());
            save.putExtra(SaveActivity.EXTRA_CARD_EXPIRY, expiry);
            save.putExtra(SaveActivity.EXTRA_CARD_CVV,
                    valueOf(structure, f.cardCvv).replaceAll("[^0-9]", ""));
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // On Android 9+ the platform launches the confirmation sheet from
            // this intent sender.
            PendingIntent intent = PendingIntent.getActivity(this,
                    (int) (System.nanoTime() & 0x7fffffff), save,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From API 28 the callback takes the IntentSender, and the platform starts
            // SaveActivity from it.
            callback.onSuccess(intent.getIntentSender());
        } else {
            // Older versions can't take an intent sender here, so launch the
            // sheet ourselves in its own task, then settle the callback.
            save.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without an activity context the launch needs FLAG_ACTIVITY_NEW_TASK.
            startActivity(save);
            callback.onSuccess();
        }
    }

    /** Current on-screen text of a field, read from the request's structure. */
    private static String valueOf(AssistStructure structure, AutofillId id) {
        // An empty string rather than null lets callers chain replaceAll and isEmpty.
        if (id == null) return "";
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            // Windows are searched in order and the first node with this id decides the value.
            String v = find(structure.getWindowNodeAt(i).getRootViewNode(), id);
            if (v != null) return v;
        }
        return "";
    }

    private static String find(AssistStructure.ViewNode n, AutofillId id) {
        // "" means the node was found but holds no text; null means it is not in this subtree, so
        // the search keeps going.
        if (id.equals(n.getAutofillId())) {
            AutofillValue av = n.getAutofillValue();
            // Values are returned as typed; callers trim all but the password.
            return (av != null && av.isText()) ? av.getTextValue().toString() : "";
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            String v = find(n.getChildAt(i), id);
            if (v != null) return v;
        }
        return null;
    }

    /** Credential fields discovered in the structure. Stateless across calls. */
    static final class Fields {
        /**
         * lastText moves to each new unclassified plain text input; textBeforePassword freezes its
         * value when the first password is found.
         */
        AutofillId username, password, textBeforePassword, lastText;
        AutofillId cardNumber, cardHolder, cardExpiry, cardExpiryMonth, cardExpiryYear, cardCvv;
        /**
         * webDomain is the first non-empty domain in walk order, and webScheme comes from that
         * same node and may be null.
         */
        String webDomain, webScheme;

        boolean hasLogin() { return username != null || password != null; }
        /**
         * A lone CVV or expiry counts as a card form even when cardNumber is null.
         */
        boolean hasCard() { return cardNumber != null || cardCvv != null || cardExpiry != null || cardExpiryMonth != null; }
    }

    /**
     * Case-insensitive substring test; only s is lowercased, so needles must already be lowercase.
     * A null s never matches.
     */
    private static boolean has(String s, String... needles) {
        if (s == null) return false;
        String l = s.toLowerCase(Locale.ROOT);
        for (String n : needles) if (l.contains(n)) return true;
        return false;
    }

    private static void walk(AssistStructure.ViewNode node, Fields f) {
        // Only the first node reporting a non-empty domain sets the domain and scheme pair.
        if (f.webDomain == null && node.getWebDomain() != null && !node.getWebDomain().isEmpty()) {
            f.webDomain = node.getWebDomain();
            // getWebScheme exists from API 28; below that the scheme stays null.
            f.webScheme = Build.VERSION.SDK_INT >= 28 ? node.getWebScheme() : null;
        }
        AutofillId id = node.getAutofillId();
        // Only visible text-type nodes with an id are classified, but children are walked
        // regardless of the parent's state.
        if (id != null && node.getAutofillType() == View.AUTOFILL_TYPE_TEXT
                && node.getVisibility() == View.VISIBLE) {
            // Prefer semantic hints (autocomplete / standard tokens) for both
            // logins and cards; then fall back to HTML attrs, id, hint text,
            // then the android:inputType flag.
            String k = classify(node);
            if (k == null) {
                // Only unclassified plain inputs update lastText, so a field already taken as
                // username never becomes the fallback.
                if (isPlainText(node)) f.lastText = id;
            } else switch (k) {
                case "username": if (f.username == null) f.username = id; break;
                case "password":
                    // The fallback candidate is captured at the first password, so a text field
                    // after the password is never used.
                    if (f.password == null) { f.password = id; f.textBeforePassword = f.lastText; }
                    break;
                case "cardNumber": if (f.cardNumber == null) f.cardNumber = id; break;
                case "cardHolder": if (f.cardHolder == null) f.cardHolder = id; break;
                case "cardExpiry": if (f.cardExpiry == null) f.cardExpiry = id; break;
                case "cardExpiryMonth": if (f.cardExpiryMonth == null) f.cardExpiryMonth = id; break;
                case "cardExpiryYear": if (f.cardExpiryYear == null) f.cardExpiryYear = id; break;
                case "cardCvv": if (f.cardCvv == null) f.cardCvv = id; break;
            }
        }
        // Depth-first pre-order: a node is classified before its children.
        for (int i = 0; i < node.getChildCount(); i++) walk(node.getChildAt(i), f);
    }

    /** A text or phone input (not a message or filter box), usable as a username fallback. */
    private static boolean isPlainText(AssistStructure.ViewNode n) {
        // Phone inputs always qualify. Other non-text classes qualify only as HTML input tags, as
        // in webviews, and then face the variation check on the masked bits.
        int t = n.getInputType();
        int cls = t & InputType.TYPE_MASK_CLASS;
        if (cls == InputType.TYPE_CLASS_PHONE) return true;
        if (cls != InputType.TYPE_CLASS_TEXT) {
            ViewStructure.HtmlInfo info = n.getHtmlInfo();
            if (info == null || !"input".equalsIgnoreCase(info.getTag())) return false;
        }
        int v = t & InputType.TYPE_MASK_VARIATION;
        return v != InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                && v != InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                && v != InputType.TYPE_TEXT_VARIATION_FILTER;
    }

    /** Maps a card hint/name token to a role, or null if it isn't a card field. */
    private static String cardKind(String s) {
        // Order matters: month and year come before the general expiry because "cc-exp-month" also
        // contains "cc-exp" and would otherwise be read as a combined expiry.
        if (s == null) return null;
        String l = s.toLowerCase(Locale.ROOT);
        if (has(l, "creditcardnumber", "cc-number", "cardnumber", "card_number", "card-number", "رقم البطاقة")) return "cardNumber";
        if (has(l, "creditcardsecuritycode", "cc-csc", "cvv", "cvc", "csc", "securitycode", "security_code", "رمز الأمان")) return "cardCvv";
        if (has(l, "creditcardexpirationmonth", "cc-exp-month", "exp_month", "expmonth", "expiry_month", "expirymonth")) return "cardExpiryMonth";
        if (has(l, "creditcardexpirationyear", "cc-exp-year", "exp_year", "expyear", "expiry_year", "expiryyear")) return "cardExpiryYear";
        if (has(l, "creditcardexpirationdate", "cc-exp", "expiration", "expiry", "exp_date", "expdate", "mm/yy", "تاريخ الانتهاء")) return "cardExpiry";
        if (has(l, "cc-name", "cardholder", "card_holder", "card-holder", "nameoncard", "name_on_card", "اسم حامل البطاقة")) return "cardHolder";
        return null;
    }

    /** Classifies a node as a login/card role, or null. */
    private static String classify(AssistStructure.ViewNode n) {
        // Official semantic Autofill hints first (e.g. "creditCardNumber", "cvv").
        String[] hints = n.getAutofillHints();
        if (hints != null) {
            for (String hint : hints) {
                String c = cardKind(hint);
                if (c != null) return c;
                if (has(hint, "password")) return "password";
                if (has(hint, "username", "email", "phone")) return "username";
            }
        }
        ViewStructure.HtmlInfo html = n.getHtmlInfo();
        // htmlHints joins the values of attributes whose name contains any listed token by
        // substring, so an attribute named "data-id" counts too.
        String type = null, htmlHints = "";
        // The HTML path applies only to input tags that report attributes; type stays null
        // otherwise.
        if (html != null && "input".equalsIgnoreCase(html.getTag()) && html.getAttributes() != null) {
            for (Pair<String, String> a : html.getAttributes()) {
                if ("type".equalsIgnoreCase(a.first)) type = a.second;
                if (has(a.first, "name", "id", "autocomplete", "placeholder", "aria-label")) htmlHints += " " + a.second;
            }
            // HTML autocomplete/name tokens for cards (autocomplete=cc-number…).
            String c = cardKind(htmlHints);
            if (c != null) return c;
        }
        String idEntry = n.getIdEntry();
        String hint = n.getHint() == null ? null : n.getHint().toString();
        // Card field names/ids/hints (native apps and webviews alike).
        String ck = cardKind(idEntry);
        if (ck == null) ck = cardKind(hint);
        if (ck != null) return ck;

        int t = n.getInputType();
        int var = t & InputType.TYPE_MASK_VARIATION;
        int cls = t & InputType.TYPE_MASK_CLASS;
        if (cls == InputType.TYPE_CLASS_TEXT) {
            // Input-type variations are checked only for the text class, because variation bits
            // mean different things in other classes.
            if (var == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || var == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                    || var == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) return "password";
            if (var == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || var == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) return "username";
        }
        // Numeric PIN/password fields.
        if (cls == InputType.TYPE_CLASS_NUMBER
                && (t & InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0) return "password";
        // Both checks use the HTML type attribute and htmlHints collected above, so native views
        // reach them only through htmlHints being empty.
        if ("password".equalsIgnoreCase(type)) return "password";
        if ("email".equalsIgnoreCase(type) || has(htmlHints, "user", "email", "login", "phone", "account")) return "username";
        // Names and ids commonly used by apps/webviews
        if (has(idEntry, "password", "passwd", "pwd")) return "password";
        if (has(idEntry, "username", "user_name", "email", "login", "account")) return "username";
        // Arabic/UI hints (placeholder/hint text)
        if (has(hint, "password", "كلمة المرور", "كلمة السر", "الرمز السري")) return "password";
        if (has(hint, "username", "email", "البريد", "اسم المستخدم", "رقم الهاتف", "phone")) return "username";
        // Null means unclassified, and walk may then record the node as lastText.
        return null;
    }
}
