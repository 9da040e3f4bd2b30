package com.evdario.util.cache;

import android.content.Context;

import java.io.File;

/** Remembers the app's cache directory. */
public class BookFiles {
    private static Context context;
    private static String cacheDir;

    public static void initCache(Context context, String cacheDir) {
        BookFiles.context = context.getApplicationContext();
        BookFiles.cacheDir = cacheDir;
        new File(cacheDir).mkdirs();
    }
}
