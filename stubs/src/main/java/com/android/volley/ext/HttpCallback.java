// Stand-in for the callback type of a modified Volley "ext" library that no registry serves.
// Callbacks of HttpTools, all delivered on the main thread.
package com.android.volley.ext;

public interface HttpCallback {
    void onStart();

    void onFinish();

    void onResult(String result);

    void onError(Exception e);

    void onCancelled();

    /** count = total bytes (or -1 when unknown), current = bytes written so far. */
    void onLoading(long count, long current);
}
