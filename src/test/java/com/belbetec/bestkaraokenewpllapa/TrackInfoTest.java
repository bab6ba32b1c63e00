/*
 * Checks ShoutcastInfoTask against a small HttpServer on port 8000 that answers /7.html with a
 * given status and page. read runs the task through a listener that records the TrackInfo and each
 * error as "url code". The background work runs at once on the calling thread, and idling the main
 * looper then delivers the callbacks, so every assert sees the result.
 */
package com.belbetec.bestkaraokenewpllapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// A live stream's status read from its Shoutcast 7.html page, and the failures its listener hears
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM = "http://radio.example.com:8000";

    private HttpServer server;
    private final List<String> errors = new ArrayList<>();
    private TrackInfo info;

    @Before
    public void setUp() {
        // Runs each AsyncTask's background work on the calling thread, so execute returns with it
        // done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Frees port 8000 for the next test; failures never starts a server first.
        if (server != null)
            server.stop(0);
    }

    private void serve(int status, String page) throws IOException {
        // Port 8000 matches the port in STREAM; backlog 0 lets the system choose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            // Content length is the byte count, not the character count.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private void read(String url) {
        new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                info = trackInfo;
            }

            @Override
            public void onError(String url, int code) {
                errors.add(url + " " + code);
            }
        }).execute(url);
        // Delivers the result callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsStatus() throws Exception {
        // The first six numbers fill the counters in order; everything after them, commas
        // included, is the song title.
        serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,500,9,128,Queen - Don't Stop Me Now, Live, 1979</body></html>");
        read(STREAM + "/");
        assertEquals(List.of(), errors);
        assertEquals(List.of(12, 1, 30, 500, 9, 128), List.of(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Queen - Don't Stop Me Now, Live, 1979", info.getSongTitle());
    }

    @Test
    public void failures() throws Exception {
        // With nothing on the port the error code is -1.
        read(STREAM); // nothing listens
        assertEquals(List.of(STREAM + " -1"), errors);
        // A failed read hands the listener the shared empty TrackInfo.
        assertSame(TrackInfo.empty(), info);

        serve(200, "<html><body>This is not a Shoutcast server</body></html>");
        read(STREAM);
        // Stopped so a new server can bind the same port; a page that is not Shoutcast and a 404
        // both give -3.
        server.stop(0);
        serve(404, "<html><body>Not found</body></html>");
        read(STREAM);
        assertEquals(List.of(STREAM + " -1", STREAM + " -3", STREAM + " -3"), errors);
        assertSame(TrackInfo.empty(), info);
    }
}
