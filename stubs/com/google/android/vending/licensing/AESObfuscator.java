/*
 * Stand-in for com.google.android.vending.licensing.AESObfuscator of the Play licensing library (LVL),
 * which no registry here serves. The licence checker stand-in stores no licence state, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
