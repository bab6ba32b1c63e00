/*
 * Holds a fixed list of AudioItems with a current index, and walks it in list order or in a
 * shuffled order kept in a parallel permutation array. AudioService moves through it with advance
 * and previous, which honour the play order and repeat mode, and reads the current item to play
 * it. PlaylistBuilder gathers tracks from resource arrays, expanding podcast entries by fetching
 * their RSS feeds, and builds the Playlist; PlaylistSerializer writes a playlist to a private JSON
 * file and rebuilds it through the builder. Both nested classes carry a volatile State so another
 * thread can cancel a long build or load.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

// A list of tracks with a current track, a play order and a repeat mode.
public class Playlist {
    public enum SaveMode { AUTOMATIC }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL: next button; AUTOMATIC: end of track
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String version;
    public String audioFolder;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track; the field is public and may hold an out-of-range value, so
     * readers go through getCurrentIndex, which maps it to -1.
     */
    public int currentTrackIndex = -1;
    /**
     * Milliseconds AudioService seeks to at the start of a track when autoResume is on.
     */
    public int playbackPosition;
    /**
     * Kept in step by AudioService.setState while this is the service's playlist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Never changed after construction, so order always has one slot per item and positions stay
     * in range.
     */
    private final List<AudioItem> items;
    private int[] order; // the shuffled order, followed under PlayOrder.SHUFFLE

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // order starts as the identity 0..n-1 and only shuffle changes it.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /**
     * True as soon as any type string equals PODCAST ignoring case.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TrackType.PODCAST.name().equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentTrackIndex) ? currentTrackIndex : -1;
    }

    /**
     * Example: with 5 items, setCurrentIndex(7) or setCurrentIndex(-3) leaves -1.
     */
    public void setCurrentIndex(int index) {
        currentTrackIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrackIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first item that isSameItem matches, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    /**
     * Objects.equals lets a null uri match an item whose uri is null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // Compares ids only, so two playlists whose ids are both null count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the permutation arrays element by element, whatever the current play order.
        return other != null && Arrays.equals(order, other.order);
    }

    // A new random order that starts with the current track.
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffled.add(i);
        Collections.shuffle(shuffled);
        int current = getCurrentIndex();
        if (current != -1) {
            // remove(Object) drops the value current, not the element at position current, before
            // it is put first. Example: 4 items, current 2, shuffled [3,2,0,1] becomes [2,3,0,1].
            shuffled.remove(Integer.valueOf(current));
            shuffled.add(0, current);
        }
        for (int i = 0; i < order.length; i++)
            order[i] = shuffled.get(i);
    }

    private int indexAt(int position) {
        // Maps a position in play order to an item index; in SEQUENTIAL order they are equal.
        return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        // Reverse of indexAt by linear search; -1 for index -1 or an index not in order.
        if (playOrder != PlayOrder.SHUFFLE)
            return index;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    public boolean previous() {
        int count = items.size();
        if (count == 0)
            return false;
        int position = positionOf(getCurrentIndex());
        // Ignores the repeat mode and wraps from the first position (or no current track) to the
        // last. Example: 5 tracks in list order, current 0, becomes 4; current 3 becomes 2.
        currentTrackIndex = indexAt(position <= 0 ? count - 1 : position - 1);
        return true;
    }

    // Moves to the next track; false when there is none to go on to.
    public boolean advance(AdvanceMode mode) {
        int count = items.size();
        int current = getCurrentIndex();
        if (count == 0)
            return false;
        // Repeat-one at the end of a track keeps the current index and returns true, so the same
        // track plays again.
        if (current != -1 && mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        int position = positionOf(current);
        // From the last position, a MANUAL advance or repeat-all wraps to position 0. Example: 3
        // tracks, current 2, AUTOMATIC with OFF returns false; with ALL_TRACKS the index becomes
        // 0.
        if (position + 1 >= count) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return false;
            position = -1;
        }
        // No current track gives position -1, so advance starts at position 0. Under shuffle with
        // order [2,0,1] and current 0, position 1 leads to index 1.
        currentTrackIndex = indexAt(position + 1);
        return true;
    }

    public static class PlaylistBuilder {
        public String path;
        public SaveMode saveMode;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public int currentTrackIndex = -1;
        public int playbackPosition;
        public String title;
        public String description;
        public String author;
        public String version;

        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the add loops.
         */
        private volatile PlaylistSerializer.State state = PlaylistSerializer.State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        // Adds the tracks in order; each podcast track becomes the episodes of its feed.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING; a cancelled builder stays cancelled and its loop does
            // not run.
            if (state == PlaylistSerializer.State.PENDING)
                state = PlaylistSerializer.State.RUNNING;
            // titles, descriptions and types are indexed in step with files, so each must be at
            // least as long. Feeds open network connections, so this must run off the main thread.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Trimmed and upper-cased in Locale.US, so " podcast " parses as PODCAST; an
                // unknown name throws IllegalArgumentException.
                TrackType type = TrackType.valueOf(types[i].trim().toUpperCase(Locale.US));
                if (type == TrackType.PODCAST)
                    addFeed(files[i]);
                else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            // A cancel during the loop leaves CANCELLED instead of FINISHED.
            if (!isCancelled())
                state = PlaylistSerializer.State.FINISHED;
            return this;
        }

        // Reads an RSS feed: each <item> with an <enclosure url> becomes a url track.
        private void addFeed(String feedUrl) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Connect and read each give up after 15 seconds, which bounds how long one feed
                // can hold the builder.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem item = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                         event = parser.next()) {
                        // getName is null for text events; the string comparisons then fail, so
                        // those events are skipped.
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // Title and description tags outside an item, such as the channel's
                            // own, are ignored because item is null there.
                            if ("item".equals(tag))
                                item = new AudioItem(null, null, null, TrackType.URL);
                            else if (item != null && "title".equals(tag))
                                item.title = parser.nextText();
                            else if (item != null && "description".equals(tag))
                                item.description = parser.nextText();
                            else if (item != null && "enclosure".equals(tag))
                                item.uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                            // An item without an enclosure url is dropped because there is nothing
                            // to play.
                            if (item.uri != null)
                                items.add(item);
                            item = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // A failed feed is logged and skipped; items already read from it stay, and the
                // remaining tracks are still added.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            // Copies the list, so later builder additions do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.audioFolder = path;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.currentTrackIndex = currentTrackIndex;
            playlist.playbackPosition = playbackPosition;
            // Runs after currentTrackIndex is set, so the current track leads the new random
            // order; each build gives a new order.
            if (playOrder == PlayOrder.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistSerializer.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistSerializer.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistSerializer.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistSerializer.State.CANCELLED;
        }
    }

    // Reads and writes a playlist file (JSON) in the app's files.
    public static class PlaylistSerializer {
        /**
         * Life cycle shared by PlaylistBuilder and PlaylistSerializer.
         */
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread stops a running load.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch of the last save, or as read from the file by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistSerializer() {
        }

        public PlaylistSerializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A serializer cancelled before starting returns at once and stays CANCELLED.
            if (isCancelled())
                return;
            state = State.RUNNING;
            // The whole file is collected before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads is still decoded correctly; an IOException while reading
            // propagates to the caller.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // optString with a null fallback turns missing keys into null, matching save,
                // which leaves out fields that are null.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.version = json.optString("version", null);
                builder.path = json.optString("audioFolder", null);
                // playOrder, repeatMode, currentTrackIndex, playbackPosition, items, each track's
                // type and timestamp are required; a missing one throws JSONException and sets
                // FAILED, while an unknown enum name throws IllegalArgumentException, which is not
                // caught here.
                builder.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.currentTrackIndex = json.getInt("currentTrackIndex");
                builder.playbackPosition = json.getInt("playbackPosition");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel during the item loop returns with playlist unchanged and state
                    // CANCELLED.
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Items go straight into the builder's list, so stored podcast episodes are
                    // not fetched again and the builder's own state stays PENDING.
                    builder.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = builder.build();
                // playlist is set even when a cancel arrives at this point; only the state shows
                // the cancel.
                if (!isCancelled())
                    state = State.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value stores nothing, so null fields are absent
                    // from the file.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("version", playlist.version).put("audioFolder", playlist.audioFolder)
                        .put("playOrder", playlist.playOrder.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentTrackIndex", playlist.currentTrackIndex)
                        .put("playbackPosition", playlist.playbackPosition).put("items", tracks);
                // MODE_PRIVATE replaces any existing file of that name, readable only by this app.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors leave FAILED and reach the caller as IOException, the same type as
                // write errors.
                throw new IOException(e);
            }
        }
    }
}
