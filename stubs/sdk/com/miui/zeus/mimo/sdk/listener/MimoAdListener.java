/*
 * Stand-in for the Xiaomi Mimo ad SDK: the ad events a worker reports. See README.md.
 */
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
    void onAdLoaded(int size);

    void onAdFailed(String message);

    void onAdPresent();

    void onAdDismissed();

    void onAdClick();

    void onStimulateSuccess();
}
