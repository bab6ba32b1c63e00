package com.belbetec.bestkaraokenewpllapa;

import android.os.Environment;

// Whether the storage that holds the cache folder can be written / read.
public final class CachePrefs {

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canUseCache() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
