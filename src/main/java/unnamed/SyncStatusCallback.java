/*
 * Brings the server in line with the device push flag once a registration id is known. It
 * registers the token when the flag is on but the server version is not current. It unregisters
 * the token when the flag is off but the server version is current. Successful requests update the
 * stored server version so the next check sees the two agreeing, and errors and the retry count
 * are forwarded.
 */
package unnamed;

/**
 * 端末のGCM機能ON・OFFフラグとサーバー登録状態を同期するコールバック。<br/>
 * フラグがONでサーバー未登録ならデバイストークンを登録し、
 * フラグがOFFでサーバー登録済みならデバイストークンを削除する。<br/>
 * それ以外は何もせずに成功を返す。
 */
final class SyncStatusCallback implements RegistrationManager.RegistrationCallback {
    final ResponseListener callback;

    SyncStatusCallback(ResponseListener callback) {
        this.callback = callback;
    }

    @Override
    public void onRegistrationId(final String registrationId) {
        // If this test fails, the else-if reads the flag and version again. For example, with the
        // flag on and the version current, neither condition holds and the final branch runs.
        if (RegistrationManager.isPlayerPushEnabled() && !RegistrationManager.isServerRegistrationCurrent()) {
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
        } else if (!RegistrationManager.isPlayerPushEnabled() && RegistrationManager.isServerRegistrationCurrent()) {
            ResponseListener listener = new ResponseListener() {
                @Override
                public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] responseData) {
                    RegistrationManager.clearServerVersion();
                    callback.onSuccess(statusCode, headers, responseData);
                }

                @Override
                public void onError(int statusCode, String error, byte[] rawBody) {
                    callback.onError(statusCode, error, rawBody);
                }

                @Override
                public int getRetryCount() {
                    return callback.getRetryCount();
                }
            };
            DeviceTokenApi.unregisterToken(registrationId, listener);
        } else {
            // When nothing needs changing, the caller gets a synthetic 200 with no headers and an
            // empty JSON body. getAcceptedStatus replaces that body with its own status.
            callback.onSuccess(200, new ResponseHeader[]{}, TextCodec.EMPTY_JSON_BYTES);
        }

    }
}
