/*
 * Given a registration id, registers it with the server unless the stored server version already
 * matches the current app version. In that matching case it reports success with an empty JSON
 * body and sends no request. When a request is needed, the local push flag is turned on first, and
 * the server version is marked current only after a successful response.
 */
package unnamed;

/**
 * サーバー未登録の場合、GCM機能ON・OFFフラグをONにしてデバイストークンをSakashoサーバーに登録するコールバック。<br/>
 * 登録済みの場合は何もせずに成功を返す。<br/>
 */
final class EnableCallback implements RegistrationManager.RegistrationCallback {
    final ResponseListener callback;

    EnableCallback(ResponseListener callback) {
        this.callback = callback;
    }

    @Override
    public void onRegistrationId(final String registrationId) {
        if (!RegistrationManager.isServerRegistrationCurrent()) {
            // The flag is set before the request is sent, so it stays on even if the registration
            // request fails.
            RegistrationManager.enablePlayerPush();
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onSuccess(int httpStatus, ResponseHeader[] headers, byte[] responseData) {
                    RegistrationManager.markServerVersionCurrent();
                    callback.onSuccess(httpStatus, headers, responseData);
                }

                @Override
                public void onError(int statusCode, String errorMessage, byte[] responseBody) {
                    callback.onError(statusCode, errorMessage, responseBody);
                }

                @Override
                public int getRetryCount() {
                    return callback.getRetryCount();
                }
            };
            DeviceTokenApi.registerToken(registrationId, listener);
        } else { // already registered on server
            // The reply is a synthetic 200 with no headers, so callers get the same success shape
            // whether or not a request was made.
            callback.onSuccess(200, new ResponseHeader[]{}, TextCodec.EMPTY_JSON_BYTES);
        }
    }
}
