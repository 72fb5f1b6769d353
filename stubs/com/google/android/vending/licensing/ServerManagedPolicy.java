/*
 * Stand-in for com.google.android.vending.licensing.ServerManagedPolicy of the Play licensing library (LVL),
 * which no registry here serves. It keeps no cached licence: the licence checker stand-in never asks it.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
