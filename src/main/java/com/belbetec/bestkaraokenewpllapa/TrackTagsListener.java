package com.belbetec.bestkaraokenewpllapa;

public interface TrackTagsListener {
    /** On the main thread; tags is null when the track's tags could not be read. */
    void onTagsRead(TrackTags tags);
}
