/*
 * Hashes UTF-8 text with MD5 into 32 lowercase hex digits; any failure, null text included,
 * becomes an IllegalStateException.
 */
package cn.talrozo;

import java.security.MessageDigest;

class TalrozoCryptoUtil {

	protected static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
