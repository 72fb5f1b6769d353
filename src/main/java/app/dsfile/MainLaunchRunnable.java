/*
 * Runnable that opens MainActivity and finishes the intro screen, optionally adding a "license"
 * extra built from the device's ANDROID_ID.
 */
package app.dsfile;

import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import com.brisazo.dsfile.IntroActivity;
import com.brisazo.dsfile.MainActivity;

//主动启动主界面Runnable
public class MainLaunchRunnable implements Runnable {

    public final IntroActivity activity;
    public final boolean withLicense;

    public MainLaunchRunnable(IntroActivity activity, boolean withLicense) {
        this.activity = activity;
        this.withLicense = withLicense;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // 带授权码标识启动
        if (withLicense) {
            // The string is "dsfile", then the ANDROID_ID, then 29 in decimal, so an id value abc
            // gives dsfileabc29.
            String lc = new StringBuilder().append("dsfile")
                    .append(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .append(29).toString();
            // Only NO_PADDING is set, so no trailing '=' is written but the default line wrapping
            // stays. Any check must encode the same way to match.
            String b = Base64.encodeToString(lc.getBytes(), Base64.NO_PADDING);
            intent.putExtra("license", b);
        }
        activity.startActivity(intent);
        // finish comes after startActivity so that the intro screen leaves the back stack.
        activity.finish();
    }
}
