// Stand-in for the Baidu ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** An empty video ad view; requestAd reports onVideoError from the main looper. */
public class VideoAdView extends View {
    public enum VideoDuration {
        DURATION_30_SECONDS
    }

    public enum VideoSize {
        SIZE_16x9
    }

    private VideoAdViewListener listener;

    public VideoAdView(Context context, String placeId) {
        super(context);
    }

    public void setListener(VideoAdViewListener l) {
        listener = l;
    }

    public void requestAd(VideoAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onVideoError();
                }
            }
        });
    }

    public void startVideo() {
    }
}
