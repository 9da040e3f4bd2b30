// Stand-in for the Tencent (GDT) ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
    public abstract void onADReceiv();

    public abstract void onNoAD(int errorCode);
}
