/*
 * Reports errors to a listener as an ErrorCode's status code, a null second argument and a UTF-8
 * JSON error body.
 */
package unnamed;

import org.json.JSONObject;

public final class ResponseSender {

	public static void sendDefaultError(ResponseListener listener, String message) {
		sendErrorWithMessage(listener, ErrorCode.GENERIC_ERROR, message);
	}

	public static void sendErrorWithMessage(ResponseListener listener, ErrorCode errorCode, String message) {
		// A null listener means the error is silently dropped.
		if (listener != null) {
			listener.onError(errorCode.statusCode, null, TextCodec.encodeUtf8(ErrorResponses.buildErrorJson(errorCode.code, message)));
		}
	}

	/**
	 * Keys in json are kept unless error_code or error_detail overwrites them.
	 */
	public static void sendErrorWithDetail(ResponseListener listener, ErrorCode errorCode, JSONObject detail, JSONObject json) {
		if (listener != null) {
			listener.onError(errorCode.statusCode, null, TextCodec.encodeUtf8(ErrorResponses.composeErrorJson(errorCode.code, detail, json)));
		}
	}

}
