package com.selratia.assil_new;

import android.os.Environment;

/** When the download cache may work, as the device's storage allows. */
public class CacheSettings {

    /** Space a download leaves free at the least, in bytes. */
    private static final long MIN_FREE_SPACE = 16L * 1024 * 1024;

    /** The cache works while the storage it lives on is there. */
    public static boolean isEnabled() {
        return isStorageAvailable();
    }

    /** The shared storage is mounted and can be written. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download may start: the storage is there and has room to spare. */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable() && Environment.getExternalStorageDirectory().getUsableSpace() > MIN_FREE_SPACE;
    }
}
