// Stand-in for the Tencent (GDT) ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.qq.e.ads.interstitial;

public abstract class AbstractInterstitialADListener {
    public abstract void onNoAD(int errorCode);

    public abstract void onADReceive();
}
