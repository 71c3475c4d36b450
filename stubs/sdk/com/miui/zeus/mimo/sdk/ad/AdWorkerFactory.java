/*
 * Stand-in for the Xiaomi Mimo ad SDK. Its worker puts one plain placeholder view into the
 * container in place of an ad, and reports to the listener as the SDK would. See README.md.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {

    /**
     * This stub never uses adType. loadAndShow adds the same placeholder and calls onAdPresent at
     * once, with nothing loaded over the network.
     */
    public static IAdWorker getAdWorker(final Context context, final ViewGroup container,
                                        final MimoAdListener listener, AdType adType) {
        return new IAdWorker() {
            private View adView;

            @Override
            public void loadAndShow(String codeId) {
                if (codeId == null || codeId.isEmpty()) {
                    listener.onAdFailed("no code id");
                    return;
                }
                TextView placeholder = new TextView(context);
                placeholder.setText("Ad");
                placeholder.setTextColor(Color.BLACK);
                placeholder.setBackgroundColor(Color.LTGRAY);
                placeholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAdClick();
                    }
                });
                adView = placeholder;
                container.addView(adView);
                listener.onAdPresent();
            }

            @Override
            public void recycle() {
                if (adView != null) {
                    container.removeView(adView);
                    adView = null;
                    listener.onAdDismissed();
                }
            }
        };
    }
}
