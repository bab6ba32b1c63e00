/*
 * These tests start each screen activity under Robolectric and drive its row context menu and
 * Refresh option the way a user would. They check dialogs, toasts, started intents and the system
 * sound settings. Local HTTP servers answer for the radio status page, the remote tracks and the
 * feed; each one is kept in servers so that tearDown frees its port. select builds a row's context
 * menu, picks the entry of a group and runs it, then waits for host.settle before the checks read
 * the latest dialog or toast.
 */
package com.belbetec.bestkaraokenewpllapa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The context menu jobs (track info, set as sound, share a track) and Refresh, on each screen's own code
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuJobsTest {
    /**
     * Group ids of the row context menu entries; select finds an entry by its group and expects
     * its item id to equal the row.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6;

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio539865"}, {"Audio539863"}});
    }

    private final String screen;
    private final List<HttpServer> servers = new ArrayList<>(); // stopped after each test
    private Host host;
    /**
     * Set by start; a second start replaces it, as refresh does.
     */
    private Activity activity;

    public ScreenMenuJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers)
            server.stop(0);
    }

    @Test
    public void trackInfo() throws Exception {
        // The page lists values by position. The assertions map 3 to listeners, 2 to unique, 5 to
        // peak, 100 to max and 128 to bitrate, and keep everything after the sixth comma, commas
        // included, as the song title.
        HttpServer radio = serve(8000, "/7.html", "<html><body>3,1,5,100,2,128,Song, with, commas</body></html>"
                .getBytes(StandardCharsets.UTF_8));
        start();
        // The track file array is looked up by the screen's name, such as Audio539863_track_files,
        // to find each track's position.
        List<String> files = Arrays.asList(host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen + "_track_files", "array", host.app.getPackageName())));
        int live = -1;
        // Every row opens the info dialog, and its description shows for every track type.
        for (int row = 0; row < rows().getChildCount(); row++) {
            AudioItem item = item(row);
            select(row, INFO);
            assertEquals(item.description, info(R.id.description_text));
            if (item.type.isLiveStream()) {
                live = row;
                assertEquals(item.title + "\n\nSong, with, commas", info(R.id.title_text));
                assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 100\n"
                        + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
            } else {
                // the tags Host supplies for the track
                int n = files.indexOf(item.uri);
                // For the file at position n, for example n = 2, the dialog shows Artist 3, Album
                // 3 and year 2002.
                assertEquals(item.title, info(R.id.title_text));
                assertEquals("Artist " + (n + 1), info(R.id.artist_text));
                assertEquals("Album " + (n + 1), info(R.id.album_text));
                assertEquals("200" + n, info(R.id.year_text));
                assertNull(info(R.id.shoutcast_text));
            }
        }
        // 865 holds a live stream: when its status can't be read the dialog still opens
        assertEquals(screen.equals("Audio539865"), live >= 0);
        if (live >= 0) {
            // With the status server stopped, the dialog still shows the title and description,
            // and the status line is hidden.
            radio.stop(0);
            select(live, INFO);
            assertEquals(item(live).title, info(R.id.title_text));
            assertEquals(item(live).description, info(R.id.description_text));
            assertNull(info(R.id.shoutcast_text));
        }
    }

    @Test
    public void setAsSound() throws Exception {
        // An HttpServer context matches by path prefix, so every path under /karaoke/ returns
        // these bytes. Whether row 0 is the asset or a remote file, the ringtone must hold exactly
        // this audio.
        byte[] audio = readAll(host.app.getAssets().open("Audio539865/playlist_981405_845159_539865/warm_up.wav"));
        serve(8080, "/karaoke/", audio);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Write settings is denied at first, so the ringtone choice opens the dialog that leads to
        // the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        start();
        AudioItem item = item(0); // 865: an asset track, 863: a remote one

        // no write-settings permission: the dialog sends the user to the settings screen
        assertTrue(select(0, RINGTONE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // allowed there; back on the screen it asks for storage, granted, and the service sets the track
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the permission now allowed makes the screen ask for
        // storage.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is delivered with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        ContentResolver resolver = host.app.getContentResolver();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone now points at a stored copy holding exactly the served bytes.
        assertArrayEquals(audio, readAll(resolver.openInputStream(ringtone)));
        try (Cursor entry = resolver.query(ringtone, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            // Its media row carries the track title and is flagged as a ringtone.
            assertTrue(entry.moveToFirst());
            assertEquals(item.title, entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }

        // what can't be set answers with a toast
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only live rows are tried; on a screen without one, the loop checks nothing.
        for (int row = 0; row < rows().getChildCount(); row++) {
            if (item(row).type.isLiveStream()) {
                select(row, NOTIFICATION);
                assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
            }
        }
        // Removed storage refuses the alarm; storage is mounted again right after so later steps
        // are unaffected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, ALARM);
        assertEquals("No external storage: unable to set the alarm", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // without a phone the menu offers no ringtone, and a ringtone request is refused
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // select returns false because the menu no longer has a ringtone entry.
        assertFalse(select(0, RINGTONE));
        // A hand-made item with id 0 and the ringtone group reaches the handler anyway, as if
        // chosen on row 0.
        RoboMenuItem ringtoneItem = new RoboMenuItem(0);
        ringtoneItem.setGroupId(RINGTONE);
        activity.onContextItemSelected(ringtoneItem);
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
        // The alarm refused earlier left no default alarm sound set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareTrack() throws Exception {
        start();
        int last = rows().getChildCount() - 1; // a web link on each screen
        select(last, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the title, a space, then the uri.
        assertEquals("Listening to " + item(last).title + " " + item(last).uri, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refresh() throws Exception {
        start();
        if (screen.equals("Audio539865")) {
            // 865's playlist holds no feed: nothing to refresh
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        // started while the feed can't be read: the feed's tracks are left out
        assertEquals(2, rows().getChildCount());
        // The feed is served only now, so Refresh finds the feed that start could not read.
        HttpServer podcast = serve(8080, "/karaoke/feed.xml", ("<rss><channel><title>Karaoke Night</title><item>"
                + "<title>Episode 1</title><description>First night.</description><enclosure url="
                + "\"http://podcast.example.com:8080/karaoke/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.settle();
        // The feed's episode lands at row 1, between the two other tracks, with type URL.
        assertEquals(3, rows().getChildCount());
        assertEquals(List.of("Episode 1", "First night.", "http://podcast.example.com:8080/karaoke/ep1.mp3", "URL"),
                List.of(item(1).title, item(1).description, item(1).uri, item(1).type.name()));
        // a later start loads the saved playlist, the feed's tracks with it
        podcast.stop(0);
        // With the server stopped, three rows can only come from the playlist saved by the
        // refresh.
        start();
        assertEquals(3, rows().getChildCount());
        assertEquals("Episode 1", item(1).title);
    }

    private void start() throws Exception {
        // setup drives the activity through its start-up lifecycle; checks begin only after
        // host.settle returns.
        activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).setup().get();
        host.settle();
    }

    private ViewGroup rows() {
        // Rows are read as the children of the recycler's first child view.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private AudioItem item(int row) {
        // Returns the adapter's item at the same position as the row.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    // Long press on a row opens its context menu: picks the item of a group, as Android does
    private boolean select(int row, int group) {
        // Robolectric prepares a managed dialog only when it creates it, Android on every show
        activity.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Filling the menu from the row's own view lets the screen's code choose the entries, the
        // same way a long press does.
        rows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The item id carries the row the menu was opened on.
                assertEquals(row, item.getItemId());
                assertTrue(activity.onContextItemSelected(item));
                host.settle();
                return true;
            }
        }
        // No entry of that group exists, so nothing is run.
        return false;
    }

    // A field of the track info dialog; null when hidden
    private String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden views give null, so checks can tell a missing section from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private HttpServer serve(int port, String path, byte[] bytes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The server is kept so tearDown stops it even when a test fails.
        servers.add(server);
        return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the given stream once it has been read.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
