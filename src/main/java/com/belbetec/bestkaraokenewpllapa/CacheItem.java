package com.belbetec.bestkaraokenewpllapa;

import java.io.Serializable;

// The cache entry of one track: its state, and its file once downloaded.
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    // Name of the file in the cache folder
    public String fileName;
    int progress;
    // Time of the last change, so that a merge keeps the most recent entry
    long timestamp;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
