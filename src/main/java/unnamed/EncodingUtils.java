/*
 * Static encoding helpers: UTF-8 URL encoding of a single string or of a joined list, and Base64
 * conversion, where null input gives null.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EncodingUtils {
	/**
	 * エンコードをおこないます。エンコードは UTF-8 の URL エンコードです。（内部でスペースは + に変換されます。要注意）<br/>
	 *
	 * @param str エンコード対象文字列
	 * @return 変換後の文字列
	 */
	public static String urlEncode(String str) {
		try {
			// UTF-8 is always supported by the platform, so the catch is not expected to run.
			return str == null ? null : URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Can't happen!", e);
		}
	}

	public static String joinUrlEncoded(String[] strs, String glue) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strs.length; ++i) {
			if (i > 0) {
				sb.append(glue);
			}
			// Each element is encoded before it is joined, so the glue stays unencoded: {"a
			// b","x,y"} with glue "," gives "a+b,x%2Cy".
			sb.append(urlEncode(strs[i]));
		}
		return sb.toString();
	}

	public static String base64Encode(byte[] bin) {
		return bin == null ? null : Base64.encodeToString(bin, Base64.NO_WRAP);
	}

	public static byte[] base64Decode(String str) {
		try {
			// Malformed Base64 yields an empty array instead of an exception, so an empty result
			// can mean either empty or malformed input.
			return str == null ? null : Base64.decode(str, Base64.DEFAULT);
		} catch (Throwable t) {
			return new byte[0];
		}
	}

	public static byte[] base64DecodeRange(byte[] bin, int offset, int len) {
		try {
			return bin == null ? null : Base64.decode(bin, offset, len, Base64.DEFAULT);
		} catch (Throwable t) {
			return new byte[0];
		}
	}

}
