/*
 * Stand-in for com.google.android.vending.licensing.LicenseChecker of the Play licensing library (LVL),
 * which no registry here serves, and for the Play licence server behind it. There is no licence server here,
 * so every check is refused: checkLicense always answers dontAllow(Policy.NOT_LICENSED) on the calling thread.
 * No setting, key or date makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkLicense(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
