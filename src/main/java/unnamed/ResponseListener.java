/*
 * Callback contract: success with headers, error with a reason, and a retry count.
 */
package unnamed;

public interface ResponseListener {

    public void onSuccess(int status, ResponseHeader[] resHeaders, byte[] body);

    public void onError(int status, String reason, byte[] body);

    public int getRetryCount();
}
