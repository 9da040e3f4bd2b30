// Stand-in for the Tencent (GDT) ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** An empty banner; loadAD reports onNoAD from the main looper. */
public class BannerView extends View {
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        setVisibility(View.GONE);
    }

    public void setRefresh(int seconds) {
    }

    public void setShowClose(boolean show) {
    }

    public void setADListener(AbstractBannerADListener l) {
        listener = l;
    }

    /**
     * Always fails with 501 and never requests an ad, unlike the real SDK.
     */
    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onNoAD(501);
                }
            }
        });
    }
}
