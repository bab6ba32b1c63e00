/*
 * Keeps the index of cached tracks in memory as a concurrent map from track uri to CacheItem, and
 * persists it with read and write as a serialized HashMap in a private app file. Every setter goes
 * through change, which creates a missing entry and stamps it with the current time; mergeFrom
 * compares those stamps to keep the newer entry. Only file names are stored, and getPath and
 * newPath join them to the fixed audio folder on external storage.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The cache index: track uri -> CacheItem.
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * Concurrent, so entries can be changed from several threads while mergeFrom or isUsedByOther
     * iterate without ConcurrentModificationException.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    DeleteListener deleteListener;
    BackgroundTask.StatusCallback statusCallback;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // The item of key, created if absent, marked as changed now
    private CacheItem change(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        // The stamp moves even when the value set is unchanged, so a setState to the same state
        // still makes this entry win a later merge.
        item.timestamp = System.currentTimeMillis();
        return item;
    }

    public final boolean isAvailable(String key) {
        return items.containsKey(key);
    }

    public final boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public final CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh, unstored item: state NONE and downloaded false instead of
        // null, and changes to it are not kept.
        return item != null ? item : CacheItem.empty();
    }

    public final CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public final void setState(String key, CacheItem.CacheState state) {
        CacheItem item = change(key);
        // The callback fires only on a real change of state, though the timestamp is updated
        // either way.
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    public final void setFinalized(String key, boolean finalized) {
        change(key).downloaded = finalized;
    }

    public final void setProgress(String key, int progress) {
        change(key).progress = progress;
    }

    public final String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null) {
            return "";
        }
        return new File(directory(), item.fileName).getPath();
    }

    public final void setPath(String key, String path) {
        // Only the last path segment is kept. setPath(k, "/x/y/song.mp3") stores "song.mp3", and
        // getPath returns it under directory() whatever folder was given.
        change(key).fileName = new File(path).getName();
    }

    public final String directory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.belbetec.bestkaraokenewpllapa/cache/audio").getPath();
    }

    // A path in the cache folder named after the uri that no other item uses
    public final String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        String candidate = name;
        for (int n = 1; isUsedByOther(candidate, key); n++) {
            candidate = n + "_" + name;
        }
        return new File(directory(), candidate).getPath();
    }

    private boolean isUsedByOther(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    // Adds the entries of other that are missing here or more recent than ours
    public final void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem ours = items.get(entry.getKey());
            // Ties keep our entry; other's CacheItem objects are put in by reference, so both maps
            // then share them.
            if (ours == null || ours.timestamp < entry.getValue().timestamp) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // Reads an index written by write(); a missing file throws FileNotFoundException
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException e) {
            // A class in the stream that can't be found becomes an IOException, so callers handle
            // one exception type.
            throw new IOException(e);
        }
    }

    final void write(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Written as a plain HashMap snapshot of the entries, which read loads back into a new
            // map with putAll.
            out.writeObject(new HashMap<String, CacheItem>(items));
        }
    }
}
