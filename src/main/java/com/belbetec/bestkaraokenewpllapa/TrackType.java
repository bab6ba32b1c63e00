package com.belbetec.bestkaraokenewpllapa;

// The kinds of track in the *_track_types arrays ("asset", "url", "live", "podcast").
public enum TrackType {
    ASSET, URL, LIVE, PODCAST;

    public boolean isLiveStream() {
        return this == LIVE;
    }
}
