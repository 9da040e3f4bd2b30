/*
 * Creates the cache directory with any missing parents; the result of mkdirs is ignored, so an
 * existing folder and a failure both pass silently.
 */
package com.evdario.util.cache;

import android.content.Context;

import java.io.File;

/** Start-up setup of the app's cache directory. */
public class CacheSetup {

    public static void initCache(Context context, String cacheDir) {
        new File(cacheDir).mkdirs();
    }
}
