/*
 * Stand-in for com.google.android.vending.licensing.LicenseCheckerCallback of the Play licensing library (LVL),
 * which no registry here serves. Only the callbacks the app implements.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
