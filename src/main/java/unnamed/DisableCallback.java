/*
 * Once a registration id is available, asks the server to delete that token and then forwards the
 * result. The stored server registration version is cleared only when the response succeeds.
 * Errors and the retry count pass through unchanged.
 */
package unnamed;

/**
 * デバイストークンをSakashoサーバーから削除し、成功時にサーバー登録バージョンを消去するコールバック。
 */
final class DisableCallback implements RegistrationManager.RegistrationCallback {
    final ResponseListener callback;

    DisableCallback(ResponseListener callback) {
        this.callback = callback;
    }

    @Override
    public void onRegistrationId(final String registrationId) {
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onSuccess(int httpStatus, ResponseHeader[] headers, byte[] responseData) {
                // Clearing before forwarding means isServerRegistrationCurrent already reads false
                // when the caller's onSuccess runs.
                RegistrationManager.clearServerVersion();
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
        DeviceTokenApi.unregisterToken(registrationId, listener);
    }
}
