package com.evromex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key-value store kept in the SharedPreferences file called name. Values are encrypted with AES
 * under a key derived from the password; with encryptKeys the keys are stored as an HMAC under that
 * password too, so a store only finds what was written with the same password.
 */
public class SecurePreferences
{
	private final SharedPreferences preferences;
	private final boolean encryptKeys;
	private final SecretKeySpec cipherKey;
	private final SecretKeySpec keyHashKey;

	public SecurePreferences(Context context, String name, String password, boolean encryptKeys)
	{
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		byte[] derived;
		try {
			derived = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		cipherKey = new SecretKeySpec(Arrays.copyOfRange(derived, 0, 16), "AES");
		keyHashKey = new SecretKeySpec(Arrays.copyOfRange(derived, 16, 32), "HmacSHA256");
	}

	private String storedKey(String key)
	{
		if (!encryptKeys)
			return key;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(keyHashKey);
			return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives "" for a key that is absent or whose value cannot be decrypted with this password.
	 */
	public String getString(String key)
	{
		String stored = preferences.getString(storedKey(key), null);
		if (stored == null)
			return "";
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}

	public void put(String key, String value)
	{
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
			System.arraycopy(encrypted, 0, data, 16, encrypted.length);
			preferences.edit().putString(storedKey(key), Base64.encodeToString(data, Base64.NO_WRAP)).apply();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeValue(String key)
	{
		preferences.edit().remove(storedKey(key)).apply();
	}
}
