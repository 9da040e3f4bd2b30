// Stand-in for the Tencent (GDT) ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
