/*
 * Holds a track's artist, album and year tags. A Task subclass reads them in doInBackground by
 * feeding a MediaMetadataRetriever through setDataSource, and onPostExecute hands the result to a
 * TrackTagsListener.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.media.MediaMetadataRetriever;

public class TrackTags {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the source setDataSource() gives the retriever; null tags when unreadable. */
    abstract static class Task<Source> extends MetadataTask<Source, TrackTags> {
        private final TrackTagsListener listener;

        Task(TrackTagsListener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws Exception;

        @Override
        protected TrackTags doInBackground(Source... sources) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                // Only the first source is read. Any exception from it or from extraction makes
                // the result null, and the listener is still called with that null.
                setDataSource(retriever, sources[0]);
                TrackTags tags = new TrackTags();
                // A tag missing from the file stays null in the returned object.
                tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return tags;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackTags tags) {
            listener.onTagsRead(tags);
        }
    }
}
