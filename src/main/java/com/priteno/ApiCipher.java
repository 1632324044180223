package com.priteno;

import android.util.Base64;

import com.peldatro.hootloop.PritenoApplication;

import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the query string that carries the signed-in user to the server: the user's auth token
 * and the time, encrypted with the key the server shares (AES, a fresh IV in front), Base64 and
 * URL encoded.
 */
public class ApiCipher {

	private static final byte[] KEY = "priteno-api-key!".getBytes();

	public static String buildEncryptedAndEncodedQueryString() {
		String plain = "auth_token=" + PritenoApplication.getInstance().getAuthToken()
				+ "&time=" + System.currentTimeMillis();
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			return "?q=" + URLEncoder.encode(Base64.encodeToString(out, Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
