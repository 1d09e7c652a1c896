package com.velrilia.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the m3u8 playlists the server sends: Base64 text of AES/ECB/PKCS5Padding output under
 * the app's 16-byte key. The server encrypts with the same key.
 */
public class Aes {
	private static final byte[] KEY = "VelriliaM3u8Key!".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Returns the plain text, or null when the input is not valid ciphertext.
	 */
	public static String decrypt(String encrypted) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(encrypted);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
