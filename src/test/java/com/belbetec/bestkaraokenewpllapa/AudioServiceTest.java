/*
 * Each test builds the 865 playlist from its resource arrays and registers a local receiver for
 * five broadcast actions. It then drives the service with explicit intents. send clears the
 * recorded broadcasts before each start, so every check sees only what the last intent caused.
 * endTrack advances the main looper by Host.TRACK_DURATION so the current track reaches its end.
 * The tests cover playback controls, a failing data source, repeat modes, shuffle, starting a
 * playlist the service does not hold, and TimeFormat.
 */
package com.belbetec.bestkaraokenewpllapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

// AudioService as any caller drives it: its intents, its local broadcasts, the end of a track.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Joined with "broadcast.", "extra." and "audio.action." to form the full names.
     */
    private static final String PREFIX = "com.belbetec.bestkaraokenewpllapa.";

    private Host host;
    private AudioService service;
    private Playlist playlist;
    /**
     * Cleared by send, so it only holds the broadcasts of the latest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        playlist = build(host.app);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // CATEGORY_DEFAULT lets the filter match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // 865's tracks: two assets, a remote file, a live stream
    private static Playlist build(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The path and id identify this playlist; the tracks come from four parallel arrays of
        // files, titles, descriptions and types, read index by index.
        builder.path = "Audio539865/playlist_981405_845159_539865";
        builder.id = Audio539865.class.getName();
        return builder.addTracks(context, R.array.Audio539865_track_files, R.array.Audio539865_track_titles,
                R.array.Audio539865_track_descriptions, R.array.Audio539865_track_types).build();
    }

    @Test
    public void intentsPlayPauseMoveAndStop() {
        service.setPlaylist(playlist);
        // Playing index 1 gives TRACK_CHANGED, then the new text, then two STATE_CHANGED
        // broadcasts: Preparing, then Playing.
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1));
        assertTrue(service.isPlaying());
        assertEquals("Duet Practice", service.getNowPlayingText());
        assertEquals(Host.TRACK_DURATION, service.getDuration());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED", "STATE_CHANGED"), names());
        assertEquals("Duet Practice", broadcasts.get(1).getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), states());

        // Five seconds of play must show as a position of at least 5000 ms when paused.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        send(intent("PAUSE"));
        assertTrue(service.isPaused());
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 5000);
        // Waiting while paused must not move the position. PLAY with the same index resumes from
        // there instead of restarting the track.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1));
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getCurrentPosition());

        // Seeking sends POSITION_CHANGED as the last broadcast, with the new position in
        // SEEK_POSITION.
        service.seekTo(60000);
        host.settle();
        Intent moved = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", moved.getAction());
        assertEquals(60000, moved.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
        assertEquals(60000, service.getCurrentPosition());

        // NEXT moves from index 1 to index 2, the remote file, which counts as streaming.
        send(intent("NEXT"));
        assertEquals("Classic Ballad", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        // Two PREVIOUS steps go from index 2 back to index 0, and playback continues.
        send(intent("PREVIOUS"));
        send(intent("PREVIOUS"));
        assertEquals("Warm Up", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // STOP clears the current track and writes Stopped into the playlist's playbackState.
        send(intent("STOP"));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void unplayableTrackSendsError() {
        // Makes the shadow MediaPlayer throw for track 2's data source; the ERROR broadcast must
        // name that track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getTrackUri(2)), new IOException("no route"));
        service.setPlaylist(playlist);
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 2));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Classic Ballad"));
        assertTrue(service.isStopped());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setPlaylist(playlist);
        // Index 3 is the last of the four tracks. ONE_TRACK replays it; ALL_TRACKS wraps to 0; OFF
        // then steps from 0 to 1; OFF at index 3 stops playback.
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 3));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals(1, playlist.getCurrentIndex());
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 3));
        endTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceThenStops() {
        // as the screens shuffle: the current track first
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Shuffling after setting index 2 puts the current track first, as the screens do.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 2));
        Set<String> played = new HashSet<>();
        // Loops until playback stops or a uri comes round again. A set the size of the playlist
        // means each track played once before stopping.
        while (service.isPlaying() && played.add(service.getCurrentItem().uri))
            endTrack();
        assertEquals(playlist.size(), played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() throws Exception {
        service.setPlaylist(playlist);
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 0));
        // A second playlist of two URL tracks, saved to a file so its manager can load it.
        Playlist other = new Playlist.PlaylistBuilder(Audio539863.class.getName(), null).addTracks(
                new String[] {"http://media.example.com:8080/a.mp3", "http://media.example.com:8080/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"url", "url"}).build();
        new Playlist.PlaylistSerializer(other).save(host.app, "Audio539863_playlist.json");

        Intent load = Audio539863_PlaylistManager.createLoadIntent(host.app, "Audio539863_playlist.json");
        // The PLAYLIST_ID differs from the held playlist, so the service uses the attached load
        // PendingIntent. It must end up holding that playlist and playing its index 1, "B".
        send(intent("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", other.id)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        assertEquals(other.id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        // The playlist that was replaced is left marked as stopped.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState); // the screens show it stopped
    }

    @Test
    public void timeFormatRules() {
        assertEquals("0:00", TimeFormat.format(0));
        // 59999 ms truncates to 59 s rather than rounding to 1:00. 725000 ms is 12 min 5 s.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("12:05", TimeFormat.format(725000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }

    private Intent intent(String action) {
        // Builds an explicit intent to AudioService with the full action name.
        return new Intent(PREFIX + "audio.action." + action, null, host.app, AudioService.class);
    }

    private void send(Intent intent) {
        broadcasts.clear();
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Runs the main looper for one full track length, then settles.
     */
    private void endTrack() {
        ShadowLooper.idleMainLooper(Host.TRACK_DURATION, TimeUnit.MILLISECONDS);
        host.settle();
    }

    /**
     * Strips the broadcast prefix, e.g. "STATE_CHANGED".
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        return names;
    }

    /**
     * Collects the STATE extra of the STATE_CHANGED broadcasts only, in order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return states;
    }
}
