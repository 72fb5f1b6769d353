/*
 * Stand-in for com.google.android.vending.licensing.Policy of the Play licensing library (LVL),
 * which no registry here serves. Only the response code the licence checker stand-in answers with.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;
}
