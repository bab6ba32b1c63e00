package com.belbetec.bestkaraokenewpllapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// LOAD, EXPAND, SAVE and CANCEL of both playlist managers, with the broadcasts the screens act on
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One file name is shared by writeFile, every SAVE and every LOAD, so each load reads what the
     * previous write left.
     */
    private static final String FILE = "playlist.json";
    /**
     * Prefix of the extras' keys; STATUS under it carries the reason the receiver appends, such as
     * NOT_FOUND.
     */
    private static final String EXTRA = "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.";
    /**
     * Milliseconds in an hour, used by writeFile to age the timestamp.
     */
    private static final long HOUR = 3600000L;
    /**
     * The reply the local server sends: one item whose title and enclosure url expandAndSave
     * expects at position 1.
     */
    private static final String FEED = "<rss><channel><item><title>Episode 1</title><description>First night."
            + "</description><enclosure url=\"http://podcast.example.com:8080/karaoke/ep1.mp3\"/></item></channel></rss>";

    /**
     * Each test runs once per screen name; the name also selects the manager class and its action
     * prefix.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{{"Audio539865"}, {"Audio539863"}});
    }

    private final String screen;
    private final String prefix;
    /**
     * Broadcasts in arrival order, as action suffix plus optional status; tests compare by index,
     * so one extra or missing broadcast shifts every later check.
     */
    private final List<String> heard = new ArrayList<>();
    private Host host;
    private HttpServer server;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For Audio539865 this gives
        // com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager., the start of every
        // action and broadcast name.
        prefix = "com.belbetec.bestkaraokenewpllapa." + screen + ".PlaylistManager.";
    }

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are collected; anything else the manager sends never reaches
        // heard.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + action);
        // An intent's categories must all appear in the filter, so listing the default one keeps
        // broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // prefix.length() + 10 skips the ten characters of "broadcast.", so a
                // PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND is stored as
                // PLAYLIST_NOT_LOADED NOT_FOUND.
                heard.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only serveFeed sets server; stopping it frees port 8080 for the next test.
        if (server != null)
            server.stop(0);
    }

    private Class<? extends Service> manager() throws ClassNotFoundException {
        // Resolves a name such as com.belbetec.bestkaraokenewpllapa.Audio539863_PlaylistManager,
        // so one test body covers both classes.
        return Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                .asSubclass(Service.class);
    }

    private Intent intent(String action) throws ClassNotFoundException {
        // The intent names the component explicitly and carries the action; it always sets
        // FILENAME, which a later putExtra may replace.
        return new Intent(prefix + "action." + action, null, host.app, manager()).putExtra(EXTRA + "FILENAME", FILE);
    }

    private void run(Intent intent) {
        // Assertions after run read heard and the current playlist only once host.settle has
        // returned.
        host.app.startService(intent);
        host.settle();
    }

    private Playlist current() {
        // The getters are static, so the playlist is read from the class, not from a service
        // instance.
        return screen.equals("Audio539865") ? Audio539865_PlaylistManager.getCurrentPlaylist()
                : Audio539863_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        // Both managers are set together, so whichever screen runs starts from the same state.
        Audio539865_PlaylistManager.setCurrentPlaylist(playlist);
        Audio539863_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // The 863 sample tracks: two remote files and a feed
    private Intent expandIntent() throws ClassNotFoundException {
        // An empty playlist with id list becomes current; EXPAND fills it, which is why
        // expandAndSave later finds id list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "list";
        setCurrent(builder.build());
        // Both screens get the 863 arrays, so the expected tracks are the same under either
        // manager.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539863_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539863_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539863_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539863_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // Saves a playlist of one track as if written hoursAgo
    private void writeFile(long hoursAgo) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("saved", "Saved");
        Playlist playlist = builder.addTracks(new String[]{"http://media.example.com:8080/karaoke/a.mp3"},
                new String[]{"A"}, new String[]{"Track A"}, new String[]{"url"}).build();
        new Playlist.PlaylistSerializer(playlist).save(host.app, FILE);
        // The saved JSON is read back so only its timestamp changes; with hoursAgo 25 it is set
        // 90,000,000 ms before now.
        String path = host.app.getFileStreamPath(FILE).getPath();
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)),
                StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - hoursAgo * HOUR);
        // The changed JSON replaces the file's content in place.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFeed(CountDownLatch requested, CountDownLatch release) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/karaoke/feed.xml", exchange -> {
            // requested tells the test the manager has reached the feed, and release holds the
            // reply for up to ten seconds. Latches created at zero, as in expandAndSave, make both
            // steps immediate.
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the feed is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Test
    public void load() throws Exception {
        // With no current playlist and no file yet, the load reports NOT_FOUND.
        setCurrent(null);
        run(intent("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

        // A 23-hour-old file still loads while the 25-hour one below is refused as STALE, so the
        // age limit lies between the two.
        writeFile(23);
        run(intent("LOAD"));
        assertEquals("PLAYLIST_LOADED", heard.get(1));
        assertEquals("saved", current().id);
        assertEquals("Track A", current().getItem(0).description);

        // Clearing current first shows that the later createLoadIntent run, not a leftover, set
        // the saved playlist.
        setCurrent(null);
        writeFile(25);
        run(intent("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(2));
        // the load the audio service asks for takes a playlist of any age
        run(screen.equals("Audio539865") ? Audio539865_PlaylistManager.createLoadIntent(host.app, FILE)
                : Audio539863_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals("PLAYLIST_LOADED", heard.get(3));
        assertEquals("saved", current().id);

        // a file that isn't a playlist is not loaded, so the screen expands its own
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        run(intent("LOAD"));
        // subList from index 4 checks that this load sent exactly one broadcast.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard.subList(4, heard.size()));
    }

    @Test
    public void expandAndSave() throws Exception {
        // the feed can't be read: the other tracks are kept
        run(expandIntent());
        // Expansion still finishes and saves when the feed request fails, since no server yet
        // listens on port 8080.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(2, current().size());

        // A latch already at zero lets the handler answer at once.
        CountDownLatch served = new CountDownLatch(0);
        serveFeed(served, served);
        run(expandIntent());
        Playlist expanded = current();
        assertEquals("list", expanded.id);
        // The feed's item takes the feed entry's place, between the two remote tracks.
        assertEquals(List.of("Rock Anthem", "Episode 1", "Pop Duet"),
                List.of(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title));
        assertEquals("http://podcast.example.com:8080/karaoke/ep1.mp3", expanded.getItem(1).uri);
        // saved after expanding: a load reads it back
        setCurrent(null);
        run(intent("LOAD"));
        assertEquals(3, current().size());

        // The index is changed on the same instance; SAVE then LOAD shows that the current index
        // is written to the file and read back from it.
        expanded.currentTrackIndex = 2;
        setCurrent(expanded);
        run(intent("SAVE"));
        setCurrent(null);
        run(intent("LOAD"));
        assertEquals(2, current().getCurrentIndex());
        // Seven broadcasts in all: each EXPAND gives EXPANDED then SAVED, and each later LOAD and
        // SAVE adds one.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);

        // nothing to save, or nowhere to
        setCurrent(null);
        run(intent("SAVE"));
        setCurrent(expanded);
        // putExtra replaces the FILENAME set by intent, so this save has a playlist but an empty
        // file name.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        // Indices 7 and 8 are the two failed saves, right after the seven broadcasts above.
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), heard.subList(7, 9));
    }

    @Test
    public void cancelStopsExpanding() throws Exception {
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        serveFeed(requested, release);
        // onStartCommand is called directly with start ids 1 and 2 and no settling between, so
        // CANCEL arrives while EXPAND still waits on the feed.
        Service service = host.service(manager());
        service.onStartCommand(expandIntent(), 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS)); // expanding, reading the feed
        service.onStartCommand(intent("CANCEL"), 0, 2);
        // The feed reply is released only after CANCEL, so the expansion cannot finish first.
        release.countDown();
        host.settle();
        // No PLAYLIST_EXPANDED or PLAYLIST_SAVED follows the cancel.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(0, current().size()); // the playlist it was expanding is not taken
    }
}
