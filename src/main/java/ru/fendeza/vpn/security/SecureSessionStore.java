/*
 * Keeps a session token encrypted at rest. save encrypts it with AES-GCM under a key held in the
 * Android Keystore and stores the Base64 IV and ciphertext in private SharedPreferences, with the
 * expiry string stored in plain form. getToken reverses this using the stored IV, and it wipes all
 * three entries if decryption fails. Both paths fetch the key through getOrCreateSecretKey, which
 * creates it under a fixed alias on first use.
 */
package ru.fendeza.vpn.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureSessionStore {
    private static final String PREFERENCES_NAME = "fendeza_secure_session";
    private static final String KEY_TOKEN_IV = "token_iv";
    private static final String KEY_TOKEN_CIPHER = "token_cipher";
    private static final String KEY_TOKEN_EXPIRES_AT = "token_expires_at";
    private static final String KEY_ALIAS = "fendeza_mobile_session_v1";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * A 128-bit authentication tag; GCM appends it to the ciphertext, so altered or truncated data
     * fails in doFinal.
     */
    private static final int GCM_TAG_BITS = 128;

    private final SharedPreferences preferences;

    public SecureSessionStore(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void save(@NonNull String mobileToken, @Nullable String expiresAt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption, so the cipher makes a
        // fresh IV on each save; that IV must be stored to decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(mobileToken.getBytes(StandardCharsets.UTF_8));

        preferences.edit()
                .putString(KEY_TOKEN_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                .putString(KEY_TOKEN_CIPHER, Base64.encodeToString(cipherText, Base64.NO_WRAP))
                .putString(KEY_TOKEN_EXPIRES_AT, expiresAt)
                .apply();
    }

    @Nullable
    public String getToken() throws Exception {
        String ivText = preferences.getString(KEY_TOKEN_IV, null);
        String cipherTextText = preferences.getString(KEY_TOKEN_CIPHER, null);
        // If either part is missing, there is no token; the expiry entry plays no part here.
        if (ivText == null || cipherTextText == null) return null;

        // Decoding happens outside the try, so malformed Base64 throws to the caller instead of
        // clearing the store.
        byte[] iv = Base64.decode(ivText, Base64.NO_WRAP);
        byte[] cipherText = Base64.decode(cipherTextText, Base64.NO_WRAP);

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] plainText = cipher.doFinal(cipherText);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // A failed decrypt, for instance after the Keystore key was replaced, leaves the
            // stored token permanently unreadable, so it is dropped together with its expiry.
            clear();
            return null;
        }
    }

    @Nullable
    public String getTokenExpiresAt() {
        return preferences.getString(KEY_TOKEN_EXPIRES_AT, null);
    }

    public void clear() {
        preferences.edit()
                .remove(KEY_TOKEN_IV)
                .remove(KEY_TOKEN_CIPHER)
                .remove(KEY_TOKEN_EXPIRES_AT)
                .apply();
    }

    private SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android Keystore must be loaded, with a null parameter, before its aliases can be
        // queried.
        keyStore.load(null);

        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true);
        // On API 28 and above the key stays usable while the device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(false);
        }

        generator.init(builder.build());
        return generator.generateKey();
    }
}
