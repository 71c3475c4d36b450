/*
 * Stand-in for the Xiaomi Mimo ad SDK, which no registry serves: just the members XiaomiFeed calls.
 * It shows no real ads. See README.md.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class MimoSdk {
    private static boolean ready = false;

    public static void init(Context context, String appId, String appKey, String appToken) {
        ready = true;
    }

    public static boolean isSdkReady() {
        return ready;
    }
}
