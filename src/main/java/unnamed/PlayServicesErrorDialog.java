/*
 * A Runnable, posted by checkPlayServices, that shows the Google Play Services error dialog for a
 * recoverable result code over the current activity, using a fixed request code.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.GooglePlayServicesUtil;

import jp.obtarel.sakasho.core.SakashoSystem;

final class PlayServicesErrorDialog implements Runnable {
    final int errorCode;

    PlayServicesErrorDialog(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        final Activity activity = SakashoSystem.getActivity();
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 9000);
        dialog.show();
    }
}
