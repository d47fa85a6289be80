package com.torberel.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes an account password the way the web-album server keeps it: the MD5 digest of the
 * password bytes, written as 32 lower-case hex digits.
 */
public class PasswordEncoder {

	public static String encode(byte[] password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password);
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}
}
