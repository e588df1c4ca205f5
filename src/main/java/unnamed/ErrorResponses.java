/*
 * Builds and takes apart JSON error bodies. buildErrorJson and buildErrorResponse wrap a message
 * into an error_detail object and parse any server body, then hand both to composeErrorJson, which
 * writes the final JSON text. The extract methods read error_code and error_detail back out of a
 * raw UTF-8 body and fall back to defaults when these are absent or the body can't be parsed.
 */
package unnamed;

import java.util.Iterator;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponses {

	private static final String TAG = ErrorResponses.class.getSimpleName();

	private ErrorResponses() {
	}

	public static String buildErrorJson(String errorCode, String message) {
		return buildErrorResponse(ErrorCode.GENERIC_ERROR.statusCode, errorCode, message, null);
	}

	/**
	 * A null message yields no error_detail key, and a null or empty body adds no server keys.
	 */
	public static String buildErrorResponse(int httpStatusCode, String errorCode, String message, byte[] body) {
		JSONObject detail = null;
		if (message != null) {
			detail = new JSONObject();
			try {
				detail.put("message", message);
			} catch (JSONException e) {
				SakashoSystem.isDebugEnabled();
				new StringBuilder().append("Can't happen! Can't construct JSON: ").append("key=").append("message")
						.append(", value=").append(message);
			}
		}
		return buildErrorResponseWithBody(httpStatusCode, errorCode, detail, body);
	}

	/**
	 * A body that is not a JSON object is dropped, so the result then holds only the error code
	 * and detail.
	 */
	private static String buildErrorResponseWithBody(int httpStatusCode, String errorCode, JSONObject detail, byte[] body) {
		JSONObject serverErrorJson = null;
		if (body != null && body.length > 0) {
			String rawJson = TextCodec.decodeUtf8(body);
			try {
				serverErrorJson = new JSONObject(rawJson);
			} catch (JSONException e) {
				SakashoSystem.isDebugEnabled();
				new StringBuilder().append("Can't parse response json: ").append(rawJson);
			}
		}
		return composeErrorJson(errorCode, detail, serverErrorJson);
	}

	public static String composeErrorJson(String errorCode, JSONObject detail, JSONObject serverErrorJson) {
		JSONObject json = new JSONObject();
		try {
			// Server keys are copied first so that error_code and error_detail, set below,
			// overwrite any same-named server keys: a server body with error_code "X" and an
			// errorCode of "Y" gives "Y".
			if (serverErrorJson != null) {
				Iterator<String> keys = serverErrorJson.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = serverErrorJson.opt(key);
					if (value != null) {
						json.put(key, value);
					}
				}
			}
			if (errorCode != null) {
				json.put("error_code", errorCode);
			}
			if (detail != null) {
				json.put("error_detail", detail);
			}
		} catch (JSONException e) {
			throw new RuntimeException("Can't happen!", e);
		}
		return json.toString();
	}

	/**
	 * A non-null errorResponseType is returned unchanged without reading the body; otherwise the
	 * body's error_code is used, and the generic error code when that is also absent.
	 */
	public static String extractErrorCode(String errorResponseType, byte[] body) {
		String errorCode = errorResponseType;
		if (errorCode == null) {
			if (body != null && body.length > 0) {
				String rawJson = TextCodec.decodeUtf8(body);
				try {
					JSONObject json = new JSONObject(rawJson);
					errorCode = JsonHelper.getStringOrDefault(json, "error_code", null);
				} catch (JSONException e) {
					SakashoSystem.isDebugEnabled();
					new StringBuilder().append("Can't parse response json: ").append(rawJson);
				}
			}
			if (errorCode == null) {
				errorCode = ErrorCode.GENERIC_ERROR.code;
			}
		}
		return errorCode;
	}

	/**
	 * A null type matches no branch and yields null, as does any code other than the three listed.
	 */
	public static ErrorCode findErrorType(String errorResponseType) {
		ErrorCode errorType;
		if (ErrorCode.INVALID_PARAMETER.code.equals(errorResponseType) || ErrorCode.INVALID_REQUEST.code.equals(errorResponseType)) {
			errorType = ErrorCode.INVALID_ARGUMENT;
		} else if (ErrorCode.TRANSLATABLE_SERVER_ERROR.code.equals(errorResponseType)) {
			errorType = ErrorCode.TRANSLATED_ERROR;
		} else {
			errorType = null;
		}
		return errorType;
	}

	public static JSONObject extractErrorDetail(byte[] body) {
		JSONObject detail = null;
		if (body != null && body.length > 0) {
			String rawJson = TextCodec.decodeUtf8(body);
			try {
				JSONObject json = new JSONObject(rawJson);
				detail = json.optJSONObject("error_detail");
			} catch (JSONException e) {
				SakashoSystem.isDebugEnabled();
				new StringBuilder().append("Can't parse response json: ").append(rawJson);
			}
		}
		// Never returns null: a missing, unparsable or non-object error_detail becomes an empty
		// object.
		if (detail == null) {
			detail = new JSONObject();
		}
		return detail;
	}

}
