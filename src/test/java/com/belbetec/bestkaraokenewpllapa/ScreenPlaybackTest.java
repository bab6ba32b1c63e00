/*
 * Runs every test once for each screen activity, with a new Host per test that supplies the
 * AudioService whose state the asserts check. setUp reads the screen's own string arrays and keeps
 * the non-podcast rows in four parallel lists, which give each track's expected text and row
 * index. Every helper that acts (start, tap, click, menu, idle) calls host.settle() before it
 * returns, so a test can assert right after it. Asserts read the views directly: row markers,
 * which of play and pause is visible, text views, the latest toast and the started share intent.
 */
package com.belbetec.bestkaraokenewpllapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

// Playback on each screen, through its own views and menus.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * Each Object[] is the one constructor argument for a run, and "{0}" names the run after that
     * class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {Audio539865.class}, new Object[] {Audio539863.class});
    }

    private final Class<? extends Activity> screen;
    /**
     * Replaced in setUp, so no test sees another's service or saved state through it.
     */
    private Host host;
    private AudioService service;
    // The rows the res arrays give: every track but the podcast feed (unreachable here, so it adds no episodes)
    private final List<String> files = new ArrayList<>(), titles = new ArrayList<>(),
            descriptions = new ArrayList<>(), types = new ArrayList<>();

    public ScreenPlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        host = new Host();
        // Every screen, including the second one opened in
        // prevNextMoveTheListWhileAnotherPlaylistPlays, works on this one service.
        service = host.service(AudioService.class);
        String[] f = array("files"), t = array("titles"), d = array("descriptions"), ty = array("types");
        // The four arrays are read as parallel, so they must be equal in length; skipping podcast
        // rows keeps the list index equal to the row position, e.g. for types {"file", "podcast",
        // "url"} the url track is index 1.
        for (int i = 0; i < f.length; i++) {
            if (!"podcast".equals(ty[i])) {
                files.add(f[i]);
                titles.add(t[i]);
                descriptions.add(d[i]);
                types.add(ty[i]);
            }
        }
    }

    @Test
    public void opensWithTrackRowsAndIdleControls() {
        Activity a = open();
        // One row view per kept track, so no podcast row is drawn.
        assertEquals(titles.size(), rows(a).getChildCount());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(row(a, i).findViewById(R.id.row_title)));
            assertEquals(descriptions.get(i), text(row(a, i).findViewById(R.id.row_description)));
            assertFalse(marked(a, i));
        }
        // Nothing plays yet, so play is shown and pause hidden, and both times read zero.
        assertControls(a, "No track", false);
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals("0:00", text(a, R.id.time_total));
    }

    @Test
    public void tappingRowPlaysItWithMovingPosition() {
        Activity a = open();
        tap(a, 1);
        assertTrue(service.isPlaying());
        assertEquals(titles.get(1), service.getCurrentItem().title);
        assertControls(a, titles.get(1), true);
        assertEquals("3:00", text(a, R.id.time_total));
        // 3500 ms is shown as 0:03, so the current time drops part seconds rather than rounding.
        idle(3500);
        assertEquals("0:03", text(a, R.id.time_current));
        assertTrue(marked(a, 1));
        // Only the playing row carries the marker.
        assertFalse(marked(a, 0));
    }

    @Test
    public void unplayableTrackShowsTheError() {
        // Needs at least one url row; with none, indexOf gives -1 and files.get throws.
        int url = types.indexOf("url");
        // Registered before the screen opens, so setting this path as the player's source throws
        // the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files.get(url)), new IOException("unreachable"));
        Activity a = open();
        tap(a, url);
        // The failure shows in the title line and leaves play visible.
        assertControls(a, "Unable to play " + titles.get(url), false);
    }

    @Test
    public void controlButtonsAndStopMoveThePlayingPlaylist() {
        Activity a = open();
        tap(a, 0);
        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertControls(a, titles.get(0), false);
        View time = a.findViewById(R.id.time_current);
        // Pausing hides the current time at once.
        assertFalse(shown(time));
        idle(500);
        assertTrue(shown(time)); // blinks while paused
        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertControls(a, titles.get(0), true);
        // After play resumes, the time stays visible past the same 500 ms, so the blinking has
        // stopped.
        idle(500);
        assertTrue(shown(time));
        click(a, R.id.next);
        assertEquals(titles.get(1), service.getCurrentItem().title);
        assertControls(a, titles.get(1), true);
        assertTrue(marked(a, 1));
        click(a, R.id.prev);
        assertEquals(titles.get(0), service.getCurrentItem().title);
        assertTrue(marked(a, 0));
        // Stop comes from the options menu, not a button.
        menu(a, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(a.findViewById(R.id.play)));
    }

    @Test
    public void prevNextMoveTheListWhileAnotherPlaylistPlays() {
        Activity a = open();
        // Opens whichever screen is not under test and plays its first track through the shared
        // service.
        Activity other = start(screen == Audio539865.class ? Audio539863.class : Audio539865.class, null).get();
        tap(other, 0);
        AudioItem playing = service.getCurrentItem();
        // With another playlist playing, the first next marks row 0 and the second moves the
        // marker to row 1.
        click(a, R.id.next);
        assertTrue(marked(a, 0));
        click(a, R.id.next);
        assertTrue(marked(a, 1));
        assertFalse(marked(a, 0));
        click(a, R.id.prev);
        assertTrue(marked(a, 0));
        assertTrue(service.isPlaying());
        // Prev and next moved only this screen's marker: the other screen's item still plays.
        assertTrue(playing.isSameItem(service.getCurrentItem()));
        // The controls do not take on the other playlist's track.
        assertControls(a, "No track", false);
    }

    @Test
    public void seekBarMovesThePlayer() {
        Activity a = open();
        tap(a, 0);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true; 90000 ms is shown as 1:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        host.settle();
        // At least, not equal, since the position may move on after the seek.
        assertTrue(service.getCurrentPosition() >= 90000);
        assertEquals(90000, bar.getProgress());
        assertEquals("1:30", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreToastedAndKeptAcrossRestart() {
        // The controller is kept so the screen can be destroyed further down.
        ActivityController<? extends Activity> controller = start(screen, null);
        Activity a = controller.get();
        // Shuffle starts off and repeat starts OFF, so one click each gives SHUFFLE and ONE_TRACK.
        click(a, R.id.indicator_shuffle);
        assertToast("Shuffle is on");
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        click(a, R.id.indicator_repeat);
        assertToast("Repeating current song");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Repeat cycles ONE_TRACK, then all songs, then OFF, with a toast at each step.
        click(a, R.id.indicator_repeat);
        assertToast("Repeating all songs");
        click(a, R.id.indicator_repeat);
        assertToast("Repeat is off");
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // The menu sets a mode directly instead of cycling it.
        menu(a, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(a, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service.getPlayOrder());
        menu(a, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());

        // After the destroy, repeat is still ONE_TRACK and shuffle still on, so the next clicks
        // give all songs and shuffle off.
        controller.pause().stop().destroy();
        a = open();
        click(a, R.id.indicator_repeat);
        assertToast("Repeating all songs");
        click(a, R.id.indicator_shuffle);
        assertToast("Shuffle is off");
    }

    @Test
    public void trackEndMovesTheScreenToTheNextTrack() {
        Activity a = open();
        tap(a, 0);
        // One second past the track's length, playback has moved on to row 1 by itself.
        idle(Host.TRACK_DURATION + 1000);
        assertTrue(service.isPlaying());
        assertControls(a, titles.get(1), true);
        assertTrue(marked(a, 1));
        assertFalse(marked(a, 0));
    }

    @Test
    public void shareTellsTheTrackOrTheApp() throws Exception {
        // A saved playlist with tags: only a screen that loads its playlist file (863, expandable) reads them
        int url = types.indexOf("url");
        String[] none = new String[0];
        // The same kept rows as the screen shows, under the screen's full class name, so url is a
        // valid index here.
        Playlist saved = new Playlist.PlaylistBuilder(screen.getName(), null).addTracks(files.toArray(none),
                titles.toArray(none), descriptions.toArray(none), types.toArray(none)).build();
        AudioItem tagged = saved.getItem(url);
        tagged.artist = "Artist";
        tagged.album = "Album";
        tagged.year = "2001";
        // Saved under the screen's simple name with "_playlist.json" before the screen opens.
        new Playlist.PlaylistSerializer(saved).save(host.app, screen.getSimpleName() + "_playlist.json");

        Activity a = open();
        // With no current track the share text names the app.
        assertEquals("Listening to Best Karaoke", share(a));
        tap(a, url);
        // While playing, the text is title and file with no tags, on both screens.
        String playing = "Listening to " + titles.get(url) + " " + files.get(url);
        assertEquals(playing, share(a));
        menu(a, R.id.stop);
        // After stop only Audio539863 adds the saved artist, album and year in parentheses;
        // Audio539865 keeps the playing text.
        assertEquals(screen == Audio539863.class ? "Listening to " + titles.get(url) + " (Artist, Album, 2001) "
                + files.get(url) : playing, share(a));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Activity a = open();
        // Nothing was played first.
        menu(a, R.id.goto_current_track);
        assertToast("No current track");
    }

    @Test
    public void rotationKeepsTitleControlsAndTrackInfoDialog() {
        ActivityController<? extends Activity> controller = start(screen, null);
        tap(controller.get(), 0);
        // A context item with id 0 and group 6 opens the info dialog for the tapped row 0, as
        // assertTrackInfo checks.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        host.settle();
        assertTrackInfo(ShadowDialog.getLatestDialog());

        // recreate destroys and rebuilds the activity while the service keeps playing.
        controller.recreate();
        host.settle();
        Activity a = controller.get();
        assertControls(a, titles.get(0), true);
        assertEquals("3:00", text(a, R.id.time_total));
        // Robolectric's activity keeps its own dialogs and restores none: show it again as the platform would
        a.showDialog(2);
        // Dialog id 2 is rebuilt from the recreated screen and still shows row 0.
        assertTrackInfo(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The extra's value is a row index: 1 plays the second row as soon as the screen starts.
        Activity a = start(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", 1)).get();
        assertTrue(service.isPlaying());
        assertEquals(titles.get(1), service.getCurrentItem().title);
        assertControls(a, titles.get(1), true);
    }

    /**
     * Resource names are the screen's simple name, "_track_" and the array name; an unknown name
     * gives id 0, and getStringArray then throws Resources.NotFoundException.
     */
    private String[] array(String name) {
        return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", host.app.getPackageName()));
    }

    private Activity open() {
        return start(screen, null).get();
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> screenClass, Intent intent) {
        // setup() takes the activity through create, start and resume; a null intent uses a
        // default one.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, intent).setup();
        host.settle();
        return controller;
    }

    private void tap(Activity a, int index) {
        row(a, index).performClick();
        host.settle();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        host.settle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the newest share.
     */
    private String share(Activity a) {
        menu(a, R.id.share);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock on by millis and runs every task due within it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.settle();
    }

    /**
     * Exactly one of pause and play is visible, pause only while playing.
     */
    private static void assertControls(Activity a, String title, boolean playing) {
        assertEquals(title, text(a, R.id.track_title));
        assertEquals(playing, shown(a.findViewById(R.id.pause)));
        assertEquals(!playing, shown(a.findViewById(R.id.play)));
    }

    private void assertTrackInfo(Dialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals(titles.get(0), text(dialog.findViewById(R.id.title_text)));
        assertEquals(descriptions.get(0), text(dialog.findViewById(R.id.description_text)));
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static ViewGroup rows(Activity a) {
        // The recycler's first child holds one view per row, in list order.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static View row(Activity a, int index) {
        return rows(a).getChildAt(index);
    }

    private static boolean marked(Activity a, int index) {
        return shown(row(a, index).findViewById(R.id.row_marker));
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
