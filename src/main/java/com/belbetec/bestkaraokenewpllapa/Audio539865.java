/*
 * Shows one playlist of audio tracks in a list above a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, elapsed and total time) and drives playback by sending start intents
 * to a bound AudioService. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, is loaded or expanded by Audio539865_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback state flows back
 * through AudioServiceReceiver broadcasts, plus a runnable that polls the position once a second
 * while playing. onStart binds the service and registers the receivers, and onStop undoes both, so
 * the UI only follows the service between those calls. Long-pressing a track opens a context menu
 * that can set it as a ringtone, notification or alarm sound (after a write-settings and storage
 * permission chain), share it, show its track info in dialogs or manage its cache download.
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

public class Audio539865 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    /**
     * A single Toast that showToast creates once and reuses, so quick repeated taps on the shuffle
     * or repeat indicator replace the text of the visible toast instead of queueing a new toast
     * per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, time and title texts, and for the shuffle and repeat
     * indicators while their mode is on; applyToolbarColors overwrites this starting value with
     * the toolbar theme's title color or a swatch color.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyToolbarColors
     * recomputes it every time activeColor changes, starting from activeColor itself.
     */
    private int idleColor = 0xdfffffff;
    /**
     * Set in audioConnection.onServiceConnected from the binder and cleared in onDestroy; almost
     * every control path checks it for null and does nothing, or only changes the local playlist,
     * while it is unset.
     */
    private AudioService audioService = null;
    /**
     * True once the service connection has delivered the service; together with bindingInProgress
     * it stops onStart from binding twice and tells onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called, because the connection callback arrives later; onStop
     * still unbinds when this is true, so a bind that has not connected yet is also released.
     */
    private boolean bindingInProgress = false;
    /**
     * The list the adapter shows. It can be swapped for the service's own instance when both
     * describe the same playlist, and it is replaced whenever the playlist manager reports a
     * loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and are checked again in
     * onContextItemSelected before acting on a chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Non-null receiver fields mean that receiver is currently registered; onStart registers only
     * the null ones, and onStop unregisters them and sets them back to null so the next onStart
     * registers fresh instances.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true the share item in the options menu is pinned as an always-visible action with its
     * own icon; when false the item is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase flag for the blinker: read and flipped on every tick to alternate the elapsed-time
     * view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Cached views. seekBar is looked up again in updatePlaybackUi and cleared in onStop, which
     * also ends the progressUpdater loop; trackTitleView is cleared in playTrack and onStop so the
     * next updatePlaybackUi rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Created while the activity object is constructed, so it posts to the main thread's looper;
     * track-info results use it to update dialogs from whatever thread delivers them.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Background color of the control bar, taken from the bodyColor passed to
     * onToolbarSwatchReady.
     */
    private int controlsColor;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it cannot
     * touch the activity after the stop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private BackgroundTask cacheLoader;
    /**
     * When true, the first track is started as soon as both the service and a playlist are
     * available; onCreate resets it and it is cleared once acted on.
     */
    private boolean startPlayPending;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays; kept across recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu reads it and starts the spinner once the item has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resource id of the app name used in fallback share text; -1 means it has not been looked up
     * yet.
     */
    int appNameRes = -1;

    /**
     * True while the track-info dialog (dialog 2) is open; saved with the instance state and
     * cleared when that dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; onPrepareDialog hides any section whose text is null
     * or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while dialog 3 is up or its fetch is running,
     * and saved so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so it can be cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream URL for which isNotLastBadStream answers false, so no Shoutcast lookup is started for
     * it; volatile makes a write from any thread visible to the next read on another thread.
     */
    volatile String lastBadStreamUrl;

    private static boolean sDefaultFlag = true;
    /**
     * One checker shared by every instance of this activity, used to decide whether the toolbar's
     * up navigation has a reachable parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" tag.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource and are not hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539865_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Track index read from the launching intent's AutoPlayTrack extra; -1 means no automatic
     * start, and the value is reset to -1 once playback has been requested so it is used only
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the analytics event name from the activity type: "Audio" lower-cased plus "_event"
     * gives "audio_event".
     */
    private static String buildEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio539865_activity_title);

        // The control bar is inflated from a stub; with NO_ID the inflated root keeps the id
        // declared in its own layout rather than taking one from the stub, and a failed inflation
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached; every found control gets this activity
        // as its click listener, and onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip a relayout of itself when only the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppColors.getNameRes(this);
        }

        boolean restoringTrackInfo = false;
        // The keys here must match those written in onSaveInstanceState; a saved pendingTrackItem
        // means a track-info fetch was in progress, and restoringTrackInfo then steers the
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is pushed back into the title view at once so the bar does not
            // flash an empty title before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only AutoPlayTrack is kept from the launch intent; -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;
        // If the playlist manager is already loading or expanding, a result broadcast will deliver
        // the playlist, so the playlist is only built here when the manager is idle.
        if (!Audio539865_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539865_track_types, R.array.Audio539865_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks the manager for the saved list with a maximum age of one day (24 × 60 × 60
                // × 1000 = 86,400,000 ms), or with 0 when a track-info dialog is showing or being
                // restored.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built at once from the four parallel resource arrays,
                // with shuffle and repeat taken from the saved preferences and the activity class
                // name as its id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio539865/playlist_981405_845159_539865";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio539865_track_files,
                        R.array.Audio539865_track_titles,
                        R.array.Audio539865_track_descriptions,
                        R.array.Audio539865_track_types);
                playlistBuilder.saveMode = Playlist.SaveMode.AUTOMATIC;
                playlistBuilder.playOrder = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                // Creates the list adapter right away, since no manager broadcast will arrive for
                // this kind of playlist.
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is derived here; when the activity is restored,
            // the flag and refresh state already came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio539865_track_types, R.array.Audio539865_track_files);
            }
            // A running expansion means the refresh spinner should show; startRefreshing defers it
            // if the menu does not exist yet.
            if (Audio539865_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the colors from the toolbar theme, since no swatch
        // is known yet.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int controlsColorSwatch) {
        // A swatch of -1 means none: activeColor then becomes the title color of the toolbar
        // theme, and keeps its previous value if that theme attribute does not resolve.
        if (controlsColorSwatch == -1) {
            int resId;
            resId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = controlsColorSwatch;
        }

        // idleColor starts equal to activeColor and is replaced by the themed accent lookup, which
        // is given activeColor, whenever the toolbar theme resolves.
        idleColor = activeColor;
        int resId;
        resId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            idleColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageView;

        // The play, pause, previous and next buttons and the three texts use activeColor; the
        // shuffle and repeat indicators start with idleColor until updateModeIndicators or the
        // mode setters retint them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int controlsColorSwatch) {
        // bodyColor -1 means no body color was found, so the control bar background is left as it
        // is; the control tints are still recomputed from controlsColorSwatch either way.
        if (bodyColor != -1) {
            controlsColor = bodyColor;
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColors(controlsColorSwatch);
    }

    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action and player type 0; BIND_AUTO_CREATE creates the service
        // if it is not running, and the result arrives later in audioConnection.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.belbetec.bestkaraokenewpllapa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The service's playback broadcasts (state, now-playing text, position, track change,
        // error) all go to one receiver, which checks the action string.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belbetec.bestkaraokenewpllapa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone service reports success or failure for setAsSound through these two
        // actions.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belbetec.bestkaraokenewpllapa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Load, not-loaded, saved, expanded and error results from the playlist manager all go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so with audioService still null it shows the idle bar:
        // disabled seek bar, 0:00 times and the no-track title.
        updatePlaybackUi();
    }

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the one the service holds and starts any pending automatic playback; on disconnect it only
     * clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a LocalBinder whose serviceRef gives back the service
            // object; the code after this guards against a null result.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isVerboseLogging();
            // If the service is already paused on this playlist, the elapsed time starts blinking
            // right away, just as it does for a Paused state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three outcomes: if the service holds a non-empty list that isSameAs ours, the
            // activity adopts the service's instance so both share one current index and state; if
            // the service list is null or empty, ours is handed to the service; any other
            // non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        TrackListAdapter adapter =
                                (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit AutoPlayTrack wins over startPlayPending; both are cleared after one
                // play request so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it selects the shared cache file and merges this
     * activity's own cache file into it; on disconnect it drops the service flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio539865_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with what the service is playing. The activity field must be set before execute, and the
     * result is a Boolean telling onPostExecute whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio539865 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean processed = false;
            // Does work only when both a playlist and a bound cache service exist; with a service
            // bound, playback state is also written back into the cache records.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheUsable = CachePrefs.canUseCache();
                boolean downloadAllowed = CachePrefs.canDownload();
                if (activity.audioService != null) {
                    // The service's current item matters only if the service is playing this very
                    // playlist; otherwise an empty item is used, which matches no track.
                    boolean playingCurrent = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            playingCurrent ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every iteration, so cancelling the task in
                    // onStop stops the scan between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisIsCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged as downloaded whose file is missing (cache
                                // unusable, empty name, or no file at the cache path) is marked
                                // not finalized; for example, a file deleted outside the app is
                                // caught here.
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = cacheUsable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setFinalized(uri,
                                                false);
                                        processed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheUsable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getCachePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        activity.cacheService.setFinalized(uri,
                                                true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    processed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item only gets a download request when downloads are
                                // allowed, it is cacheable and it is not a live stream; a PLAYING
                                // or STREAMING record that is not the current item is set back to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !thisIsCurrent) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        processed = true;
                                    }
                                }
                            }
                            // The record of the item being played takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped service leaves it unchanged.
                            if (playingCurrent && thisIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    processed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    processed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run: no download requests and no
                    // playback states.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = cacheUsable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setFinalized(uri,
                                                false);
                                        processed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = cacheUsable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.
                                                    getCachePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        activity.cacheService.setFinalized(uri,
                                                true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    processed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed so it can pass through the untyped AsyncTask result.
            return new Boolean(processed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // After a cancel the list is not redrawn, because the activity may already be stopped.
            boolean changed = ((Boolean) result).booleanValue();
            if (!this.isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist again from the resource arrays, then save
     * it as the JSON file. An empty playlist shell with the same path, modes and id is published
     * first so the manager fills that object; the result comes back as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent(
                "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539865_PlaylistManager.class);

        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio539865/playlist_981405_845159_539865";
        builder.saveMode = Playlist.SaveMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio539865_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539865_track_files);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539865_track_titles);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539865_track_descriptions);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539865_track_types);
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME",
                "Audio539865_playlist.json");
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver, or until onStop.
        startRefreshing();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            status = Audio539865_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist after that, then scrolls back to the row saved by savePlaylistState and starts any
     * pending automatic playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio539865));
        } else {
            TrackListAdapter adapter =
                    (TrackListAdapter) recyclerView
                            .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved in onPause, defaulting to 0, so the
            // list reopens where the user left it.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isCurrent;
                isCurrent = playlist.isSameAs(serviceList);
                // Pending playback starts only if the service is stopped, or paused on a different
                // playlist. Example: autoPlayTrack 3 while the service is paused on this playlist
                // leaves playback alone but still clears autoPlayTrack.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayPending = false;
            } else if (startPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isCurrent;
                isCurrent = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                startPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to the given index, then, if the adapter has that item and the
     * service exists, gives the service this playlist and sends a PLAY intent for the index.
     * Without a service only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter =
                (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // A fresh play request starts from position 0 and disables auto-resume, so a saved
                // position does not carry over.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi overwrite the
                // title with the service's now-playing text.
                trackTitleView = null;
                // If the service is not bound yet, the same PLAY intent is used to bind, and the
                // UI refresh happens in onServiceConnected.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
     * preferences that hold the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.belbetec.bestkaraokenewpllapa.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then saves its name
     * under REPEAT_MODE; the toast is skipped for a null or empty message, which is what the
     * options-menu path passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a play order to the playlist and to the service's playlist, reshuffling where
     * needed, then updates the indicator and saves the name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlayOrder shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playOrder = shuffleMode;
            // The service's list is shuffled only when hasSameOrder reports that it does not
            // already match the activity's list, so a list that was just shuffled is not shuffled
            // a second time and the shown order can match the played order.
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE &&
                    !(playlist != null && audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }

    }

    /**
     * Reads the saved repeat mode by enum name, defaulting to OFF; Enum.valueOf throws
     * IllegalArgumentException if a stored name matches no constant. Example: a stored
     * "ALL_TRACKS" gives ALL_TRACKS. The playlist and service fallbacks only apply when no
     * preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the play order, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode =
                    Playlist.PlayOrder.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.PlayOrder.SEQUENTIAL.
                                            name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus the
     * playlist's playback state name and current index; commit writes synchronously before
     * returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio539865_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, because bindService was already called
        // for that connection.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop at its next tick, since that
        // runnable only reschedules itself while the seek bar is set.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }


    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is read from the live view, so a reopened info dialog
        // returns to the same place in a long description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollPane = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollPane != null) {
                trackInfoScrollY = scrollPane.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item;
            item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayOrder mode = getShuffleMode();
                item = subMenu.findItem(
                        mode == Playlist.PlayOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then expands the playlist again and
                // starts the spinner.
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text unless it is the no-track
                // placeholder, with the URI appended for web links; without a service track it
                // comes from the playlist's current item; if still empty it names the app.
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackName =
                                getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        trackName = getShareText(playlist.getCurrentItem());
                    }
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            AppColors.getName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return ((handled || super.onOptionsItemSelected(item)));
    }

    /**
     * True only when both the service and the playlist exist and isSameAs says the service is
     * playing this playlist; most UI updates and receiver handling depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int action) {
        if (playlist == null || !playlist.isValidIndex(action)) {
            return;
        }
        AudioItem item = playlist.getItem(action);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, action, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, action, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, action, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, action, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, action, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int action = item.getGroupId();
        switch (action) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Setting a sound first needs permission to write system settings; without it
                    // the settings screen is offered, and onActivityResult continues with the
                    // storage permission step.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    String shareText = null;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // Shares the chosen track; a missing item or playlist shows an error toast
                        // and no share sheet opens.
                        AudioItem currentItem = playlist.getItem(menuId);
                        if (currentItem != null) {
                            shareText = getShareText(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppColors.getName(this,
                                                appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Storing the item before showDialog(3) matters, because onPrepareDialog
                        // for dialog 3 reads pendingTrackItem to start the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download and play from cache
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(menuId);
                    // Download-then-play applies only to cacheable items that are not live
                    // streams.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from DownloadRequestCodes,
                        // since PendingIntents that differ only in extras and share a request code
                        // would resolve to the same one and the later extras would be lost.
                        int requestCode = DownloadRequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;

                        Intent intent = new Intent(
                                "com.belbetec.bestkaraokenewpllapa.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TRACK_INDEX",
                                menuId);
                        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio539865_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TITLE", title);
                        }
                        // The PLAY intent carries a PendingIntent that reloads the playlist from
                        // its JSON file, so the service can get the playlist back when the
                        // download finishes and this activity is gone.
                        Intent playlistIntent =
                                Audio539865_PlaylistManager.createLoadIntent(this, "Audio539865_playlist.json");
                        intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        DownloadRequestCodes.next(), playlistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent starts the cache service.
                            if (cacheService != null) {
                                cacheService.requestDownload(currentItem.uri, false, true,
                                        playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.belbetec.bestkaraokenewpllapa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI",
                                        currentItem.uri);
                                downloadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12: // download to cache
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(menuId);
                    // Download only, with no autoplay; the same cacheable, non-live check applies
                    // as for download-and-play.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(
                                    currentItem.uri);
                        } else {
                            final Intent intent =
                                    new Intent(
                                            "com.belbetec.bestkaraokenewpllapa.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI",
                                    currentItem.uri);
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // stop download
                // Cancelling a download needs the cache service to be bound; otherwise nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    AudioItem currentItem = playlist.getItem(menuId);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(menuId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(menuId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service is playing this playlist and the menu's
                // track is its current index, so a stale menu cannot pause a different track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(
                        menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(
                        menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 18: // reset saved position to the start
                // Resets the saved position: for the current track the service also seeks to 0;
                // for any other track only the cache's stored progress is reset, which needs the
                // cache service. The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    boolean currentItem = playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuId);
                    if (currentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(menuId), 0);
                        }
                        playlistChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(menuId), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter recyclerViewAdapter =
                                recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // remove download
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(menuId);
                    if (currentItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent that starts the cache service.
                        if (cacheService != null) {
                            cacheService.deleteFromCache(currentItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.belbetec.bestkaraokenewpllapa.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.FROM_URI",
                                    currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return (true);
    }

    /**
     * The pending sound request, remembered across the asynchronous permission and settings round
     * trips; -1 in both means nothing is pending. The request code is the action number: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Sets the track as a sound if storage write permission is granted; otherwise it records the
     * request and asks for the permission, showing a rationale dialog first when the platform
     * advises it. The answer arrives in onRequestPermissionsResult with the action number as the
     * request code.
     */
    private void requestStoragePermissionAndSet(
            int action, int trackIndex) {
        permissionRequestCode = action;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // The same listener serves both buttons: positive asks for the
                                // permission, while negative or any other button clears the
                                // pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio539865.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
            return;
        }
        // Permission already granted: map the action number to the RingtoneManager type, then
        // clear the pending request.
        switch (action) {
            case 1: // ringtone
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm sound
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * One dialog helper for both permission steps; the caller's click listener serves both buttons
     * and tells them apart by button constant.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        int trackIndex = permissionTrackIndex;
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Records the request and offers the system screen that lets this app's package write
     * settings; its result returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(
            int action, int trackIndex) {
        permissionRequestCode = action;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belbetec.bestkaraokenewpllapa"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only API 23 and
     * above need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || (Settings.System.canWrite(this));
    }

    /**
     * Receives the fetched metadata for a track, clears the fetch state and posts to the
     * main-thread handler, which closes the progress dialog, builds the info texts and opens the
     * info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String separator;
                        separator = System.getProperty("line.separator");
                        // With a song title the first section reads the track title, a blank line,
                        // then the song title; without one it is just the track title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator +
                                    separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists status (online when status is non-zero),
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line; with empty info the section text is empty and its rows are hidden.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections stay hidden, and the
                    // scroll offset is reset so a new info dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the stored bad stream URL; false for null.
     */
    private boolean isNotLastBadStream(String url) {
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater;
                layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView =
                        layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public final void onClick(
                                       DialogInterface dialog, int button) {
                                   // Closing the dialog either way clears showingTrackInfo, so a
                                   // recreated activity does not show it again.
                                   showingTrackInfo = false;
                               }
                           }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(
                                       DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        ).create();
                break;
            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog, so the next showDialog(3) builds a new one and starts a
                                // new fetch.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the no-title string rather than hiding
                    // the title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view; all three
                // are shown when the value is non-empty and hidden with GONE otherwise. The same
                // rule repeats for album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the scroll view's
                            // pending layout, once the description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried for stream info unless their URL is the known bad one,
                // in which case the dialog is closed at once with empty info.
                if (item.type.isLiveStream()) {
                    final String streamUrl = item.uri;
                    if (isNotLastBadStream(streamUrl)) {
                        pendingTrackItem = item;
                        Audio539865ShoutcastInfoListener callback =
                                new Audio539865ShoutcastInfoListener(this, item);
                        ShoutcastInfoTask shoutcastTask;
                        shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{streamUrl});
                    } else {
                        onTrackInfoLoaded(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio539865TrackTagsListener callback =
                            new Audio539865TrackTagsListener(this, item);
                    // Bundled assets are read through a file descriptor under the playlist's audio
                    // folder, when one is set; if opening fails the fetch state is cleared and a
                    // runnable that shows the info without tags is posted.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask;
                        assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String baseDir = playlist.audioFolder;
                            if (baseDir != null && !"".equals(baseDir)) {
                                path = baseDir + "/" + path;
                            }
                            AssetFileDescriptor
                                    fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio539865TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        // Any other item is fetched remotely by its URI.
                        final String currentUrl = item.uri;
                        RemoteTrackInfoTask remoteTask;
                        remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{currentUrl});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio539865TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means a
     * device without telephony, such as a Wi-Fi-only tablet.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = (tm.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream
     * and, for ringtones, that the device has a phone, showing a toast for each failure. Otherwise
     * it sends the item, the audio folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int trackNumber, int soundType) {
        String error = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentItem;
                currentItem = playlist.isValidIndex(trackNumber) ?
                        playlist.getItem(trackNumber) :
                        null;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        error = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!hasPhone() &&
                                soundType == RingtoneManager.TYPE_RINGTONE) {
                            error = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, error, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.belbetec.bestkaraokenewpllapa.SetRingtoneService.AUDIO_ITEM",
                                    currentItem);
                            intent.putExtra(
                                    "com.belbetec.bestkaraokenewpllapa.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra(
                                    "com.belbetec.bestkaraokenewpllapa.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            error = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-facing name of one of the three RingtoneManager types; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Formats a track as title plus any available details in parentheses, then the URI for web
     * links, wrapped in the listening_to string. Example: title Song, artist A, no album, year
     * 1999 gives "Song (A, 1999)"; a track with no title uses its URI alone.
     */
    private String getShareText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackName = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackName = trackName + " (";
                    if (haveArtist) {
                        trackName = trackName + artist;
                        if (haveAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (haveYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackName = trackName + album;
                        if (haveYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (haveYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                if (item.isWebLink()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.uri;
                }
            } else {
                String stream = item.uri;
                if (stream != null && stream.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int viewId = target.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belbetec.bestkaraokenewpllapa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // With no matching playback, previous and next only move the highlighted
                    // track, so the next play starts from the new position.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between sequential and shuffle, showing a toast
                // for the new state.
                Playlist.PlayOrder mode = getShuffleMode();
                if (mode == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a spinner; if the menu has not been created yet, the request
     * is recorded and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Mirrors the service's playback broadcasts into the control bar; every broadcast is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belbetec.bestkaraokenewpllapa.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                        "com.belbetec.bestkaraokenewpllapa.extra.STATE");
                intent.getIntExtra(
                        "com.belbetec.bestkaraokenewpllapa.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's title and the pause button and resets
                    // position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and clears the title unless it already shows the
                    // no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also schedules progressUpdater, and stops
                    // any pause blinking.
                    case Playing:
                        isProgressEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belbetec.bestkaraokenewpllapa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and elapsed time only while a seek bar is
                // cached.
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra(
                            "com.belbetec.bestkaraokenewpllapa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTime(TimeFormat.format(trackPosition));
                    return;
                }
                isVerboseLogging();
            } else if ("com.belbetec.bestkaraokenewpllapa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String trackTitle = intent.getStringExtra(
                        "com.belbetec.bestkaraokenewpllapa.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track placeholder; a non-empty one is
                // blanked when the service is stopped and the title is not already the
                // placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(
                            R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.belbetec.bestkaraokenewpllapa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belbetec.bestkaraokenewpllapa.broadcast.ERROR".equals(action)) {
                // An error broadcast shows its message in the title line when one is given.
                String errorTitle = intent.getStringExtra(
                        "com.belbetec.bestkaraokenewpllapa.extra.ERROR_MESSAGE");
                if (errorTitle != null) {
                    setTrackTitle(errorTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Stops the blinker and forces the elapsed time visible, so stopping during the invisible
     * phase does not leave it hidden; nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the caller's maximum age
     * in milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.action.LOAD",
                null, this, Audio539865_PlaylistManager.class);
        intent.putExtra(
                "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME",
                "Audio539865_playlist.json");
        intent.putExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The current playlist is published through the manager's static setter before the SAVE intent
     * starts, because the manager takes the list from there and not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.action.SAVE",
                null, this, Audio539865_PlaylistManager.class);
        intent.putExtra(
                "com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.FILENAME",
                "Audio539865_playlist.json");
        Audio539865_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the current track and state of the service's playlist over to a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a service and a new list. If the service's list is the exact list the
        // activity showed, the index matching below is skipped; a list that is neither identical
        // nor isSameAs the new one is left in the service and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item matches what the service is
                    // playing; otherwise the playing item is looked up in the new list by item and
                    // then by URI. Example: the service's index is -1 while it plays X, and X is
                    // at 6 in the new list, so the new current index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, then replaces the
                // service's list with the start position reset to 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes both indicators from the saved preferences, not from the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist, a missing saved list triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylist;
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old playlist; the service only takes the new list if it had none
                // or was playing this one.
                replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved shuffle and repeat modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio539865_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A freshly loaded list is saved back through the manager; the expanded branch
                    // below does not save, because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isProgressEnabled();
                    updatePlaybackUi();
                    isVerboseLogging();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example one older than the maximum age, so the list is
                // built again by expansion.
                expandPlaylist();
            } else if ("com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist;
                replacePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio539865_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshing();
            } else if (!"com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belbetec.bestkaraokenewpllapa.Audio539865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName;
                statusName = intent.getStringExtra("com.belbetec.bestkaraokenewpllapa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action here, since only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belbetec.bestkaraokenewpllapa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belbetec.bestkaraokenewpllapa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Syncs the control bar with the service. Without a service playing this playlist it shows the
     * idle state; otherwise it enables seeking, sets duration, title, position and total time, and
     * starts the once-a-second progress loop while playing.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view was dropped or the title is
                    // empty or the placeholder, so a title set by a broadcast is not replaced.
                    if (trackTitleView == null ||
                            (statusText == null ||
                                    statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int initialPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (initialPosition != -1) {
                        seekBar.setProgress(initialPosition);
                        setCurrentTime(TimeFormat.format(initialPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int fullLength = audioService.getDuration();
                    if (fullLength != -1) {
                        setTotalTime(TimeFormat.format(fullLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service is playing this
                                // playlist; the elapsed time text follows the drag either way.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is playing this playlist;
        // exactly one of the two buttons is visible at a time.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shuffle on is tinted activeColor; sequential resets the shuffle icon and tints it idleColor.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat one uses the repeat-one icon in activeColor, repeat all the plain repeat icon in
     * activeColor, and off the plain icon in idleColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty messages are ignored; a non-empty one replaces the text of the shared toast and shows
     * it again.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look up their view once and cache it, doing nothing if the layout has no
     * such view.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Last title text shown in the control bar; compared with the no-track string to tell a real
     * title from the placeholder, and saved under StatusText.
     */
    private String statusText;

    /**
     * Stores the text even when the title view is missing, so it is still saved with the instance
     * state and checked by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Toggles the elapsed time display on and off while playback is paused.
    private Blinker blinker =
            new Blinker(new Runnable() {
                @Override
                public final void run() {
                    // Each tick flips the elapsed-time view between visible and invisible; nothing
                    // happens until setCurrentTime has looked up that view.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service for the position, updates the seek bar and elapsed time, and reposts
     * itself after 1000 ms while the service is playing; the loop ends on pause or stop, or once
     * onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isVerboseLogging();
            }
        }
    };
}
