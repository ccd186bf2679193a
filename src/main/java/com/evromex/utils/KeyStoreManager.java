/*
 * Keeps string key-value pairs in encrypted preference stores. An older store is keyed by a device
 * setting or the package name, and a newer one by a password derived from the package name. A
 * third store is only handed out to callers. onCreate must run before any other method, since it
 * builds all three stores. Reads prefer the new store and copy values found only in the old one
 * forward; writes go to both stores, and any change asks the platform backup service for a backup.
 */
package com.evromex.utils;

import android.app.backup.BackupManager;
import android.content.Context;

import com.evromex.badlandbrawl.NativeInterface;

import java.util.Locale;

public class KeyStoreManager {
    private static final String TAG = "KEYSTORE";
    private static final String facebookCloudKey = "facebook_cloud_keystore_manager_key";
    private Context m_context = null;
    private SecurePreferences securePreferencesNew;
    private SecurePreferences securePreferencesOld;
    private SecurePreferences securePreferencesTitan;

    // Derives the password of the new storage from the package name, read backwards
    private void createSecurePreferencesNew(Context context) {
        String password = "";
        int[] mask = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int maskLength = mask.length;
        String package_name = context.getPackageName();
        // Walks the package name from its last character to its first. Each character is XORed
        // with the mask entry at its original index, wrapping every 24, then cut to its low 5 bits
        // and shifted by 48, so every password character lies between '0' and 'O'.
        for (int i = package_name.length() - 1; i >= 0; i--) {
            password = password + ((char) (((package_name.charAt(i) ^ mask[i % maskLength]) & 31) + 48));
        }
        securePreferencesNew = new SecurePreferences(context, "storage_new", password, true);
    }

    private static String getGameDataKey(Context context) {
        String settingName = "android_id";
        if (NativeInterface.isFacebookCloudBuild())
            settingName = facebookCloudKey;

        String gameDataKey = android.provider.Settings.Secure.getString(context.getContentResolver(), settingName);
        // When the setting is missing or empty, falls back to the package name upper-cased with a
        // fixed locale, so the key does not vary with the device language.
        if (gameDataKey == null || gameDataKey.isEmpty()) {
            gameDataKey = context.getPackageName().toUpperCase(Locale.ENGLISH);
        }
        return gameDataKey;
    }

    public String getKeyValue(String key) {
        String newValue = securePreferencesNew.getString(key);
        if (!newValue.isEmpty()) {
            return newValue;
        }
        // Falls back to the old store and copies any value found there into the new store. An
        // empty result is returned when neither store holds the key.
        String oldValue = securePreferencesOld.getString(key);
        if (!oldValue.isEmpty()) {
            securePreferencesNew.put(key, oldValue);
            requestBackup(m_context);
        }
        return oldValue;
    }

    public SecurePreferences getSecurePreferencesTitan() {
        return securePreferencesTitan;
    }

    public void onCreate(Context context) {
        m_context = context;
        String gameDataKey = getGameDataKey(context);
        securePreferencesOld = new SecurePreferences(context, "storage", gameDataKey, true);
        String settingName = NativeInterface.isFacebookCloudBuild() ? facebookCloudKey : "android_id";
        String titanPassword = android.provider.Settings.Secure.getString(context.getContentResolver(), settingName);
        if (titanPassword == null || titanPassword.isEmpty()) {
            titanPassword = gameDataKey + "titan";
        }
        securePreferencesTitan = new SecurePreferences(context, "localPrefs", titanPassword, true);
        createSecurePreferencesNew(context);
    }

    public void requestBackup(Context context) {
        try {
            new BackupManager(context).dataChanged();
        } catch (Exception e) {
        }
    }

    public void storeKeyValue(String key, String value) {
        if (securePreferencesOld == null) {
            return;
        }
        boolean changed = storeKeyValue(key, value, securePreferencesNew);
        // The non-short-circuit | makes sure the old store is written even when the new store
        // already changed.
        if (storeKeyValue(key, value, securePreferencesOld) | changed) {
            requestBackup(m_context);
        }
    }

    private boolean storeKeyValue(String key, String value, SecurePreferences securePreferences) {
        boolean result = false;
        String storedValue = securePreferences.getString(key);
        if (!storedValue.equals(value)) {
            result = true;
            if (value.isEmpty()) {
                securePreferences.removeValue(key);
            } else {
                securePreferences.put(key, value);
            }
        }
        return result;
    }
}
