package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * UTF-8 の変換と配列の join を提供する。
 * </p>
 */
public final class TextCodec {

	/** 空の JSON オブジェクト "{}" の UTF-8 データ。 */
	public static final byte[] EMPTY_JSON_BYTES = encodeUtf8("{}");

	/**
	 * Null input returns null instead of throwing.
	 */
	public static String decodeUtf8(byte[] utf8Value) {
		try {
			return utf8Value == null ? null : new String(utf8Value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// 発生しないはずのエラーなのでエラーチェックはしておらず、OSが対応していない場合等の
			// 異常な場合はRuntimeExceptionを投げる。
			throw new RuntimeException("Can't happen!", e);
		}
	}

	/**
	 * int[] を指定の区切り文字で join します。
	 * <p/>
	 * 例 [1,2,3] → ","で区切って → 1,2,3
	 */
	public static String joinInts(int[] ints, String separator) {
		// An empty array gives "". A null array throws NullPointerException. The separator goes
		// only between elements, so one element gives no separator.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ints.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(ints[i]);
		}
		return sb.toString();
	}

	/**
	 * long[] を指定の区切り文字で join します。
	 * <p/>
	 * 例 [1,2,3] → ","で区切って → 1,2,3
	 */
	public static String joinLongs(long[] longs, String separator) {
		// Same rules as joinInts. With a null separator, StringBuilder inserts the text "null".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < longs.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(longs[i]);
		}
		return sb.toString();
	}

	/**
	 * 指定された文字列を UTF-8 で byte[] にエンコードします。
	 */
	public static byte[] encodeUtf8(String value) {
		// Null input returns null.
		try {
			return value == null ? null : value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// 発生しないはずのエラーなのでエラーチェックはしておらず、OSが対応していない場合等の
			// 異常な場合はRuntimeExceptionを投げる。
			throw new RuntimeException("Can't happen!", e);
		}
	}

}
