package com.taldetor.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES encryption of short strings with a key made from the given text; the result is Base64.
 */
public class StringEncrypter {

	private SecretKeySpec key;

	public StringEncrypter(String key) {
		byte[] text = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		byte[] bytes = new byte[24];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = text.length == 0 ? 0 : text[i % text.length];
		}
		this.key = new SecretKeySpec(bytes, "DESede");
	}

	public String encrypt(String str) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
