/*
 * Declares the callback that AudioCacheMap.setState calls when an entry's state changes.
 */
package com.belbetec.bestkaraokenewpllapa;

public interface BackgroundTask {

    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
