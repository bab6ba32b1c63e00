package com.belbetec.bestkaraokenewpllapa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track from its file descriptor, which it closes. */
class AssetTrackInfoTask extends TrackTags.Task<AssetFileDescriptor> {
    AssetTrackInfoTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try (fd) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }
}
