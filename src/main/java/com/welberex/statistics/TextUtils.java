package com.welberex.statistics;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TextUtils {

	/** Lowercase hex MD5 of the string's UTF-8 bytes. */
	public static String getMD5(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					string.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Base64 of the string's UTF-8 bytes, on one line. */
	public static String getBase64String(String string) {
		return Base64.encodeToString(string.getBytes(StandardCharsets.UTF_8),
				Base64.NO_WRAP);
	}
}
