/*
 * Stores a list of fill candidates (id, name, username, host, domain, app) as AES-GCM encrypted
 * JSON in the no-backup files directory. write passes the caller's JSON through sanitize, encrypts
 * it under a Keystore key that key creates on first use, and replaces the file through a temp
 * file. read reverses this, and on any failure deletes the file and returns an empty list.
 * Entry.matches then picks entries for a website or an app package.
 */
package com.zalralor.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small client-encrypted local fill index. The key belongs to Android Keystore
 * and the file contains no Zalralor session cookie or password. Android may still
 * retain heap/disk pages; this is best-effort cleanup.
 */
final class FillIndex {
    static final int MAX_ENTRIES = 2000;
    /**
     * Caps the input JSON length in characters; read allows 64 extra bytes on the file for the
     * 12-byte IV and 16-byte GCM tag.
     */
    static final int MAX_BYTES = 1024 * 1024;
    private static final String ALIAS = "zalralor_fill_index_v1";
    private static final String FILE = "fill-index.bin";
    /**
     * Bound into every GCM tag as associated data, so changing it makes existing files fail
     * authentication, and read then deletes them.
     */
    private static final byte[] AAD = "zalralor/v1/fill-index".getBytes(StandardCharsets.UTF_8);

    static final class Entry {
        final String id;
        final String name;
        final String username;
        final String host;
        final String domain;
        final String app;

        Entry(String id, String name, String username, String host, String domain, String app) {
            this.id = id;
            this.name = name;
            this.username = username;
            this.host = host;
            this.domain = domain;
            this.app = app;
        }

        /**
         * A non-null web target takes precedence and the package is then ignored. The target is
         * lowercased and one trailing dot removed: "Login.Example.com." becomes
         * "login.example.com", which matches domain "example.com" through the ".example.com"
         * suffix, while "badexample.com" does not; host must match exactly.
         */
        boolean matches(String web, String packageName) {
            if (web != null) {
                String target = web.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
                if (!host.isEmpty() && target.equals(host)) return true;
                return !domain.isEmpty() && (
                    target.equals(domain) || target.endsWith("." + domain)
                );
            }
            return packageName != null && !packageName.isEmpty()
                && !app.isEmpty() && containsPackage(app, packageName.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Accepts packageName only as a whole token. In "com.a.bc,com.a.b" the first hit for "com.a.b"
     * is followed by 'c' and rejected; the search resumes one character later, and the hit at
     * index 9 is bounded by ',' and the string end, so the result is true.
     */
    private static boolean containsPackage(String apps, String packageName) {
        int from = 0;
        while ((from = apps.indexOf(packageName, from)) >= 0) {
            int end = from + packageName.length();
            if ((from == 0 || !isPackageChar(apps.charAt(from - 1)))
                && (end == apps.length() || !isPackageChar(apps.charAt(end)))) {
                return true;
            }
            from++;
        }
        return false;
    }

    private static boolean isPackageChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    private FillIndex() {}

    /**
     * Loads the keystore before querying it, then reuses the key under ALIAS or generates a
     * 256-bit AES key limited to GCM without padding.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    /**
     * The no-backup directory keeps the index out of automatic backups.
     */
    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), FILE);
    }

    private static String text(JSONObject object, String name, int max) {
        String value = object.optString(name, "");
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Rejects the whole input, rather than skipping items, when it is null, too long, has too many
     * items, holds a non-object element or any malformed id. Output keeps only the six fields,
     * truncated, with id, host, domain and app lowercased to compare with the lowercase targets in
     * matches.
     */
    static JSONArray sanitize(String json) throws Exception {
        if (json == null || json.length() > MAX_BYTES) throw new Exception("too large");
        JSONArray source = new JSONArray(json);
        if (source.length() > MAX_ENTRIES) throw new Exception("too many");
        JSONArray output = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.getJSONObject(i);
            String id = object.optString("id", "");
            if (!id.matches("^[0-9a-fA-F-]{36}$")) throw new Exception("bad id");
            JSONObject clean = new JSONObject();
            clean.put("id", id.toLowerCase(Locale.ROOT));
            clean.put("name", text(object, "name", 100));
            clean.put("username", text(object, "username", 200));
            clean.put("host", text(object, "host", 253).toLowerCase(Locale.ROOT));
            clean.put("domain", text(object, "domain", 253).toLowerCase(Locale.ROOT));
            clean.put("app", text(object, "app", 300).toLowerCase(Locale.ROOT));
            output.put(clean);
        }
        return output;
    }

    static void write(Context context, String json) throws Exception {
        byte[] plain = sanitize(json).toString().getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(AAD);
            byte[] encrypted = cipher.doFinal(plain);
            // The cipher picks a fresh IV for each encryption; the file holds this IV followed by
            // ciphertext and tag, which read splits at byte 12.
            byte[] iv = cipher.getIV();
            File target = file(context);
            File temp = new File(target.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(iv);
                output.write(encrypted);
            }
            // The target is replaced only after the new content is fully written; a failed rename
            // surfaces as an exception.
            if (!temp.renameTo(target)) {
                throw new Exception("rename failed");
            }
        } finally {
            // Zeroes the plaintext bytes whether or not encryption and writing succeeded.
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Any failure, such as a missing key, a tampered or truncated file, an AAD mismatch or
     * unparseable JSON, deletes the file and yields an empty list.
     */
    static List<Entry> read(Context context) {
        List<Entry> result = new ArrayList<>();
        File target = file(context);
        if (!target.exists() || target.length() > MAX_BYTES + 64) return result;
        try {
            byte[] blob = Files.readAllBytes(target.toPath());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the tag is 128 bits; a file shorter than 12 bytes
            // throws and is cleared.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, 12));
            cipher.updateAAD(AAD);
            byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
            JSONArray array = new JSONArray(new String(plain, StandardCharsets.UTF_8));
            Arrays.fill(plain, (byte) 0);
            // Stops at MAX_ENTRIES even if the decrypted array is longer; missing fields read as
            // empty strings.
            for (int i = 0; i < array.length() && i < MAX_ENTRIES; i++) {
                JSONObject item = array.getJSONObject(i);
                result.add(new Entry(
                    item.optString("id"), item.optString("name"), item.optString("username"),
                    item.optString("host"), item.optString("domain"), item.optString("app")
                ));
            }
        } catch (Exception ignored) {
            clear(context);
            result.clear();
        }
        return result;
    }

    /**
     * Also removes a temp file left by an interrupted write; a file that does not exist is left as
     * is.
     */
    static void clear(Context context) {
        File target = file(context);
        target.delete();
        new File(target.getPath() + ".tmp").delete();
    }
}
