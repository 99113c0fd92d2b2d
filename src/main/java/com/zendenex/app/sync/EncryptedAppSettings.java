/*
 * Stores the credentials JSON string, preferring an EncryptedSharedPreferences file on API 23 and
 * above. On older devices, or if creating that file or its master key throws, it falls back to the
 * plain "Sync" file and passes values through encryptDecrypt on both write and read. The encrypted
 * flag, fixed in the constructor, decides which path the getter and setter take.
 */
package com.zendenex.app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class EncryptedAppSettings {
    private SharedPreferences syncPreferences;
    private final boolean encrypted;

    public EncryptedAppSettings(Context context) {
        encrypted = initSyncPreferences(context);
    }

    /**
     * Returns whether the encrypted store was opened. syncPreferences is assigned on every path,
     * including the exception path.
     */
    private boolean initSyncPreferences(Context context) {
        boolean encrypted;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                encrypted = true;
                syncPreferences = EncryptedSharedPreferences.create(
                        "secret_shared_prefs",
                        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } else {
                encrypted = false;
                syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
            }
            return encrypted;
        } catch (Exception e) {
            syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
            return false;
        }
    }

    /**
     * Exceptions, such as a null value reaching encryptDecrypt, are printed and dropped, leaving
     * the stored value unchanged.
     */
    public void setCredentialsJson(String value) {
        try {
            if (encrypted) {
                syncPreferences.edit().putString("credentials", value).apply();
            } else {
                syncPreferences.edit().putString("credentials", encryptDecrypt(value)).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when nothing is stored or when any read fails.
     */
    public String getCredentialsJson() {
        try {
            if (encrypted) {
                return syncPreferences.getString("credentials", "");
            } else {
                return encryptDecrypt(syncPreferences.getString("credentials", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * XORing a char with the same key twice restores it, so this one method both encodes and
     * decodes. The output always has the same length as the input.
     */
    private String encryptDecrypt(String inputString) {

        // The key for Encryption and Decryption
        char xorKey = 'e';

        // Define String to store encrypted/decrypted String
        StringBuilder outputString = new StringBuilder();

        // calculate length of input String
        int len = inputString.length();

        // perform XOR operation of key with every character in String
        for (int i = 0; i < len; i++) {
            outputString.append((char) (inputString.charAt(i) ^ xorKey));
        }

        return outputString.toString();
    }
}
