/*
 * Supplies an identifier that stays the same across calls. A random UUID is created once,
 * encrypted with AES-GCM under a key kept in Android Keystore under KEY_ALIAS, and stored as
 * Base64 ciphertext and IV in private preferences. Later calls decrypt that pair. If decryption
 * fails, the entry is wiped and a new UUID replaces it, so the returned id changes. Both paths
 * obtain the key from getOrCreateKey, which creates it on first use.
 */
package com.evsaria.telsiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StableDeviceIdentity")
public final class StableDeviceIdentityPlugin extends Plugin {
  private static final String PREFERENCES = "evsaria_secure_device_identity";
  private static final String KEY_ALIAS = "evsaria-stable-device-identity";
  private static final String CIPHERTEXT = "ciphertext";
  private static final String IV = "iv";

  private String decrypt(String ciphertext, String iv) throws
      IOException,
      InvalidAlgorithmParameterException,
      InvalidKeyException,
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      UnrecoverableKeyException,
      CertificateException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit GCM tag is checked in doFinal, which throws if the ciphertext, IV or key do not
    // match; the plaintext bytes are then read back as UTF-8.
    cipher.init(
        Cipher.DECRYPT_MODE,
        getOrCreateKey(),
        new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
    return new String(
        cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
  }

  private SecretKey getOrCreateKey() throws
      IOException,
      InvalidAlgorithmParameterException,
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      UnrecoverableKeyException,
      CertificateException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded before entries can be read; no stream or password
    // is used.
    keyStore.load(null);
    Key existingKey = keyStore.getKey(KEY_ALIAS, null);
    // Reuses the stored key; if the alias is absent, or holds something other than a secret key, a
    // new key is generated.
    if (existingKey instanceof SecretKey) return (SecretKey) existingKey;

    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // The key is limited to encrypt and decrypt with GCM and no padding, matching the
    // "AES/GCM/NoPadding" transformation used by both paths.
    generator.init(
        new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
    return generator.generateKey();
  }

  private String readOrCreateIdentity() throws
      IOException,
      InvalidAlgorithmParameterException,
      InvalidKeyException,
      KeyStoreException,
      NoSuchAlgorithmException,
      NoSuchProviderException,
      UnrecoverableKeyException,
      CertificateException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {
    SharedPreferences preferences = getContext().getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE);
    String storedCiphertext = preferences.getString(CIPHERTEXT, null);
    String storedIv = preferences.getString(IV, null);
    // Decryption is tried only when both values exist; if either is missing, a new identity is
    // created and overwrites what was stored.
    if (storedCiphertext != null && storedIv != null) {
      try {
        return decrypt(storedCiphertext, storedIv);
      } catch (Exception ignored) {
        // Unreadable entry: discard it and create a new identity.
        preferences.edit().clear().apply();
      }
    }

    String identity = UUID.randomUUID().toString();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the provider chooses one; it is read back with getIV below and stored
    // beside the ciphertext, because decrypt needs it.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    byte[] ciphertext = cipher.doFinal(identity.getBytes(StandardCharsets.UTF_8));
    boolean written = preferences.edit()
        .putString(CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .commit();
    if (!written) throw new IllegalStateException("stable_device_identity_write_failed");
    return identity;
  }

  @PluginMethod
  public void getIdentity(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("deviceId", readOrCreateIdentity());
      call.resolve(result);
    } catch (Exception exception) {
      // Any failure from the keystore, the cipher or the preferences write ends here, so callers
      // see a single error code.
      call.reject("stable_device_identity_unavailable", exception);
    }
  }
}
