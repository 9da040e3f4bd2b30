package com.evdario.io;

import android.os.Environment;

import com.evdario.util.StringUtils;

import java.io.File;

/** Storage locations. */
public class StorageInfo {

    /** External storage root without a trailing "/", or null when it is not mounted. */
    public static String getExternalDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** The app's data dir without a trailing "/". */
    public static String getDataDir() {
        return StringUtils.appContext.getApplicationInfo().dataDir;
    }

    public static long getModifiedTime(String path) {
        return new File(path).lastModified();
    }
}
