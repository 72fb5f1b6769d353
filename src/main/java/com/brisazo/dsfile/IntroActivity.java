/*
 * Splash screen that sets up a license check and posts IntroStartRunnable one second after
 * onCreate. LicenseCallback handles the answer: allow posts MainLaunchRunnable after 100 ms, while
 * a refusal or an error shows a dialog that cannot be cancelled. The activity finishes itself
 * whenever it pauses, and onDestroy releases the checker, which therefore must already exist from
 * onCreate.
 */
package com.brisazo.dsfile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import app.dsfile.IntroExitListener;
import app.dsfile.IntroRetryListener;
import app.dsfile.IntroStartRunnable;
import app.dsfile.MainLaunchRunnable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.util.Base64;

import java.util.Date;

public class IntroActivity extends FragmentActivity {
    public static final String TAG = IntroActivity.class.getSimpleName();
    public LicenseChecker licenseChecker;
    public LicenseCheckerCallback licenseCallback;
    // placeholder salt; apply your own random salt bytes
    public static final byte[] salt = new byte[] { 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // タイムスタンプ取得
        Date date = new Date();
        // The key is "dsfile" plus the device's android_id plus the current time in milliseconds,
        // Base64-encoded. Because it includes the time, it differs on every launch.
        StringBuilder sb = new StringBuilder("dsfile");
        sb.append(Settings.Secure.getString(getContentResolver(), "android_id"));
        sb.append(date.getTime());
        String key = sb.toString();
        byte[] buf = key.getBytes();
        String key2 = Base64.encode(buf);

        licenseCallback = new LicenseCallback();
        // The policy is built with the salt, the package name and key2; the long string is passed
        // as the checker's encoded public key.
        licenseChecker = new LicenseChecker (this, new ServerManagedPolicy (this,
            new AESObfuscator(salt, getPackageName(), key2)),
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsM9D26fZfu3U3OfybbaIOrZRVllCYbNwTKUjfIXOnUoVcVRFuqc+zpyE+CUyJy9H7BRGOFlJyzlVouMfkFtouRoma60hIzTYgGfktxib3dmzWgQqIKSL7N6wYK+WugsEeC2vVTeZtbt5sj1QM9QmL0JRQ8qrkMvR2oLvcszbFz4HtYjddK8JeM6AUm1DUgQ1Txalmv27Vp8le87IsS8NvEkFJoa5TmAKwz7DKgioYUo/h00YDJ+rJ7+dYWWoick/wnmJBCoEOztUA+fiLR0UmQJVZYEoJYChW5M+r87NX4iOfeFNblbufk7mwitjuFcDXsDBB9IslaQYPVVtQrj4eQIDAQAB");

        // The check is not started here; IntroStartRunnable runs on the main looper after 1000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new IntroStartRunnable(this), 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        licenseChecker.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause means leaving the splash screen ends this activity.
        finish();
    }

    public class LicenseCallback implements LicenseCheckerCallback {
        public void allow(int reason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // A reply that arrives while the activity is finishing is ignored; otherwise the main
            // screen is launched 100 ms later on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new MainLaunchRunnable(IntroActivity.this, true), 100L);
        }

        public void dontAllow(int reason) {
            // A refusal while finishing ends the process with -1. Otherwise the dialog is shown
            // without the retry text.
            if (isFinishing()) {
                System.exit(-1);
            } else {
                IntroActivity.showLicenseDialog(IntroActivity.this, false);
            }
        }

        public void applicationError(int i) {
            // Same handling as dontAllow, but the dialog is shown in retry form.
            if (IntroActivity.this.isFinishing()) {
                System.exit(-1);
                return;
            }
            IntroActivity.showLicenseDialog(IntroActivity.this, true);
        }
    }


    /**
     * With arg1 true, the message is replaced by the retry body plus the notice, and a cancel
     * button wired to IntroExitListener is added. OK always uses IntroRetryListener with the same
     * flag, and since the dialog cannot be cancelled, the user must press a button.
     */
    public static void showLicenseDialog(IntroActivity activity, boolean arg1) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.unlicensed_dialog_title));
        builder.setMessage(activity.getString(R.string.unlicensed_dialog_body));
        builder.setCancelable(false);
        if (arg1) {
            builder.setMessage(activity.getString(R.string.unlicensed_dialog_retry_body)+
                "\n"+activity.getString(R.string.unlicensed_dialog_notice));
            builder.setNegativeButton(activity.getString(R.string.cancel_str), new IntroExitListener(activity));
        }
        builder.setPositiveButton(activity.getString(R.string.ok_str), new IntroRetryListener(activity,arg1));
        builder.show();
    }
}
