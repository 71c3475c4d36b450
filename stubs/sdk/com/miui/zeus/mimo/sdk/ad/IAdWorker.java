/*
 * Stand-in for the Xiaomi Mimo ad SDK: loads and shows one ad. See README.md.
 */
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
    void loadAndShow(String codeId);

    void recycle();
}
