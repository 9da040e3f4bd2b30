// Stand-in for the Tencent (GDT) ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Never has an ad: loadAD reports onNoAD from the main looper. */
public class InterstitialAD {
    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener l) {
        listener = l;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onNoAD(501);
                }
            }
        });
    }

    /**
     * Does nothing here, whereas the real SDK displays the loaded ad.
     */
    public void show() {
    }
}
