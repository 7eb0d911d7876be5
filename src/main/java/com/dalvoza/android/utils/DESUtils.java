package com.dalvoza.android.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密（DES/ECB/PKCS5Padding），结果为 Base64 文字。
 * The key is the first 8 bytes of the key text in UTF-8, so the same data and key always give the
 * same text.
 */
public class DESUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static String encrypt(String data, String key) throws Exception {
		SecretKey secretKey = SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes(UTF_8)));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
