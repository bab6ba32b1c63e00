/*
 * Plays the tracks of one Playlist with a single MediaPlayer, driven by PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents in onStartCommand and by the player's prepared, completion and error
 * callbacks. A PLAY for a playlist other than the current one is parked in the pending fields
 * while its load PendingIntent runs; the static onPlaylistLoaded later reaches the running service
 * through instance and plays the parked index on the main thread. Each state change goes through
 * setState, which copies it into the playlist and broadcasts it locally, so screens follow
 * playback without polling.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the tracks of a playlist and tells the screens what it is doing through local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused mean the player
     * holds a usable track.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Actions, extras and broadcast names all start with this prefix; broadcasts are PREFIX +
     * "broadcast." + an event name.
     */
    private static final String PREFIX = "com.belbetec.bestkaraokenewpllapa.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    // The running service, for the playlist managers' static calls
    private static volatile AudioService instance;

    /**
     * One-shot start offset in milliseconds: onPrepared uses it ahead of autoResume and then
     * resets it to 0, so it applies to one track only.
     */
    public int startPosition;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Kept from the last PLAY that carried EXTRA_PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    // A PLAY waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 means its current track.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command runs so onPlaylistLoaded can find this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so no MediaPlayer outlives the
        // service.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding only a weak reference to this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Falls back to the previous playerType when the intent has none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a playlist id that differs from the loaded one (or with nothing
            // loaded) waits for a load; without an id, or with the same id, it plays in the
            // current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // A later PLAY overwrites the pending fields, so only the latest request is played
                // when loading ends.
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the pending id, so no later onPlaylistLoaded
                    // call starts playback for it.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while Preparing, Paused or Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL advance wraps past the last track whatever the repeat mode.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
                startTrack();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                startTrack();
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    // Called by the playlist managers (on their worker thread) once a playlist file is loaded
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile field once so the check and the posted work use the same service.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        // Posting to the main looper keeps the pending fields and the player touched on the main
        // thread only, as in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A playlist whose id does not match the parked request is ignored, so a stale
                // load cannot replace the current playlist.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    // The screens hand the expanded playlist to the service themselves
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The replaced playlist is marked Stopped so screens showing it stop showing it as playing;
     * the player itself is not touched here.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist)
            this.playlist.playbackState = PlaybackState.Stopped;
        this.playlist = playlist;
    }

    // Start a track at the playlist's saved position
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    // True once the current track is prepared
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Duration and position are read from the player only while it holds a prepared track;
     * otherwise -1.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            send(event("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The repeat mode lives on the playlist, so each playlist keeps its own; with no playlist
        // the call does nothing.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    // Plays the track at index (the current one if -1); a paused current track resumes
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: index -1 with no current track (-1) plays index 0.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        // Re-playing the track already loaded does not restart it: a paused one resumes, a playing
        // or preparing one continues.
        if (state != PlaybackState.Stopped && item != null && item.isSameItem(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // Releasing first keeps a single MediaPlayer at any time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // No current item (empty playlist or invalid index) stops playback and the service.
            stop();
            return;
        }
        send(event("TRACK_CHANGED"));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The descriptor is closed right after setDataSource, which MediaPlayer allows
                // once the call returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, so onPrepared's Playing always follows
            // it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A bad source reports an error and stops playback but, unlike stop(), leaves the
            // service running.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: startPosition 0, autoResume true, playbackPosition 42000 seeks to 42000 ms;
        // with startPosition 5000 it seeks to 5000 instead.
        int position = startPosition > 0 ? startPosition : autoResume ? playlist.playbackPosition : 0;
        startPosition = 0;
        if (position > 0)
            mp.seekTo(position);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK, advance returns true without moving, so the same track restarts; false
        // at the end with repeat OFF stops the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        // The title is taken before releasing; the uri stands in when the item has no title.
        String title = currentItem.title != null ? currentItem.title : currentItem.uri;
        releasePlayer();
        setState(PlaybackState.Stopped);
        send(event("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to play " + title));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // STATE carries the enum name, such as "Playing", for the screens to parse.
        send(event("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Intent event(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
