/*
 * Small readers over org.json objects that treat a missing key and a JSON null the same way, plus
 * two ways to copy selected keys into a fresh object: one from a raw UTF-8 body and one from an
 * already parsed object.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	private static final String TAG = JsonHelper.class.getSimpleName();

	private JsonHelper() {
	}

	/**
	 * isNull is true both for a missing key and for JSON null, so either returns defaultValue;
	 * other values come back in their string form, so 5 gives "5".
	 */
	public static String getStringOrDefault(JSONObject json, String name, String defaultValue) {
		if (!json.isNull(name)) {
			return json.optString(name);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Only an explicit JSON null yields null; a missing key reaches getString, which throws
	 * JSONException.
	 */
	public static String getNullableString(JSONObject json, String name) throws JSONException {
		if (json.has(name) && json.isNull(name)) {
			return null;
		}
		return json.getString(name);
	}

	/**
	 * A present value that optInt cannot read as a number comes back as 0, not null.
	 */
	public static Integer getNullableInt(JSONObject json, String name) {
		if (json.isNull(name)) {
			return null;
		}
		return json.optInt(name);
	}

	public static JSONObject extractSakashoParams(byte[] body) {
		JSONObject extracted = new JSONObject();

		if (body != null && body.length > 0) {
			String rawJson = TextCodec.decodeUtf8(body);
			try {
				JSONObject json = new JSONObject(rawJson);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (key.startsWith("SAKASHO_")) {
						extracted.put(key, json.get(key));
					}
				}
			} catch (JSONException e) {
				SakashoSystem.isDebugEnabled();
				new StringBuilder().append("Can't parse json: ").append(rawJson);
			}
		}

		return extracted;
	}

	/**
	 * Keeps the listed keys plus, when gatherCommonParams is true, every "SAKASHO_" key, even when
	 * it is not listed.
	 */
	public static JSONObject filterParams(JSONObject json, Set<String> keys, boolean gatherCommonParams) throws JSONException {
		JSONObject filtered = new JSONObject();

		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			// keys starting with "SAKASHO_" are kept when gatherCommonParams is true
			if (keys.contains(key) || (gatherCommonParams && key.startsWith("SAKASHO_"))) {
				filtered.put(key, json.get(key));
			}
		}

		return filtered;
	}

}
