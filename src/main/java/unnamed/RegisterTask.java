/*
 * A background task that obtains a GCM registration id for the stored sender id and saves it with
 * the current app version. It retries after I/O errors with doubling pauses. When it ends it shuts
 * down the single-thread executor that runs it, and its result is what
 * RegistrationManager.getRegistrationId waits for.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import jp.obtarel.sakasho.core.SakashoSystem;

final class RegisterTask implements Callable {
    final ExecutorService executor;

    RegisterTask(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public Object call() throws Exception {
        return register();
    }

    private String register() throws Exception {
        String registrationId = "";
        try {
            long backoffTimeMs = 500;
            // Up to 5 attempts are made, and the loop stops early once register returns a
            // non-empty id. After failures the pauses are 500, 1000, 2000, 4000 and 8000 ms, about
            // 15.5 s in all, and then an empty string is returned.
            for (long i = 0; i < 5; i++) {
                if (!registrationId.isEmpty()) {
                    break;
                }
                try {
                    registrationId = RegistrationManager.gcm.register(RegistrationManager.getSenderId());
                    RegistrationManager.storeRegistrationId(SakashoSystem.getActivity(), registrationId);
                } catch (IOException e) {
                    SakashoSystem.isDebugEnabled();
                    new StringBuilder("Error ").append(e.getMessage());
                    try {
                        SakashoSystem.isDebugEnabled();
                        new StringBuilder("sleep...").append(backoffTimeMs);
                        Thread.sleep(backoffTimeMs);
                    } catch (InterruptedException e1) {
                        // pass
                    }
                    backoffTimeMs *= 2;
                }
            }

        } finally {
            // Shutting down in finally lets the executor's thread end even when an exception other
            // than IOException escapes.
            executor.shutdown();
        }
        return registrationId;
    }
}
