/*
 * Dialog handler that, depending on retryable, either goes on to the main screen or ends the
 * process.
 */
package app.dsfile;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.brisazo.dsfile.IntroActivity;

public class IntroRetryListener implements DialogInterface.OnClickListener {

    public final IntroActivity activity;
    public final boolean retryable;

    public IntroRetryListener(IntroActivity activity, boolean retryable) {
        this.activity = activity;
        this.retryable = retryable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The launch is posted to the main looper 100 ms later, so it runs on the UI thread after
        // this click handler has returned.
        if (retryable) {
            // Opens the main screen without a license marker
            new Handler(Looper.getMainLooper()).postDelayed(new MainLaunchRunnable(activity, false), 100L);
        } else {
            System.exit(-1);
        }
    }
}
