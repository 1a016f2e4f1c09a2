package to.uploaded.client.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class CodecUtil {

	/**
	 * SHA-1 of the UTF-8 bytes of the text, as lower-case hex.
	 */
	public static String sha1(final String text) throws NoSuchAlgorithmException {
		final StringBuilder hex = new StringBuilder();
		for (final byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(java.nio.charset.Charset.forName("UTF-8")))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Value of a Cookie header for the given cookies, e.g. "PHPSESSID=abc; login=def".
	 */
	public static String cookieValue(final Map<String, String> cookies) {
		final StringBuilder value = new StringBuilder();
		for (final Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (value.length() > 0) {
				value.append("; ");
			}
			value.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return value.toString();
	}
}
