package com.selratia.assil_new;

import android.os.Environment;

/** When the download cache may work, as the device's storage allows. */
public class CacheSettings {

    /** Space a download leaves free at the least, in bytes. */
    private static final long MIN_FREE_SPACE = 16L * 1024 * 1024;

    /** The cache works, and keeps its files, while the shared storage it lives on is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start: the cache works and its storage has room to spare. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled() && Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_SPACE;
    }
}
