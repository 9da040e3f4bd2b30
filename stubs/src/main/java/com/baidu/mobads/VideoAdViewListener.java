// Stand-in for the Baidu ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.baidu.mobads;

public interface VideoAdViewListener {
    void onVideoStart();

    void onVideoPrepared();

    void onVideoFinish();

    void onVideoError();

    void onVideoClickAd();
}
