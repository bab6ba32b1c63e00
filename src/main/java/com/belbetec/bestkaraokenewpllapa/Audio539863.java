/*
 * Runs a single-screen audio player. It shows a RecyclerView of tracks, built directly from
 * resource arrays or loaded through Audio539863_PlaylistManager, and offers play, pause, previous,
 * next, seek, shuffle and repeat controls that act on a bound AudioService. Commands reach the
 * service as startService intents, and state comes back as local broadcasts that the inner
 * receivers turn into title, time, seek bar and button updates; most of those updates apply only
 * while the service holds a playlist that isSameAs this one. The service is bound and the
 * receivers are registered in onStart and released in onStop, so service references and cached
 * views may be null outside that window. Long-press menus set a track as ringtone, notification or
 * alarm sound after a write-settings and storage permission chain, share it, show its metadata in
 * a dialog fed by background tasks, or manage its cached download.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

// Shows a playlist of audio tracks with playback controls.
public class Audio539863 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Turns the audio service's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, and it drops every broadcast while the service's playlist is not
     * this activity's, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlaylistPlaying is true when the service's playlist isSameAs this one, whether the
            // audio is running, paused or stopped; broadcasts for other playlists stop here.
            if (!isPlaylistPlaying())
                return;

            // If the playback state changed, change the UI message
            if ("com.belbetec.bestkaraokenewpllapa.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an enum constant. valueOf throws
                // IllegalArgumentException for a name that matches no PlaybackState constant, and
                // NullPointerException when the extra is absent.
                String playbackStateString = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    // Preparing already shows the pause button through
                    // updatePlayPauseButtons(true), resets the position to 0:00 and ends any blink
                    // left over from a pause.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again here
                        // before being reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // refresh the title
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;
                    // Paused leaves the seek position where it is and starts the blinker, which
                    // flips the current-time view on each run until stopBlinking is called.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    // Playing re-reads duration, position and title from the service through
                    // refreshPlaybackUi, which also schedules the one-second progressUpdater
                    // again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // All rows are rebound after any state change, whichever state arrived, so the
                // list redraws against the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // If the track position changed, change the seek bar
            else if ("com.belbetec.bestkaraokenewpllapa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the seek bar and TimeFormat.format, so the bar's
                    // maximum must be in the service's position unit; refreshPlaybackUi sets it
                    // from getDuration. An absent extra resets the bar to 0.
                    int seekPosition = intent.getIntExtra("com.belbetec.bestkaraokenewpllapa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }

            // If the now playing text has changed, update the title
            else if ("com.belbetec.bestkaraokenewpllapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.NOW_PLAYING_TEXT");

                // An empty or absent text shows the no_track string. Otherwise, when the service
                // is stopped and the title already shows something other than no_track, the title
                // is blanked instead, matching what the Stopped case does.
                if ((message == null) || (message.length() == 0))
                    message = getString(R.string.no_track);
                else if ((audioService != null) &&
                        ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))))
                    message = "";

                setTrackTitleText(message);
            }

            else if ("com.belbetec.bestkaraokenewpllapa.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // If there was an error, update the title to show the error
            else if ("com.belbetec.bestkaraokenewpllapa.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title, so an error broadcast without the
                // extra leaves the current text in place.
                String message = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // The PlaylistManagerReceiver receives broadcasts from the PlaylistManager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A load has finished. The loaded list replaces the current one, takes the stored
            // shuffle and repeat modes, is synced with the service, refreshed on screen and then
            // saved again.
            if ("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // trackMatches must be computed before playlist is reassigned below, because it
                // compares the service's playlist with the old one. It is true when the service
                // has no playlist yet or holds one that isSameAs the old list.
                boolean trackMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                // The manager hands back its result through a static current playlist rather than
                // in the broadcast itself; a null here leaves everything unchanged.
                Playlist loadedPlaylist = Audio539863_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // syncServicePlaylist carries the service's current track and playback state
                    // over to the new list before the adapter and indicators are refreshed from
                    // it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Update the service if necessary, since it also reads back the playlist
                    if (trackMatches) {
                        // When trackMatches, the service is given the list once more, with
                        // startPosition reset to 0, as every setPlaylist call in this class does.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the play/pause buttons
                    refreshPlaybackUi();

                    // Make sure the time starts blinking if necessary
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            else if ("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the track list is expanded from the
                // resource arrays instead. expandPlaylist also starts the refresh spinner, which
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops again.
                expandPlaylist();
            }

            else if ("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The order matches the load case: trackMatches is taken against the old list
                // before replacement. No savePlaylist follows here, because expandPlaylist asked
                // the manager to save after expanding.
                boolean trackMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist expandedPlaylist = Audio539863_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service if necessary, since it also reads back the playlist
                    if (trackMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist was available from the
                // manager.
                stopRefreshAnimation();
            }

            else if ("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus playlistStatus;
                // The status extra holds the name of a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the UI, stopping the spinner that expandPlaylist
                // started; a null extra is ignored.
                String playlistStatusString = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null) {
                    playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean firstRun = true;

    /**
     * A single checker is shared by every instance of this activity through the static field.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539863_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null until onServiceConnected and again after onDestroy, so each use checks it first;
     * commands can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * audioCacheService stays null until cacheConnection connects. While it is null, the cache
     * menu actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Cleared in onStop and looked up again by refreshPlaybackUi on every call, so it is null
     * between onStop and the next refresh.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Cached lazily by setTrackTitleText. onStop and playTrack null it so that the next title
     * update finds the view again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text written to the title by setTrackTitleText. The receivers and refreshPlaybackUi
     * compare it with the no_track string to decide whether to blank or replace the title, and it
     * survives recreation under StatusTextSI.
     */
    private String statusText;

    /**
     * -1 until onCreate asks AppColors for the resource; the share actions use the resulting name
     * as fallback text.
     */
    int appNameRes = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The ringtone action type (1 ringtone, 2 notification, 3 alarm) and the track index that wait
     * on a permission flow; -1 in both means no request is pending. They must outlive the trip to
     * the settings screen and the permission dialog.
     */
    private int pendingGroup = -1;
    private int pendingIndex = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets the flag back to false.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Track to play automatically, taken from the launching intent
    private int autoPlayIndex = -1;

    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch, and the controls bar then keeps its layout color; any other value
        // tints the music_controls bar.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarSwatchColor);
        }

        // Runs even without a swatch, so the controls still take titleColor, or the toolbar
        // theme's colors when titleColor is -1.
        applyColorTheme(titleColor);
    }

    /**
     * Defaults until applyColorTheme runs. controlColor tints active controls and accentColor
     * tints shuffle and repeat indicators in their off state.
     */
    private int controlColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Works out controlColor, then accentColor, then tints each control view it finds. Example:
     * with -1 and a toolbar_theme attribute, controlColor becomes that theme's title color and
     * accentColor the theme's accent color, with controlColor passed as the second argument; with
     * no toolbar theme, controlColor keeps its value and accentColor copies it.
     */
    private void applyColorTheme(int titleColor) {
        // Without a title color, take the control color from the toolbar theme
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
                controlColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        } else
            controlColor = titleColor;

        // Default the accent color to match the control color
        accentColor = controlColor;

        // Try to override the accent color from the toolbar theme
        int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);

        ImageView imageView;

        // Play, pause, title, times, previous and next take controlColor; shuffle and repeat start
        // with accentColor until updateShuffleIndicator and updateRepeatIndicator recolor them by
        // mode.
        if (null != (imageView = (ImageView) findViewById(R.id.play)))
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        if (null != (imageView = (ImageView) findViewById(R.id.pause)))
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        if (null != (textView = (TextView) findViewById(R.id.track_title)))
            textView.setTextColor(controlColor);

        if (null != (textView = (TextView) findViewById(R.id.time_current)))
            textView.setTextColor(controlColor);

        if (null != (imageView = (ImageView) findViewById(R.id.prev)))
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        if (null != (imageView = (ImageView) findViewById(R.id.next)))
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        if (null != (imageView = (ImageView) findViewById(R.id.indicator_shuffle)))
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        if (null != (imageView = (ImageView) findViewById(R.id.indicator_repeat)))
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        if (null != (textView = (TextView) findViewById(R.id.time_total)))
            textView.setTextColor(controlColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539863_activity_title);

        // The controls bar is a ViewStub filled with the music_controls layout; View.NO_ID leaves
        // the inflated root with the id from its own layout rather than one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control found registers this activity as its click listener, and onClick dispatches
        // on the view id; absent views are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        if (null != (button = (ImageButton) findViewById(R.id.prev)))
            button.setOnClickListener(this);

        if (null != (button = (ImageButton) findViewById(R.id.next)))
            button.setOnClickListener(this);

        // add listeners to shuffle and repeat imageviews
        if (null != (button = (ImageButton) findViewById(R.id.indicator_shuffle)))
            button.setOnClickListener(this);

        if (null != (button = (ImageButton) findViewById(R.id.indicator_repeat)))
            button.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not trigger a relayout of the list container.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppColors.getNameRes(this);

        // Also true while track info was still being fetched
        boolean trackInfoPending;

        // On recreation the track info dialog state, the pending metadata item, the status title
        // and the refresh flags come back from the bundle under the keys that onSaveInstanceState
        // writes.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(ShowingTrackInfoSI);
            showingTrackInfo = trackInfoPending;
            lastBadStreamUrl = savedInstanceState.getString(LastBad7HtmlSI);

            pendingItem = savedInstanceState.getParcelable(PendingItemSI);

            // A saved pendingItem means a metadata lookup was interrupted, which also counts as
            // pending track info.
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleSI);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumSI);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistSI);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearSI);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastSI);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionSI);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYSI, 0);
            statusText = savedInstanceState.getString(StatusTextSI);

            // Restores the title text at once, before the service has reconnected.
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean(StartProgressWhenActionReadySI);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionSI);

            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableSI);
        } else {
            trackInfoPending = false;
        }

        // If this activity was (likely) started from the notification/widget, extract the initial track
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayIndex = intent.getIntExtra(AutoPlayTrackKey, -1);
        }

        playFirstOnConnect = false;

        // While the manager is already loading or expanding, no new request is started; its
        // broadcast will still deliver the playlist to PlaylistManagerReceiver.
        boolean loadingOrExpanding = Audio539863_PlaylistManager.isLoadingOrExpanding(this);
        boolean startingNew = savedInstanceState == null;

        if (!loadingOrExpanding) {
            // An expandable list is fetched through the manager: loadPlaylist asks for the saved
            // copy with a maximum age of 86400000 ms (24 hours), or 0 while track info is shown or
            // pending. Otherwise the playlist is built synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539863_track_types, R.array.Audio539863_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Path, save mode, id and modes are set the same way as in expandPlaylist, so both
                // routes produce lists with the same identity fields.
                builder.path = "Audio539863/playlist_981405_845159_539863";

                builder = builder.addTracks(this, R.array.Audio539863_track_files,
                        R.array.Audio539863_track_titles,
                        R.array.Audio539863_track_descriptions,
                        R.array.Audio539863_track_types);

                builder.saveMode = Playlist.SaveMode.AUTOMATIC;

                // When showing the track list set the playlist shuffle and repeat modes
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // The id is this activity's class name; the cache download action later sends it
                // back as PLAYLIST_ID.
                builder.id = getClass().getName();

                playlist = builder.build();

                // The service is not bound yet at this point, so refreshPlaylistAdapter only
                // attaches the list and restores the scroll position; autoplay waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag and the refresh action are set here; after
            // recreation both were already restored from the bundle.
            if (startingNew) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio539863_track_types, R.array.Audio539863_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion that is still running; startRefreshAnimation
            // defers it until the menu exists.
            if (Audio539863_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Recorded from the default display; stays -1 when no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyColorTheme take the control color from the toolbar theme;
        // onToolbarSwatchReady may recolor later with a real title color.
        applyColorTheme(-1);
    }

    /**
     * onStop cancels cacheSyncTask; backgroundTask is cleared when the cache service disconnects.
     */
    private BackgroundTask backgroundTask;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing a key value stops state
     * saved under the old key from being restored.
     */
    private final static String PlaylistIsExpandableSI = "PlaylistIsExpandable";
    private final static String ShowingTrackInfoSI = "ShowingTrackInfo";
    private final static String PendingItemSI = "GettingTrackInfo";
    private final static String LastBad7HtmlSI = "LastBad7Html";
    private final static String StatusTextSI = "StatusText";

    private final static String StartProgressWhenActionReadySI = "StartProgressWhenActionReady";
    private final static String NeedRefreshActionSI = "NeedRefreshAction";

    private final static String TrackInfoTitleSI = "TrackInfoTitle";
    private final static String TrackInfoAlbumSI = "TrackInfoAlbum";
    private final static String TrackInfoArtistSI = "TrackInfoArtist";
    private final static String TrackInfoYearSI = "TrackInfoYear";
    private final static String TrackInfoShoutcastSI = "TrackInfoShoutcast";
    private final static String TrackInfoDescriptionSI = "TrackInfoDescription";
    private final static String TrackInfoScrollYSI = "TrackInfoScrollY";

    /**
     * True when the resource arrays call for expansion through the manager. It decides whether
     * onStop saves, whether onRestart reloads and whether the refresh action stays in the menu.
     */
    private boolean playlistExpandable;

    private int displayRotation = -1;

    /**
     * Created on the activity's thread, so posted runnables run on the UI thread; the metadata
     * callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the current-time view between visible and invisible, with blinkOn holding the
     * state to apply next. It is started on pause and stopped by stopBlinking, which leaves the
     * view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing, so the chain ends by itself on pause or stop. It also ends when seekBar is null
     * after onStop or the service is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // The playlist of Audio objects
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private final static PlayerType PlayerTypeDefault = PlayerType.STREAM;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerTypeDefault;

    /**
     * This screen's track list. onServiceConnected may replace it with the service's own instance
     * when both are the same playlist, and the manager receiver with a loaded or expanded list.
     */
    private Playlist playlist;

    // Play the first track once the service connects
    private boolean playFirstOnConnect;

    // Set while the activity is retained across a configuration change
    private boolean configChanging;

    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Set by onCreateOptionsMenu only when needRefreshAction; while it is null,
     * startRefreshAnimation just records startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenActionReady records a spinner requested before the menu existed;
     * needRefreshAction decides whether the menu keeps its refresh item. Both survive recreation.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;

    /**
     * Replaces the refresh item with an indeterminate ProgressBar. Before the menu exists the
     * request is only remembered and replayed by onCreateOptionsMenu, so it may be called from
     * onCreate.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            startProgressWhenActionReady = true;

            return;
        }

        MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        startProgressWhenActionReady = false;
    }

    /**
     * Restores the normal refresh item and drops any deferred start, so a stop that arrives before
     * the menu exists also cancels a pending spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Seeds the manager's static current playlist with a list built without tracks but carrying
     * this screen's path, id, save mode and stored shuffle and repeat modes. It then asks the
     * manager service to fill it from the four resource arrays and save it to
     * Audio539863_playlist.json; the result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539863_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio539863/playlist_981405_845159_539863";
        builder.saveMode = Playlist.SaveMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // This local shadows the field, which stays unchanged until PlaylistManagerReceiver
        // receives the expanded list.
        Playlist playlist = builder.build();

        Audio539863_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539863_track_files);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539863_track_titles);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539863_track_descriptions);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539863_track_types);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME", "Audio539863_playlist.json");

        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON file, passing maxAgeMillis as MAX_AGE_MILLISECS. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.action.LOAD", null,
                this, Audio539863_PlaylistManager.class);

        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME", "Audio539863_playlist.json");
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The manager takes the list to save from its static current playlist, so setCurrentPlaylist
     * has to run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.action.SAVE", null,
                this, Audio539863_PlaylistManager.class);

        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME", "Audio539863_playlist.json");

        Audio539863_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service's list has current index 3 and its item 3 is the service's current
        // item, so 3 is copied into newPlaylist if valid there. If the index is -1 or that item
        // differs, the service's current item is looked up in newPlaylist, first by object, then
        // by uri.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.beginSync();

                // Comparisons use the field playlist, which both receiver callers have already set
                // to newPlaylist. An identical list skips index matching; a service list that is
                // not the same playlist makes the method return without giving the service
                // anything.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();

                    // Are the tracks different?
                    if ((serviceTrackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        // Get the service's current track and try to find it in the playlist
                        AudioItem serviceTrack = audioService.getCurrentItem();

                        if (serviceTrack != null) {
                            // Try for objects first
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrack);

                            // Then try for the uri
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                }

                // The service's playback state is copied so that the new list reflects what the
                // service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Update the service's playlist
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 with every setPlaylist call in this class.
            audioService.startPosition = 0;
        }
    }

    // Connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder whose serviceRef holds the service; if the reference is
            // empty, audioService stays null and the null checks below skip the work.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so the time and buttons match the service before the
            // playlists are reconciled.
            refreshPlaybackUi();

            // Blink the time if the service is paused on this playlist
            if ((audioService != null) && isPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            // Get the current playlist from the service
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no or an empty list takes this screen's list. A service already
                // holding the same playlist wins instead, and this screen and its adapter switch
                // to the service's instance, so both share one current index. A different playlist
                // in the service is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Update the service's version
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's version
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An autoplay index from the launching intent takes precedence over
                // playFirstOnConnect, and both are consumed so a later reconnect does not replay.
                // Unlike refreshPlaylistAdapter, this path plays without checking whether the
                // service is busy.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The indicators come from the stored preferences rather than from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared audio_cache.dat file is selected first, and this screen's own cache file
            // is then merged into it.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio539863_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            backgroundTask = null;
        }
    };

    /**
     * bindingInProgress blocks a second bindService while one is pending; onStop unbinds when
     * either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the bind intent.
            bindingInProgress = true;
            Intent intent = new Intent("com.belbetec.bestkaraokenewpllapa.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so every start and stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbetec.bestkaraokenewpllapa.broadcast.STATE_CHANGED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.POSITION_CHANGED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.TRACK_CHANGED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539863.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refresh the UI since the activity was stopped
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED status starts a new
        // expansion, SAVED reloads a copy up to 86400000 ms old, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio539863_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean showingTrackInfo;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are written each time the activity leaves the
        // foreground.
        savePlayerState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio539863_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stops the cache state pass; its loop checks isCancelled on each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindingInProgress) {
            // unbindService does not call onServiceDisconnected, so both flags are reset here
            // directly.
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear views that might be referenced needlessly by the object graph
        trackTitleView = null;
        // refreshPlaybackUi finds the seek bar again on the next start.
        seekBar = null;

        // Drops the spinner and any deferred start; onCreate, onRestart or a manager broadcast
        // starts it again when an expansion is running.
        stopRefreshAnimation();
    }

    // Clean up any remaining resources
    @Override
    protected void onDestroy() {
        // Cancels a running metadata lookup so that its result is not delivered after the activity
        // is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    // Preserve the state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a metadata lookup is outstanding; onCreate treats its
        // presence as pending track info.
        if (pendingItem != null)
            savedInstanceState.putParcelable(PendingItemSI, pendingItem);

        savedInstanceState.putString(LastBad7HtmlSI, lastBadStreamUrl);
        savedInstanceState.putBoolean(ShowingTrackInfoSI, showingTrackInfo);

        // The description scroll offset is read from the live dialog view only while the info
        // dialog is showing; otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TrackInfoScrollYSI, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TrackInfoTitleSI, trackInfoTitle);
        savedInstanceState.putString(TrackInfoAlbumSI, trackInfoAlbum);
        savedInstanceState.putString(TrackInfoArtistSI, trackInfoArtist);
        savedInstanceState.putString(TrackInfoYearSI, trackInfoYear);
        savedInstanceState.putString(TrackInfoShoutcastSI, trackInfoShoutcast);
        savedInstanceState.putString(TrackInfoDescriptionSI, trackInfoDescription);

        savedInstanceState.putBoolean(StartProgressWhenActionReadySI, startProgressWhenActionReady);
        savedInstanceState.putBoolean(NeedRefreshActionSI, needRefreshAction);

        savedInstanceState.putBoolean(PlaylistIsExpandableSI, playlistExpandable);

        savedInstanceState.putString(StatusTextSI, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Attaches the playlist to the list, restores the scroll position and starts any pending playback
    private void refreshPlaylistAdapter() {
        // Before onCreate sets recyclerView there is nothing to attach the playlist to.
        if (recyclerView == null)
            return;

        TrackListAdapter adapter;

        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539863);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = ((TrackListAdapter) recyclerView.getAdapter());

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is the first fully visible row stored by savePlayerState, 0 when never stored;
        // the list jumps there each time the adapter is refreshed.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) // sets list to last position
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay runs only once both the playlist and the service exist, and only when the
        // service is stopped or paused on another playlist. Example: autoPlayIndex 2 while the
        // service plays another list starts nothing, yet autoPlayIndex is still reset to -1.
        if (playlist != null && audioService != null) {
            if(autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()); // tells if current playlist is being played
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) // if not playing or there is a different playlist playing
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            } else if(playFirstOnConnect) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            } else return;
            // Reached after either branch; when neither applies, the method has already returned.
            playFirstOnConnect = false;
        }
    }

    /**
     * Builds share text from the title, a parenthesised list of artist, album and year with absent
     * parts left out, and the uri for web links, all inside the listening_to string. Example:
     * title Song, artist A, no album, year 1999 gives Song (A, 1999). Without a title the uri
     * alone is used, and with neither an empty string.
     */
    private String getListeningTo(AudioItem item) {
        String s = "";

        if (item != null) {
            s = item.title;

            if ((s != null) && (s.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = (artist != null) && (artist.length() > 0);
                boolean albumAvailable = (album != null) && (album.length() > 0);
                boolean yearAvailable = (year != null) && (year.length() > 0);

                if (artistAvailable || albumAvailable || yearAvailable) {
                    s += " (";

                    if (artistAvailable) {
                        s += artist;

                        if (albumAvailable) {
                            s += ", " + album;
                        }

                        if (yearAvailable) {
                            s += ", " + year;
                        }
                    } else if (albumAvailable) {
                        s += album;

                        if (yearAvailable) {
                            s += ", " + year;
                        }
                    } else if (yearAvailable) {
                        s += year;
                    }

                    s += ")";
                }

                if (item.isWebLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
            } else {
                s = item.uri;

                if ((s == null) || (s.length() <= 0)) {
                    s = "";
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction. A spinner requested before the menu
        // existed starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle sub-item from the stored mode each time the menu opens: SEQUENTIAL
        // checks the off item, and any other order checks on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                MenuItem checkedItem = subMenu.findItem(shuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        // get the sub menu item representing the repeat mode and show it as checked (only works if it's a check item)
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // OFF and any mode not listed below map to the off item.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave didAction false, so the superclass is still consulted and its
        // answer returned. The repeat items count as handled only when a playlist exists.
        boolean didAction = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didAction = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didAction = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didAction = true;
                }

                break;
            case R.id.refresh:
                // The scroll position and state are saved before expandPlaylist rebuilds the list.
                savePlayerState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                didAction = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent whose action the service itself supplies.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                didAction = true;
                break;
            case R.id.share:
                // Priority order: the service's now-playing text when it has a track, skipping the
                // no_track placeholder, plus the uri of a web-link item; otherwise this playlist's
                // current item through getListeningTo; otherwise the app name.
                String listeningTo = "";

                // If the service has a track, tell them about the currently playing track
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle;

                    if (((trackTitle = audioService.getNowPlayingText()) != null) &&
                            (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isWebLink()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";

                        listeningTo += currentItem.uri;
                    }
                }

                // If the playlist is set for this list
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    listeningTo = getListeningTo(playlist.getCurrentItem());

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppColors.getName(this, appNameRes));

                // Sent as plain text with ACTION_SEND; startActivity receives the intent without a
                // chooser.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                didAction = true;
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                didAction = true;
                break;
        }

        return didAction || super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrackClick(int groupPosition) {
        // Negative positions are ignored.
        if (groupPosition >= 0) {
            playTrack(groupPosition);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves this playlist's current index first. Then, when the adapter has an item at that index
     * and the service is connected, the service receives this playlist and a play intent carrying
     * the index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        if (((adapter != null ? adapter.getItem(index) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitleText look the view up
            // again.
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent, and the UI refresh is
            // left to onServiceConnected.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Writes to the activity's own preferences, separate from the named file getPrefs uses for
     * shuffle and repeat. A -1 from findFirstCompletelyVisibleItemPosition, meaning no fully
     * visible row, is stored as 0, and commit writes synchronously.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstItemIndex == -1)
                firstItemIndex = 0;

            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, even if playback is paused or stopped; a
     * null service or playlist gives false.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Switches for each long-press action. All start enabled, and each is checked both when the
     * menu is built and when an item is chosen.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the share item.
     */
    private boolean shareActionEnabled = true;

    /**
     * Each item's group id is its action code (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id is the track position, which onContextItemSelected reads back. A
     * missing playlist or an invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int groupPosition) {
        if ((playlist == null) || !playlist.isValidIndex(groupPosition))
            return;

        AudioItem item = playlist.getItem(groupPosition);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, groupPosition, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone item appears only on a device that isRingtoneCapable reports as
        // phone-capable.
        if (contextRingtoneEnabled && isRingtoneCapable())
            menu.add(1, groupPosition, 0, R.string.audio_context_menu_ringtone);

        if (contextNotificationEnabled)
            menu.add(2, groupPosition, 0, R.string.audio_context_menu_notification_sound);

        if (contextAlarmEnabled)
            menu.add(3, groupPosition, 0, R.string.audio_context_menu_alarm_sound);

        if (contextShareEnabled)
            menu.add(4, groupPosition, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set by onCreateTrackContextMenu, and the group id
        // names the action.
        int groupPosition = item.getItemId();

        if (groupPosition != -1) {
            boolean result = true;
            int type = item.getGroupId();
            Intent intent;
            AudioItem selectedItem;

            switch (type) {
                case 4:
                    if (contextShareEnabled) {

                        // Get a playlist item from the selected row so the title and link can be sent
                        intent = null;

                        // Builds the same text as the share action, but from the chosen row rather
                        // than the current track.
                        if (playlist != null) {
                            if ((selectedItem = playlist.getItem(groupPosition)) != null) {
                                String listeningTo = getListeningTo(selectedItem);

                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, AppColors.getName(this, appNameRes));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case 6:
                    if (playlist != null) {
                        if ((selectedItem = playlist.getItem(groupPosition)) != null) {
                            // Preserved for onPrepareDialog()
                            pendingItem = selectedItem;

                            // showDialog creates the progress dialog once and then runs
                            // onPrepareDialog, which starts the metadata lookup for pendingItem.
                            showDialog(LoadingExtraInfoDialogId);
                        }
                    }

                    break;
                // Types 1 to 3 first need the write-settings permission on API 23 and later, then
                // storage permission; the type also serves as the permission request code.
                case 1:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(1, groupPosition);
                        else
                            requestWriteSettingsPermission(1, groupPosition);
                    }

                    break;
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(2, groupPosition);
                        else
                            requestWriteSettingsPermission(2, groupPosition);
                    }

                    break;
                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(3, groupPosition);
                        else
                            requestWriteSettingsPermission(3, groupPosition);
                    }

                    break;
                // 14 and 15 both play the chosen track.
                case 14:
                    playTrack(groupPosition);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case 15:
                    playTrack(groupPosition);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                // 16 pauses and 17 stops, and both act only when the chosen row is the current
                // track of the playlist the service holds.
                case 16:
                    if (audioService != null) {
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(groupPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17:
                    if (audioService != null) {
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(groupPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                // 18 rewinds. The service seeks to 0 when the row is the current track, the
                // cache's stored progress for that uri is set to 0 whenever the cache service is
                // connected, and rows are redrawn if either happened.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistPlayingIsSame = isPlaylistPlaying() && playlist.isCurrentIndex(groupPosition);

                            if (playlistPlayingIsSame) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                // Update the cache
                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getTrackUri(groupPosition), 0);
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(groupPosition), 0);
                            }

                            if (playlistPlayingIsSame || (audioCacheService != null)) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // 11 downloads a cacheable, non-live track and plays it when done. The completion
                // intent targets AudioService with the index, playlist id, manager prefix and
                // title, plus a pending intent that reloads the saved playlist.
                case 11:
                    if (playlist != null) {
                        if ((selectedItem = playlist.getItem(groupPosition)) != null) {
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // DownloadRequestCodes, so intents for different downloads do not
                                // replace one another.
                                int pendingId = DownloadRequestCodes.next();

                                Playlist currentPlaylist = playlist;
                                int index = groupPosition;
                                String title = selectedItem.title;

                                // Intent that plays the item once it has been downloaded
                                Intent onCompleteIntent = new Intent("com.belbetec.bestkaraokenewpllapa.audio.action.PLAY", null, this, AudioService.class);
                                onCompleteIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TRACK_INDEX", index);
                                onCompleteIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null)
                                    onCompleteIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYLIST_ID",
                                            currentPlaylist.id);

                                onCompleteIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio539863_PlaylistManager.getPrefix());

                                if ((title != null) && !title.isEmpty())
                                    onCompleteIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TITLE", title);

                                // Load the current playlist when this intent starts
                                Intent loadPlaylistIntent = Audio539863_PlaylistManager.createLoadIntent(this, "Audio539863_playlist.json");

                                onCompleteIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, DownloadRequestCodes.next(),
                                                loadPlaylistIntent, 0));

                                PendingIntent onCompletePendingIntent = PendingIntent.getService(this, pendingId, onCompleteIntent, 0);

                                if (onCompletePendingIntent != null) {
                                    // With the cache service bound the request goes through it
                                    // directly; otherwise a DOWNLOAD intent starts the service
                                    // carrying the same autoplay pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(selectedItem.uri, false, true, onCompletePendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.belbetec.bestkaraokenewpllapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY_INTENT", onCompletePendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // 12 only downloads; the fallback intent sets AUTOPLAY to false.
                case 12:
                    if (playlist != null) {
                        if ((selectedItem = playlist.getItem(groupPosition)) != null) {
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(selectedItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.belbetec.bestkaraokenewpllapa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;
                // 13 cancels a download and needs the bound cache service, since it has no intent
                // fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        if ((selectedItem = playlist.getItem(groupPosition)) != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }

                    break;
                // 19 removes the track from the cache, either directly or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        if ((selectedItem = playlist.getItem(groupPosition)) != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(selectedItem.uri);
                            } else {
                                intent = new Intent("com.belbetec.bestkaraokenewpllapa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }

                    }

                    break;
                default:
                    // Unknown groups go to the superclass.
                    result = super.onContextItemSelected(item);

                    break;
            }

            return result;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the type and index first so that the asynchronous permission answer can finish the
     * job. Example: type 2, row 4, permission not held and no rationale needed: requestPermissions
     * runs with code 2, then onRequestPermissionsResult case 2 sets row 4 as the notification
     * sound.
     */
    private void checkStoragePermission(int type, int groupPosition) {
        pendingGroup = type;
        pendingIndex = groupPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees

                DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both dialog buttons, and which tells them apart;
                        // only OK goes on to request the permission, using pendingGroup as the
                        // request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingIndex = -1;

                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio539863.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            default:
                                pendingGroup = -1;
                                pendingIndex = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showRationaleDialog(message, yesOnClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already available, execute it
            switch (type) {
                // The permission is already held, so the action runs at once and the pending pair
                // is cleared.
                case 1:
                    setRingtoneForTrack(groupPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(groupPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(groupPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingGroup = -1;
            pendingIndex = -1;
        }
    }

    /**
     * OK and Cancel share positiveClickListener, which must therefore check which; cancelListener
     * handles a dialog dismissed by back or an outside tap.
     */
    private void showRationaleDialog(
            String message,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Callback with the result of the storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types set by checkStoragePermission. The
        // pending pair is cleared afterwards in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, write the ringtone
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, write the notification
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, write the alarm
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingGroup = -1;
        pendingIndex = -1;
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this app's package
     * with request code 50; onActivityResult resumes from pendingGroup and pendingIndex.
     */
    private void requestWriteSettingsPermission(int type, int groupPosition) {
        pendingGroup = type;
        pendingIndex = groupPosition;

        DialogInterface.OnClickListener yesOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingIndex = -1;

                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings, allowing user to make a change
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belbetec.bestkaraokenewpllapa"));
                        startActivityForResult(intent, 50);

                        break;
                    default:
                        pendingGroup = -1;
                        pendingIndex = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showRationaleDialog(message, yesOnClickListener, cancelListener);
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The last stream uri whose Shoutcast request failed; onError writes it, isNotLastBadStream
     * reads it, and it survives recreation under LastBad7HtmlSI.
     */
    volatile String lastBadStreamUrl;

    /**
     * Texts for the track info dialog, filled by showTrackInfo and applied by onPrepareDialog; all
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The running metadata task, kept so that the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    MetadataTask currentTask;

    /**
     * The item whose info is being fetched; it is set before showDialog so that onPrepareDialog
     * knows what to query.
     */
    AudioItem pendingItem;

    /**
     * Called from task callbacks; clears the task bookkeeping at once and does all view work in a
     * runnable posted to the handler. Example: a stream item titled Radio with song title Tune
     * gives Radio, two line separators, then Tune, plus a five-line stats block; without Shoutcast
     * info the title is just the item title.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo shoutcastInfo, final TrackTags tags) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LoadingExtraInfoDialogId);

                    if ((shoutcastInfo != null) && (shoutcastInfo != TrackInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status picks the online text and zero the offline text;
                        // listener counts and bitrate are formatted into their string resources,
                        // one per line.
                        trackInfoShoutcast =
                                getString(shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    // Each new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog builds the dialog through onCreateDialog on first use and refills
                    // it through onPrepareDialog each time it is shown.
                    showDialog(TrackInfoDialogId);

                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri of the last failed stream, which makes the loading
     * dialog skip the network query.
     */
    private boolean isNotLastBadStream(String url) {
        return (url != null) && !url.equals(lastBadStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TrackInfoDialogId: {
                LayoutInflater inflater =
                        LayoutInflater.from(this);

                // Stored so that onPrepareDialog and onSaveInstanceState can reach the dialog's
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as closed, so saved state no
                                // longer reports it as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = b.create();

                break;
            }
            case LoadingExtraInfoDialogId: {
                ProgressDialog extraProgressDialog = new ProgressDialog(this);
                dialog = extraProgressDialog;
                extraProgressDialog.setMessage(getString(R.string.getting_track_info));
                extraProgressDialog.setIndeterminate(true);
                // When a task is running, cancelling the spinner cancels it and forgets
                // pendingItem, and removeDialog discards the dialog so the next request builds a
                // new one.
                extraProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(LoadingExtraInfoDialogId);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TrackInfoDialogId: {
                // Each of the five sections (artist, album, year, Shoutcast and description) shows
                // its heading, divider and text only when its string is non-empty, and hides all
                // three otherwise; the title always shows, with track_has_no_title as fallback.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case LoadingExtraInfoDialogId:
                // Starts the lookup for pendingItem. Live streams query Shoutcast info unless the
                // uri failed last time, in which case empty info shows at once; other items read
                // tags from an asset file descriptor or from the remote uri. A null pendingItem
                // only shows the could_not_load_track_info toast.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String streamUri = item.uri;

                        if (isNotLastBadStream(streamUri)) {
                            pendingItem = item;

                            ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo, null);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failing uri is remembered, so the next request for this
                                    // stream skips the query.
                                    lastBadStreamUrl = url;
                                }
                            };

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);

                            currentTask = shoutcastTask;

                            shoutcastTask.execute(streamUri);
                            break;
                        }

                        showTrackInfo(item, TrackInfo.empty(), null);
                        break;
                    } else {
                        TrackTagsListener callback = new TrackTagsListener() {
                            @Override
                            public void onTagsRead(TrackTags trackTags) {
                                showTrackInfo(item, null, trackTags);
                            }
                        };
                        pendingItem = item;

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                            currentTask = assetTrackInfoTask;

                            try {
                                String filePath;
                                String subFolder;
                                String fileUri = item.uri;

                                // Asset uris are relative to the playlist's audioFolder when it is
                                // set. Example: folder sub and uri track.mp3 open sub/track.mp3.
                                if (((subFolder = playlist.audioFolder) != null) && !"".equals(subFolder)) {
                                    filePath = subFolder + "/" + fileUri;
                                } else {
                                    filePath = fileUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTrackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                            currentTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(item.uri);
                        }

                        break;
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.could_not_load_track_info));
                        }
                    });
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 returns from the write-settings screen; the permission is read back with
        // canWriteSettings instead of resultCode, and the pending action resumes only if both
        // pending values are still set.
        if (requestCode == 50) {
            // Decide if permission was granted or not
            if (canWriteSettings()) {
                // Reissue the permission request if this was successful
                if ((pendingGroup != -1) && (pendingIndex != -1))
                    checkStoragePermission(pendingGroup, pendingIndex);
            } else {
                // Just cancel the request
                pendingGroup = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A null TelephonyManager counts as capable; only PHONE_TYPE_NONE, a device without a phone
     * radio, rules ringtones out.
     */
    private boolean isRingtoneCapable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for TYPE_RINGTONE a phone-capable device; each failure shows its own toast.
     * SetRingtoneService then receives the item, the playlist's audio folder and the type.
     */
    private void setRingtoneForTrack(int groupPosition, int type) {
        // Needs external storage; ringtones also need a telephony-capable device
        if (("mounted".equals(Environment.getExternalStorageState()))) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(groupPosition))
                    selectedItem = playlist.getItem(groupPosition);

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isRingtoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);

                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play always hands this playlist to the service and plays its current index, taking
            // over from any other playlist the service was holding.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it holds this playlist; otherwise
                // only the local current index moves and the rows redraw, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
                // the new state.
                Playlist.PlayOrder orderMode = getShuffleMode();

                if (orderMode == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Tapping repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;

                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Extra key read from the launching intent to pick a track for autoplay.
     */
    private final static String AutoPlayTrackKey = "AutoPlayTrack";
    private final static String FromNotificationKey = "fromNotification";

    /**
     * Ids of the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int TrackInfoDialogId = 2;
    private static final int LoadingExtraInfoDialogId = 3;

    /**
     * Re-reads everything from the service while it holds this playlist. Otherwise it resets the
     * seek bar, times, buttons and title to the idle no_track state and stops blinking. Nothing
     * happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is set, or the title shows no_track, so a message from the
                    // ERROR broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // -1 means the duration is unknown, and the total then shows 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. A user drag seeks the service only
                // while it still holds this playlist, but the time text follows the thumb in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the view up on first use and caches it; nothing changes if the layout lacks the view.
     */
    private void setCurrentTimeText(String theText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(theText);
    }

    private void setTotalTimeText(String theText) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(theText);
    }

    // Display status messages in the title view as needed
    private void setTrackTitleText(String theText) {
        // statusText is updated even without a title view, so the receivers' comparisons and the
        // saved state follow the intended title.
        statusText = theText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(theText);
    }

    /**
     * Acts only once the time view has been found, and then forces it visible so a blink cannot
     * end in the hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();

                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pause shows only when isPlaying is true and the service holds this playlist; every other
     * case shows play. Example: another screen's list is playing, so isPlaying is true but
     * isPlaylistPlaying is false, and play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (showPause) {
            // Hide the play button
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.GONE);

            // Show the pause button
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            // Show the play button
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);

            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            // Hide the pause button
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);

            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores it under
     * REPEAT_MODE, where getRepeatMode reads it back; null or empty feedback shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0))
            showToast(feedback);
    }

    /**
     * The local list is shuffled on entering SHUFFLE. The service's list takes the new order and
     * is shuffled as well only when hasSameOrder reports a different order from the local list, or
     * when there is no local list. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String feedback) {
        if (playlist != null) {
            playlist.playOrder = playOrder;

            if (playOrder == Playlist.PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;

            if ((playOrder == Playlist.PlayOrder.SHUFFLE) &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(playOrder);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0))
            showToast(feedback);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, and valueOf throws if the stored text names no
     * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.RepeatMode modeValue = null;

        if (sharedPrefs != null) {
            modeValue = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (modeValue == null) {
            if (playlist != null) {
                modeValue = playlist.repeatMode;
            } else {
                if (audioService != null)
                    modeValue = audioService.getRepeatMode();
                else
                    modeValue = Playlist.RepeatMode.OFF;
            }
        }

        return modeValue;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, and valueOf throws on an unknown name.
     * The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.PlayOrder getShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.PlayOrder modeValue = null;

        if (sharedPrefs != null) {
            modeValue = Playlist.PlayOrder.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        if (modeValue == null) {
            if (playlist != null) {
                modeValue = playlist.playOrder;
            } else {
                if (audioService != null)
                    modeValue = audioService.getPlayOrder();
                else
                    modeValue = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return modeValue;
    }

    /**
     * The image stays the shuffle icon and the tint shows the state: accentColor for SEQUENTIAL or
     * any other order, controlColor for SHUFFLE.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and
     * differ only by tint, accentColor for OFF and controlColor for ALL_TRACKS; in ALL_TRACKS the
     * second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * A named file, so every screen of the app that opens the same name shares the stored shuffle
     * and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belbetec.bestkaraokenewpllapa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0))
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // Whether the cached copy of a track exists on disk
    private boolean isCachedFileOnDisk(String fileName) {
        // False without the cache service or a file name; otherwise the cache service maps the
        // name to a path that File.exists checks.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * because doInBackground and onPostExecute dereference it.
         */
        Audio539863 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground; rows are redrawn only if something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The loop tests isCancelled before each track, so cancel(true) from onStop ends the
            // pass early.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheUsable = CachePrefs.canUseCache();
                boolean downloadAllowed = CachePrefs.canDownload();

                // With the audio service bound, each track's cache state is brought in line with
                // the files, queued downloads are started, stale playing marks become STOPPED, and
                // the current track gets PLAYING, STREAMING or PAUSED.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item is used only while the service holds this
                    // playlist; otherwise AudioItem.empty() is compared, and the later checks also
                    // require samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameItem(currentItem);

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Two markers can disagree, the downloaded flag and the state. A
                                // downloaded item whose file is gone, or whose cache may not be
                                // used, is unfinalized; an item in state DOWNLOADED but not
                                // flagged is finalized when its file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setFinalized(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileOnDisk(cacheItem.fileName))
                                        activity.audioCacheService.setFinalized(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only when downloads are allowed
                                // and the track is cacheable and not live; a PLAYING or STREAMING
                                // mark on a track other than the service's current one becomes
                                // STOPPED.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                        activity.audioCacheService.requestDownload(track.uri);
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                        (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped, in
                            // which case changed is not set for it.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file check runs, and playback marks are
                    // left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (cacheUsable && activity.isCachedFileOnDisk(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setFinalized(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheUsable && activity.isCachedFileOnDisk(cacheItem.fileName))
                                        activity.audioCacheService.setFinalized(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
