package codec.base64;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 decoding for keys kept in remote config.
 */
public final class Base64Coder {
	private Base64Coder() {
	}

	/**
	 * Decodes standard Base64; line breaks and other whitespace are ignored.
	 *
	 * @throws IOException when s is not valid Base64
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
