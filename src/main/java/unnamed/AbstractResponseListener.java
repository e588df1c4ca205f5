/*
 * Routes request results through SakashoSystem and on to subclass hooks. The public callbacks wrap
 * handleSuccess and handleError in a Runnable for SakashoSystem.execute. The constructor also
 * builds mainThreadListener, a second listener that forwards results to the wrapped delegate,
 * either directly or through SakashoSystem.post, depending on SakashoSystem.isOnUnity. Both
 * listeners take their retry count from that same delegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Subclasses implement handleSuccess/handleError. The public callbacks only pass those calls to
 * SakashoSystem.execute.
 */
public abstract class AbstractResponseListener implements ResponseListener {
    /**
     * Built once in the constructor and bound to the same delegate field. Subclasses can reach it
     * because it is protected, which gives them a listener whose results reach the delegate by the
     * route chosen in its callbacks.
     */
    protected ResponseListener mainThreadListener;
    ResponseListener delegate;

    public AbstractResponseListener(final ResponseListener delegate) {
        this.delegate = delegate;

        this.mainThreadListener = new ResponseListener() {
            public final void onSuccess(final int status, final ResponseHeader[] resHeaders, final byte[] cookedResponse) {
                final Runnable r = new Runnable() {

                    public final void run() {
                        AbstractResponseListener.this.delegate.onSuccess(status, resHeaders, cookedResponse);
                    }
                };
                // On Unity the delegate is called immediately on the current thread. Otherwise the
                // runnable is passed to SakashoSystem.post with true.
                if (SakashoSystem.isOnUnity()) {
                    r.run();
                } else {
                    SakashoSystem.post(r, true);
                }
            }

            public final void onError(final int status, final String reason, final byte[] cookedResponseBody) {
                final Runnable r = new Runnable() {

                    public final void run() {
                        AbstractResponseListener.this.delegate.onError(status, reason, cookedResponseBody);
                    }
                };
                if (SakashoSystem.isOnUnity()) {
                    r.run();
                } else {
                    SakashoSystem.post(r, true);
                }
            }

            // The retry count is not stored here; each call reads the delegate's current value, as
            // getRetryCount below also does.
            public final int getRetryCount() {
                return AbstractResponseListener.this.delegate.getRetryCount();
            }
        };
    }

    /**
     * The subclass is not called directly: handleSuccess runs only when SakashoSystem.execute runs
     * the Runnable, using the arguments captured as final locals.
     */
    public final void onSuccess(final int status, final ResponseHeader[] resHeaders, final byte[] cookedResponseBody) {
        SakashoSystem.execute(new Runnable() {

            public final void run() {
                AbstractResponseListener.this.handleSuccess(status, resHeaders, cookedResponseBody);
            }
        });
    }

    public final void onError(final int status, final String reason, final byte[] cookedResponseBody) {
        SakashoSystem.execute(new Runnable() {

            public final void run() {
                AbstractResponseListener.this.handleError(status, reason, cookedResponseBody);
            }
        });
    }

    public final int getRetryCount() {
        return delegate.getRetryCount();
    }

    public abstract void handleSuccess(final int status, final ResponseHeader[] resHeaders, final byte[] cookedResponseBody);

    public abstract void handleError(final int status, final String reason, final byte[] cookedResponseBody);
}
