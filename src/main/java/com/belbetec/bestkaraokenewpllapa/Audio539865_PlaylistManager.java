/*
 * Runs playlist loading, expanding and saving as queued background jobs on the IntentService
 * worker thread, one intent at a time, and reports each outcome through local broadcasts. A load
 * reads a file through a serializer and drops it when it is older than a maximum age. An expand
 * rebuilds the current playlist with tracks taken from four string-array resources, and a save
 * writes the current playlist to a file. Successful loads and expansions replace the static
 * current playlist, which later expand and save jobs read. Each job records its progress as a
 * status in a volatile field and in shared preferences, so other components can poll it through
 * the static helpers, while a cancel intent is handled at once on the main thread by flagging the
 * running serializer or builder.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539865_PlaylistManager extends IntentService {

    /**
     * Exposed through getPrefix; the extra keys below do not start with this value.
     */
    private static final String PREFIX = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.";
    /**
     * Private preferences file that holds only the last status under PREF_STATUS; setStatus writes
     * it and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent has no max-age extra: 86,400,000 ms is 24 hours. createLoadIntent
     * always sets 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Broadcasts copy this value, so setStatus must run before broadcastError or any broadcast
     * that includes it. It is volatile because onDestroy reads it on the main thread while jobs
     * set it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Serializer of the most recent load or save job. It is replaced at the start of each job and
     * marked CANCELLED from the main thread to stop it.
     */
    private volatile Playlist.PlaylistSerializer loader;
    /**
     * Builder of the most recent expand job; it stays set after the job ends, so later loads still
     * check whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and reset nowhere in this class, so later load and expand jobs
     * handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances through the static accessors. Within this class it is set only after
     * a successful load or expand, and expand and save read it, so either of those run before any
     * load finds null and reports an error.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio539865_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); // local broadcasts
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistSerializer.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // job is still running on the worker thread. The cancel intent is still passed on and
        // queued, and onHandleIntent matches no action for it and ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistSerializer.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets an in-progress status first, so pollers see LOADING, EXPANDING or
        // SAVING while the job runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of 0 or less disables the staleness check in loadPlaylistFile.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A missing filename fails at once with ERROR_LOADING, and the error broadcast
                // then has no filename extra.
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Cancellation overrides the load result: a playlist that was read is dropped
                    // and reported as CANCELLED_LOADING. The expander test also covers a builder
                    // left over from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                String originalPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    originalPlaylistId = playlist.id;
                    // An absent extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four
                    // arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename, and an empty filename disables it. A
                    // null filename passes this test, so savePlaylistFile then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The flag is checked only before building; a cancel that arrives during
                    // addTracks is caught by the builder check below.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Track index, repeat mode, play order and playback position are
                                // copied from the current playlist into the rebuilt one.
                                expander.currentTrackIndex = playlist.currentTrackIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.playOrder = playlist.playOrder;
                                expander.playbackPosition = playlist.playbackPosition;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // After building, a builder cancelled from the main thread overrides any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before the current
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs on the same worker thread, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING before the next queued
                        // intent starts.
                        if (saveAfterExpanding) {
                            savePlaylistFile(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylistFile.
                savePlaylistFile(playlist, filename);
            }
        }
    }

    /**
     * Returns the playlist only when the serializer finishes without failure or cancellation and
     * the file is fresh enough. Every other path returns null and leaves the reason in status,
     * except cancellation, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The time is taken before reading, so a slow read does not add to the measured age.
        final long now = System.currentTimeMillis();
        loader = new Playlist.PlaylistSerializer();
        if (loader != null) {
            try {
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - loader.timestamp;
                    // Example: now 100000, timestamp 40000 and max age 50000 give an age of 60000,
                    // which is above the limit, so the result is STALE. A timestamp in the future
                    // gives a negative age and is also STALE. With a max age of 0 neither test
                    // applies.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before the caller's cancellation check, so AudioService can
                        // receive a playlist that is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new serializer built from the playlist, then broadcasts SAVED or an error.
     * It replaces loader, so a cancel intent during the save targets this serializer.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again because the expand path arrives here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistSerializer(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    public static String getPrefix() { return PREFIX; }

    /**
     * commit writes synchronously on the calling thread, so the stored value is in place before
     * any broadcast that follows, and pollers reading it through getStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            retVal = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, not the field, so callers need only a context and no
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age 0, so the load skips the freshness check and accepts the file however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio539865_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Sends the current status along with whichever of the filename and playlist id is non-null,
     * so the status must already be set.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The system creates services through a no-argument constructor; the name passed to super
     * names the worker thread.
     */
    public Audio539865_PlaylistManager() {
        super("Audio539865_PlaylistManager");
    }

}
