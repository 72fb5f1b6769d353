/*
 * Stand-in for com.google.android.vending.licensing.util.Base64 of the Play licensing library (LVL),
 * which no registry here serves. Only encode(byte[]): plain Base64 with padding and no line breaks.
 */
package com.google.android.vending.licensing.util;

public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
