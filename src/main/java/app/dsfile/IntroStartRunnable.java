/*
 * Runnable that starts the activity's license check with activity.licenseCallback. Any exception
 * is logged under IntroActivity.TAG and swallowed, so nothing reaches the thread running it.
 */
package app.dsfile;

import android.util.Log;

import com.brisazo.dsfile.IntroActivity;

public class IntroStartRunnable implements Runnable {

    public final IntroActivity activity;

    public IntroStartRunnable(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.licenseChecker.checkLicense(activity.licenseCallback);
        } catch (Exception e) {
            Log.e(IntroActivity.TAG, e.toString());
        }
    }
}
