// Stand-in for the Baidu ad SDK (no registry serves it): shows nothing and reports "no ad".
package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** An empty banner view; after a listener is set it reports onAdFailed from the main looper. */
public class AdView extends View {
    private AdViewListener listener;
    private boolean destroyed;

    public AdView(Context context, String placeId) {
        super(context);
        setVisibility(View.GONE);
    }

    public static void setAppSid(Context context, String sid) {
    }

    public static void setAppSec(Context context, String sec) {
    }

    public void setListener(AdViewListener l) {
        listener = l;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onAdFailed("no ad");
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
