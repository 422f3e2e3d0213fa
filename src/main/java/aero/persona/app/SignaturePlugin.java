/*
 * Signs strings with HMAC-SHA256, using a key kept in encrypted shared preferences that is filled
 * from a string resource on first use. getSecurePrefs opens the store; if opening fails it wipes
 * the preferences file and the keystore master key and tries once more. getOrStoreSignatureKey
 * then returns the stored key or copies the resource value in. initSignatureKey only runs that
 * setup and reports where the key came from, while signLocalDate runs it as well and returns the
 * lowercase hex signature of the given value.
 */
package aero.persona.app;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@CapacitorPlugin(name = "Signature")
public class SignaturePlugin extends Plugin {

    private static final String PREFS_NAME = "persona_secure_signature";
    private static final String KEY_NAME = "signature_key";

    /**
     * Each call rebuilds the master key handle and reopens the store; preference names are
     * encrypted with AES256-SIV and values with AES256-GCM.
     */
    private EncryptedSharedPreferences createSecurePrefs() throws Exception {
        MasterKey masterKey = new MasterKey.Builder(getContext())
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();

        return (EncryptedSharedPreferences) EncryptedSharedPreferences.create(
            getContext(),
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * Deletes the encrypted preferences file and the keystore entry under the alias MasterKey uses
     * by default, so both are made fresh next time; the stored key is lost and will be copied from
     * the resource again. Errors here are swallowed so that the retry still runs.
     */
    private void resetSecureStorage() {
        try {
            getContext().deleteSharedPreferences(PREFS_NAME);
        } catch (Exception ignored) {
            // Ignore cleanup errors
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            String mainKeyAlias = "_androidx_security_master_key_";
            if (keyStore.containsAlias(mainKeyAlias)) {
                keyStore.deleteEntry(mainKeyAlias);
            }
        } catch (Exception ignored) {
            // Ignore cleanup errors
        }
    }

    /**
     * Tries once, resets, then tries again; if both attempts fail, the thrown error has the second
     * failure as its cause and the first as suppressed, so both reach the rejected call.
     */
    private EncryptedSharedPreferences getSecurePrefs() throws Exception {
        try {
            return createSecurePrefs();
        } catch (Exception firstError) {
            resetSecureStorage();

            try {
                return createSecurePrefs();
            } catch (Exception secondError) {
                Exception finalError = new Exception(
                    "Failed to recreate EncryptedSharedPreferences after secure storage reset",
                    secondError
                );
                finalError.addSuppressed(firstError);
                throw finalError;
            }
        }
    }

    private String readSignatureKeyFromResource() throws Exception {
        // Looks the string resource up by name at runtime; an id of 0 means no such string is
        // packaged.
        int stringId = getContext().getResources().getIdentifier(
            "signature_key",
            "string",
            getContext().getPackageName()
        );

        if (stringId == 0) {
            throw new IllegalStateException("Resource signature_key not found");
        }

        String signatureKey = getContext().getString(stringId);
        if (signatureKey == null || signatureKey.trim().isEmpty()) {
            throw new IllegalStateException("SIGNATURE_KEY is empty");
        }

        return signatureKey;
    }

    private String getOrStoreSignatureKey(EncryptedSharedPreferences securePrefs) throws Exception {
        String signatureKey = securePrefs.getString(KEY_NAME, null);

        // A stored non-blank key always takes precedence over the resource, even if the resource
        // value differs.
        if (signatureKey != null && !signatureKey.trim().isEmpty()) {
            return signatureKey;
        }

        signatureKey = readSignatureKeyFromResource();
        // apply writes in the background, so the key is returned before the write reaches disk.
        securePrefs.edit().putString(KEY_NAME, signatureKey).apply();
        return signatureKey;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            String hex = Integer.toHexString(0xFF & b);
            // toHexString drops leading zeros, so single digits get a 0 prefix to keep two
            // characters per byte; a 32-byte HMAC gives 64 characters.
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    @PluginMethod
    public void initSignatureKey(PluginCall call) {
        try {
            EncryptedSharedPreferences securePrefs = getSecurePrefs();
            String storedKey = securePrefs.getString(KEY_NAME, null);
            // Checked before getOrStoreSignatureKey, so fromResource is true only when this call
            // copied the key in.
            boolean hadStoredKey = storedKey != null && !storedKey.trim().isEmpty();

            getOrStoreSignatureKey(securePrefs);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("initialized", true);
            result.put("fromResource", !hadStoredKey);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to initialize signature key", e);
        }
    }

    @PluginMethod
    public void signLocalDate(PluginCall call) {
        try {
            String localDate = call.getString("value");

            // A null or blank value is rejected before the storage or the key is touched.
            if (localDate == null || localDate.trim().isEmpty()) {
                call.reject("value is required");
                return;
            }

            EncryptedSharedPreferences securePrefs = getSecurePrefs();
            String signatureKey = getOrStoreSignatureKey(securePrefs);

            Mac sha256Hmac = Mac.getInstance("HmacSHA256");
            // The key string's UTF-8 bytes serve as the raw HMAC key, so the same value and key
            // always give the same signature.
            SecretKeySpec secretKey = new SecretKeySpec(
                signatureKey.getBytes(StandardCharsets.UTF_8),
                "HmacSHA256"
            );

            sha256Hmac.init(secretKey);
            byte[] hash = sha256Hmac.doFinal(localDate.getBytes(StandardCharsets.UTF_8));
            String signature = bytesToHex(hash);

            JSObject result = new JSObject();
            result.put("signature", signature);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to sign value", e);
        }
    }
}
