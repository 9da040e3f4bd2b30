// Stand-in for the download helper of a modified Volley "ext" library that no registry serves:
// plain HttpURLConnection on a worker thread, every callback posted to the main looper.
package com.android.volley.ext.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ext.HttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {
    private static Context appContext;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Raised by cancelAllRequest; a download started under an older value stops and reports nothing more. */
    private volatile int generation;

    public HttpTools(Context context) {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Downloads url into targetPath (from byte 0, overwriting). onLoading(count, current) is
     * reported repeatedly; the one call with current >= count comes after the file is closed.
     */
    public Thread download(final String url, final String targetPath, boolean isResume,
            final HttpCallback callback) {
        final int gen = generation;
        Thread worker = new Thread() {
            public void run() {
                post(gen, new Runnable() { public void run() { callback.onStart(); } });
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    int code = conn.getResponseCode();
                    if (code / 100 != 2) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    final long total = conn.getContentLengthLong();
                    File target = new File(targetPath);
                    if (target.getParentFile() != null) {
                        target.getParentFile().mkdirs();
                    }
                    long current = 0;
                    long lastReport = 0;
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(target, false);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            if (gen != generation) {
                                return;
                            }
                            out.write(buf, 0, n);
                            current += n;
                            if ((total <= 0 || current < total) && current - lastReport >= 65536) {
                                lastReport = current;
                                final long now = current;
                                post(gen, new Runnable() { public void run() { callback.onLoading(total, now); } });
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (total > 0 && current < total) {
                        throw new IOException("Connection closed at " + current + " of " + total + " bytes");
                    }
                    final long done = current;
                    final long count = total > 0 ? total : done;
                    post(gen, new Runnable() { public void run() { callback.onLoading(count, done); } });
                    post(gen, new Runnable() { public void run() { callback.onResult(targetPath); } });
                } catch (final Exception e) {
                    post(gen, new Runnable() { public void run() { callback.onError(e); } });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                post(gen, new Runnable() { public void run() { callback.onFinish(); } });
            }
        };
        worker.start();
        return worker;
    }

    private void post(final int gen, final Runnable r) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (gen == generation) {
                    r.run();
                }
            }
        });
    }

    /** Stops running downloads; their remaining callbacks are dropped. */
    public void cancelAllRequest() {
        generation++;
    }

    public void quitDownloadQueue() {
        generation++;
    }
}
