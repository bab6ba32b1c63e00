package com.belbetec.bestkaraokenewpllapa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
class RemoteTrackInfoTask extends TrackTags.Task<String> {
    RemoteTrackInfoTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
