/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls. Every
 * request goes to a local HTTP server, which answers every path with the same fixed bytes. A local
 * receiver records each cache broadcast as its action suffix plus one string extra, so whole event
 * sequences can be compared as lists. The tests cover three areas: a download, a repeated download
 * and a delete; a rejected and a cancelled download; and saving, reloading and merging the cache
 * index. The last test checks how the external storage state gates CachePrefs.
 */
package com.belbetec.bestkaraokenewpllapa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Joined with "AudioCache.action.", "extra." and the broadcast names to form the full action
     * and extra strings.
     */
    private static final String P = "com.belbetec.bestkaraokenewpllapa.";
    private static final String SONG = "http://media.example.com:8080/song.mp3";
    private static final String PAGE = "http://media.example.com:8080/page.mp3";
    private static final String SLOW = "http://media.example.com:8080/slow.mp3";
    private static final String LATER = "http://media.example.com:8080/later.mp3";
    /**
     * The body the server returns for every path; downloaded files are compared against it byte
     * for byte.
     */
    private static final byte[] AUDIO = "ID3 sample audio bytes".getBytes();

    private HttpServer server;
    /**
     * The Accept header of each request the server receives, in order; its size counts how many
     * requests reached the server.
     */
    private final List<String> accepts = new ArrayList<>();
    /**
     * One entry per received broadcast, in arrival order, cleared by each test before the step it
     * checks.
     */
    private final List<String> events = new ArrayList<>();
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 8080 is the port used in the test URLs. A backlog of 0 lets the system pick its
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            // Only this path is delayed; every other path answers at once.
            if (path.equals("/slow.mp3")) {
                try {
                    Thread.sleep(300); // time for the CANCEL to be noted
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            // page.mp3 gets the same bytes but a text/html type, so rejecting it depends on the
            // header and not the body. failedAndCancelledDownloads expects an ERROR broadcast
            // mentioning that type.
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();

        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"})
            filter.addAction(P + action);
        // The filter needs CATEGORY_DEFAULT to match broadcasts that carry it, since a category on
        // the intent that the filter lacks blocks the match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The detail is the first non-null extra in this order. A STATUS_CHANGE broadcast
                // therefore shows its status even if it also carries FROM_URI, giving
                // "STATUS_CHANGE QUEUED". A DOWNLOADED broadcast shows its uri.
                String detail = null;
                for (String extra : new String[]{"STATUS", "FROM_URI", "FILENAME", "ERROR_MESSAGE", "FILE"})
                    if (detail == null)
                        detail = intent.getStringExtra(P + "extra." + extra);
                // Keeps only the part of the action after its last dot, e.g. "DOWNLOADED".
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + detail);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the server at once so the next test can bind the same port again.
        server.stop(0);
    }

    /**
     * Builds an explicit intent to AudioCacheService with the full action name and one string
     * extra.
     */
    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadPlayAndDelete() throws Exception {
        // The autoplay PendingIntent sends an ordinary app broadcast, not a local one. It is
        // checked through the shadow's broadcast list below.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", SONG)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.settle();

        // The cached file must sit at the cache path for its own name.
        File file = new File(service.getCachedPath(SONG));
        assertEquals(service.getCachePath(file.getName()), file.getPath());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("audio/*"), accepts);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
                "DOWNLOADED " + SONG), events);
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        events.clear();
        // Asking again for a cached uri makes no request, since accepts still holds one entry. It
        // reports READY and ALREADY_IN_CACHE, and the service's foreground state ends.
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", SONG));
        host.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + SONG), events);
        assertEquals(1, accepts.size());
        assertTrue(shadowOf(service).isForegroundStopped()); // nothing is downloading

        events.clear();
        host.app.startService(cacheIntent("DELETE", "FROM_URI", SONG));
        host.settle();
        assertFalse(file.exists());
        assertFalse(service.isInCache(SONG));
        // After a delete the item is kept with state READY; only the file and its cache entry are
        // gone.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(SONG).state);
        assertEquals(Arrays.asList("DELETED " + SONG), events);
    }

    @Test
    public void failedAndCancelledDownloads() {
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", PAGE));
        host.settle();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(PAGE).state);
        // The last event must be the ERROR broadcast, and its detail must name the rejected
        // content type.
        String error = events.get(events.size() - 1);
        assertTrue(error, error.startsWith("ERROR ") && error.contains("text/html"));
        assertFalse(new File(service.getCachedPath(PAGE)).exists());

        service.requestDownload(SLOW);
        // The cancel comes straight after the request, while the server is still holding back its
        // answer to /slow.mp3.
        service.cancelDownload(SLOW);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(SLOW).state);
        assertFalse(service.isInCache(SLOW));
        assertFalse(new File(service.getCachedPath(SLOW)).exists());
    }

    @Test
    public void cacheIndexSavedLoadedAndUpdated() {
        // Loading an index file that does not exist reports FILE_NOT_FOUND with the file name.
        host.app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "a.dat"));
        host.settle();
        assertTrue(events.toString(), events.contains("FILE_NOT_FOUND a.dat"));

        // a.dat becomes the current index before SONG is downloaded, so saving writes SONG into
        // it.
        service.selectFile("a.dat");
        service.requestDownload(SONG);
        host.settle();
        events.clear();
        host.app.startService(cacheIntent("SAVE_CACHE", "FILENAME", "a.dat"));
        host.settle();
        assertTrue(events.toString(), events.contains("SAVED a.dat"));
        assertTrue(host.app.getFileStreamPath("a.dat").exists());

        // A download finishing after another cache file became current is recorded in its own file
        events.clear();
        service.requestDownload(LATER);
        service.selectFile("b.dat");
        host.settle();
        // LATER is not available under b.dat, even though its DOWNLOADED broadcast went out.
        assertFalse(service.isAvailable(LATER));
        assertTrue(events.toString(), events.contains("DOWNLOADED " + LATER));

        // A later run holds no index in memory: the file is read back and merged into the current one
        AudioCacheService.putCacheMap("a.dat", null);
        events.clear();
        // Merging reads a.dat back: SONG and LATER both end up in the current index, LATER keeps
        // its DOWNLOADED state and its file, and a.dat is deleted afterwards.
        service.loadAndMerge("a.dat");
        host.settle();
        assertTrue(events.toString(), events.contains("LOADED a.dat"));
        assertTrue(service.isInCache(SONG));
        assertTrue(service.isInCache(LATER));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(LATER).state);
        assertTrue(new File(service.getCachedPath(LATER)).exists());
        assertFalse(host.app.getFileStreamPath("a.dat").exists());
    }

    @Test
    public void storageStateGatesTheCache() {
        // Read-only storage still allows using the cache but not downloading; removed storage
        // allows neither, and requestDownload returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(CachePrefs.canUseCache());
        assertFalse(CachePrefs.canDownload());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(CachePrefs.canUseCache());
        assertFalse(service.requestDownload(SONG));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CachePrefs.canUseCache() && CachePrefs.canDownload());
    }
}
