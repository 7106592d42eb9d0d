/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, keeping the list,
 * seek bar, title, time labels and shuffle and repeat indicators in step with local broadcasts the
 * service sends. The track list is either built at once from string-array resources or, when those
 * resources describe an expandable playlist, loaded, expanded and saved in the background by
 * Audio542325_PlaylistManager, which answers through PlaylistManagerReceiver. onStart binds the
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so UI updates arrive only between those two calls. Shuffle and repeat choices
 * live in a shared preferences file and are re-applied to every playlist that arrives.
 * Long-pressing a row offers track info, sharing, and setting the track as ringtone, notification
 * or alarm sound once write-settings and storage permissions are granted.
 */
package com.selratia.assil_new;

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
import android.text.format.DateUtils;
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

/**
 * Activity that displays a Playlist and provides controls to select,
 * start, and stop playing audio tracks.
 */
public class Audio542325 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key for identifying the Playlist.
     */
    private static final String PLAYLIST_KEY = "Audio542325/playlist_983673_841869_542325";

    /**
     * Daily update interval for reloading the Playlist.
     */
    private static final long ONE_DAY_INTERVAL = DateUtils.DAY_IN_MILLIS;

    // Context menu groups
    private static final int TypeRingtone = 1;
    /**
     * Context menu group ids: onCreateItemContextMenu puts the action in the group id and the
     * track position in the item id, and onContextItemSelected reads both back. The ringtone,
     * notification and alarm values also serve as permission request codes, so
     * onRequestPermissionsResult can map a request code back to a sound type.
     */
    private static final int TypeNotification = 2;
    private static final int TypeAlarm = 3;
    private static final int Share = 4;
    private static final int TrackInfo = 6;

    /**
     * Default state of the context menu options.
     */
    private static boolean defaultEnabled = true;

    /**
     * Decides whether the parent activity can be reached.
     */
    private static ActivityHelper navigationHelper = new ActivityHelper();

    /**
     * Toolbar color being used.
     */
    private int toolbarColor;

    /**
     * Playlist for activity.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title should be refreshed from the service or cleared
     * when playback stops.
     */
    private String statusText;
    // ------------
    // UI elements
    // ------------
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the PlaylistAdapter created in refreshAdapter; several handlers call
     * notifyDataSetChanged on its adapter so rows redraw their playing or paused highlight.
     */
    protected RecyclerView playlistView;

    /**
     * Re-read in updatePlaybackUi and set to null in onStop, so broadcast handlers and
     * positionUpdater that find it null skip progress updates.
     */
    private SeekBar seekBar;
    /**
     * Cached on first lookup because updatePlayButtons toggles visibility between this and
     * pauseButton on every state change.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Obtained in onCreate before onStart registers the receivers, and used again in onStop to
     * unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only when the options menu keeps the refresh item (needRefresh true); while it is null,
     * startRefreshAnimation records the request in startProgressPending instead.
     */
    private MenuItem refreshMenuItem;
    // ------------
    // Broadcasts
    // ------------
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only when the field is null, and
     * unregistered and nulled in onStop, so a field that is non-null means the receiver is
     * registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // -----------
    // Service connections
    // -----------
    private AudioService audioService;
    /**
     * Obtained in cacheConnection; the context menu download, cancel, restart and delete actions
     * fall back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is pending; serviceBound is raised in onServiceConnected and lowered on
     * disconnect. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Tracks the cache service connection; cleared together with trackInfoTask when the service
     * disconnects.
     */
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop; an AsyncTask cannot be executed a second time, so a new
     * instance is needed for each run.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheCallbacks trackInfoTask;

    /**
     * Context menu action and track position remembered while a write-settings or storage
     * permission request is outstanding; -1 in either means nothing is pending. Both are saved in
     * onSaveInstanceState so the request survives recreation while the system screen is open.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    // ------------
    // Player types
    // ------------
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views cached lazily by setTrackTitle, setTotalTime and setCurrentTime; titleView is reset to
     * null in several places to force a fresh lookup.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Single Toast reused by showToast so quick repeated taps replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint for the controls; applyColorTheme replaces activeColor with the toolbar
     * theme's text color and inactiveColor with its secondary text color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = activeColor;

    // --------
    // Behavior
    // --------
    private boolean ringtoneEnabled = defaultEnabled;
    /**
     * Context menu options; each starts from defaultEnabled and is checked both when the menu is
     * built and when an item is selected.
     */
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean showShareAction = defaultEnabled;
    /**
     * True when the track resources describe a playlist that must be obtained through
     * Audio542325_PlaylistManager instead of being built directly from resources; it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Remembers a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean startProgressPending;
    // ------
    // track info data
    // ------
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied in
     * onPrepareDialog so a recreated dialog reopens at the same spot.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog, filled by loadPlayerTask and read by onPrepareDialog; a
     * null or empty value hides that field's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Uri of the last item whose info was shown without metadata. isNewTrack compares against it,
     * so reopening track info for the same live stream skips the metadata fetch.
     */
    volatile String lastHtml;

    /**
     * Display rotation at creation time.
     */
    private int rotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates the decision to the shared ActivityHelper, passing the "material" style key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as this one's parent, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542325_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base class to inflate audio_main, which holds the music_controls stub and
        // the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * The empty body replaces the base class behaviour for this callback, so leaving the app does
     * nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Id used to look up the app name for shared text.
     */
    int sessionId = -1;

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise, it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so the layout from setContentView exists before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542325_activity_title);
        // The playback controls sit in a ViewStub that must be inflated before the play, pause and
        // other buttons can be found. An inflated id of -1 (View.NO_ID) lets the inflated root
        // keep the id declared in the music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            // If inflation produced no view the stub is hidden so it takes no space.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached and wired only if present, so a layout
        // lacking a control does not cause a crash; every button routes to onClick, which switches
        // on the view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView contents never change size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // A list is a single column.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Looked up once; used when sharing to fill in the app name if no track text is available.
        if (sessionId == -1) {
            sessionId = AppUtils.getAppNameId(this);
        }

        // True if track info was being shown or fetched before a restart.
        boolean trackInfoPending;
        // Restoring after recreation: track info state, dialog text, title, refresh state and any
        // pending permission request come back from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled AudioItem means a track info fetch was running; it counts as pending so
            // the playlist load below gets a zero age limit.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title immediately instead of waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The -1 defaults mean no permission flow was in progress when the state was saved.
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
        } else {
            trackInfoPending = false;
        }

        // Check to see if we were called requesting a specific track to play.
        Intent intent = getIntent();
        // Only a fresh launch honours the AutoPlayTrack extra; after recreation autoPlayTrack
        // keeps its -1 default so the request is not repeated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, this decides where the playlist comes from: an
        // expandable playlist is requested from the JSON file through loadPlaylist, otherwise it
        // is built synchronously from the resource arrays.
        if (!Audio542325_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio542325.this, R.array.Audio542325_track_types, R.array.Audio542325_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is one day normally but 0 ms when track info was being shown or
                // fetched before recreation.
                long maxInterval = (!showingTrackInfo && !trackInfoPending ? ONE_DAY_INTERVAL : 0L);
                loadPlaylist(maxInterval);
            } else {
                // The playlist is not expandable, so it is built from static resources.
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                // PLAYLIST_KEY is also the path used in expandPlaylist, so both routes produce
                // playlists with the same path.
                builder.path = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio542325_track_files,
                        R.array.Audio542325_track_titles,
                        R.array.Audio542325_track_descriptions,
                        R.array.Audio542325_track_types);
                // Mode fields come from the saved preferences so a rebuilt playlist starts in the
                // user's last shuffle and repeat modes.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                // refreshAdapter installs the adapter and, if the service is already bound,
                // handles any pending autoplay.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding, so the playlist will arrive through
            // PlaylistManagerReceiver. On a fresh launch the expandable flag is computed here;
            // after recreation it came from the saved bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(Audio542325.this, R.array.Audio542325_track_types, R.array.Audio542325_track_files);
            }
            // Shows the spinner for an expansion already under way; if the menu does not exist yet
            // the request is deferred through startProgressPending.
            if (Audio542325_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layoutAd);

        // The display rotation at creation is recorded in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take its colors from the toolbar theme.
        applyColorTheme(-1);

    }

    /**
     * Tints the playback controls: a color of -1 takes the active color from the toolbar theme's
     * text color, any other value is used directly. Since -1 is the sentinel, opaque white
     * (0xFFFFFFFF is also -1 as an int) takes the theme path. Play, pause, prev, next, title and
     * time labels get the active color; shuffle and repeat get the inactive color.
     */
    private void applyColorTheme(int color) {

        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this,
                    R.attr.toolbar_theme);
            // A zero resource id means the theme defines no toolbar_theme, leaving activeColor
            // unchanged.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor falls back to the active color and is replaced by the theme's secondary
        // text color, derived from activeColor, when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Indicators start in the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the active tint when a mode is on.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int backupColor) {
        // A swatch of -1 means none was found, so the control bar keeps its background;
        // backupColor goes to applyColorTheme, where -1 again falls back to the theme.
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(backupColor);
    }

    private static String getEventName() {
        // Returns "audio_event" built from the activity type.
        return "Audio".toLowerCase()
                + "_event";
    }


    /**
     * Called when the activity becomes active (becomes visible to the user).
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // -----------
        // Connect to AudioService
        // -----------
        if (!serviceBound && !serviceBinding) {
            // Marked as binding before the call so a second onStart before onServiceConnected does
            // not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.assil_new.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection result
            // arrives later in audioConnection.onServiceConnected.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // -----------
        // Create the BroadcastReceivers
        // -----------
        if (audioReceiver == null) {
            // Playback broadcasts from AudioService: state, now-playing text, position, track
            // change and error, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.selratia.assil_new.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService after setItemAsSound starts it.
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Results of load, expand and save requests sent to Audio542325_PlaylistManager.
            IntentFilter filter =
                    new IntentFilter("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls now; before the service connects audioService is null and this
        // shows the idle state, and onServiceConnected calls it again once bound.
        updatePlaybackUi();
    }

    /**
     * Called when the activity is returning to the foreground from background (being made visible
     * after having been stopped) and is about to become active.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background with an expandable playlist: an expanded result is
        // expanded again, and a saved one is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio542325_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxInterval = ONE_DAY_INTERVAL;
                loadPlaylist(maxInterval);
            }
        }
    }

    /**
     * Called when the activity is becoming visible to the user (i.e., it is moving to the foreground).
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Handle the back button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaylistPosition();
        // Reset here and set again in onRetainCustomNonConfigurationInstance if a configuration
        // change follows.
        retainingInstance = false;
    }

    /**
     * For ads
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layoutAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the ad into the same container used in onCreate when the base class reports a
        // delayed ad load.
        AdHelper.loadAd(this, layoutAd);
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been resumed
     * and is covering this activity completely.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding; an
        // expansion started with SAVE_AFTER_EXPANDING writes the file itself.
        if (playlistExpandable) {
            if (!Audio542325_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel background tasks
        if (cacheTask != null) {
            // A cancelled AsyncTask cannot be restarted, so the field is cleared and a new task is
            // required next time.
            cacheTask.cancel(true);
            cacheTask = null; // never reuse
        }

        // Unbind from services
        if (serviceBound || serviceBinding) {
            // Runs when connected or when a bind is still pending, because bindService was called
            // in both cases; both flags are reset so the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            // Receivers are unregistered so no UI updates arrive while stopped; nulling them lets
            // onStart create and register new ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forgets the cached title view and seek bar so updatePlaybackUi and setTrackTitle look
        // them up again; positionUpdater stops rescheduling while seekBar is null.
        titleView = null;
        seekBar = null;
        // Clears the refresh spinner and any deferred request to start it.
        stopRefreshAnimation();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancels a running track info fetch so its listener does not post into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Drops the service reference so nothing here calls into it after destruction.
        audioService = null;

        super.onDestroy();
    }


    /**
     * True while the activity is being recreated for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Called when the activity is going to be destroyed, but something (like rotation) causes it to be
     * recreated again immediately.
     *
     * @return the non-configuration instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            // Request code 50 comes from requestWriteSettings when the system write-settings
            // screen returns. The result code is not checked; permission is tested again with
            // canWriteSettings, and the remembered action is retried or discarded.
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        setMediaWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the state of the activity before it is destroyed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything saved here is read back in onCreate rather than in onRestoreInstanceState.
        super.onSaveInstanceState(outState);

        // Save in-progress getTrackInfo task if any
        if (pendingItem != null) {
            // A track info fetch in progress is saved as its AudioItem so onCreate can treat track
            // info as pending.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown and its view exists;
        // otherwise the last stored value is written with the other fields below.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingTrack", pendingTrack);
    }


    /**
     * Restore state of this activity after it had been destroyed at some time.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Only the base class restores state here; the activity's own fields are restored in
        // onCreate.
        super.onRestoreInstanceState(inState);
    }


    // ****** PLAYLIST MANAGER START

    /**
     * Initiates dynamic expansion of a partial playlist into a full playlist.
     */
    private void expandPlaylist() {
        // Starts the playlist manager with the resource ids it needs to build the full playlist.
        // It is first given a playlist built without tracks that carries the path, modes and
        // owner, and it replies with PLAYLIST_EXPANDED or ERROR. SAVE_AFTER_EXPANDING asks it to
        // write the JSON file as well.
        Intent intent = new Intent("com.selratia.assil_new.Audio542325.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio542325_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager reads this static playlist when it handles the EXPAND action.
        Audio542325_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542325_track_files);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542325_track_titles);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542325_track_descriptions);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542325_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent in
        // onContextItemSelected.
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542325_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner; PLAYLIST_EXPANDED and ERROR_EXPANDING stop it.
        startRefreshAnimation();
    }

    /**
     * Refreshes the list, restoring the scroll position, and starts a pending autoplay.
     */
    private void refreshAdapter() {
        // Nothing can be filled before onCreate has found the recycler.
        if (playlistView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both click and context menu
        // listener; later calls give the new playlist to the existing adapter.
        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio542325));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePlaylistPosition, so a saved 12
        // scrolls row 12 back into view.
        int currentTrack = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            currentTrack = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTrack);
            }
        }
        // Autoplay is handled here only when the service is bound; otherwise onServiceConnected
        // handles it. An explicit AutoPlayTrack index takes priority over autoPlayPending, which
        // plays track 0.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on a different
                    // playlist, so a paused track of this same playlist is left alone. Either way
                    // the request is consumed below.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }


    /**
     * Receiver for messages from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handle responses from PlaylistManager.
         *
         * @param context Package context
         * @param intent  The intent to handle
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Dispatches on the action; each action string matches one added to the filter in
            // onStart.
            String action = intent.getAction();
            if ("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one this activity showed, so the service can be switched
                // to the reloaded copy. False while unbound.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Shuffle and repeat come from the preferences, not from the file; a shuffled
                // preference reshuffles the newly loaded order.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist activePlaylist = Audio542325_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    // Hands the new playlist to the service while keeping the service's current
                    // track selected in it.
                    inlinePlaylistSwap(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        {
                            // Points the service at the reloaded playlist and resets its start
                            // index.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // If this playlist is paused in the service, the time label starts blinking as
                    // it does in onServiceConnected.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expanding it from the
                // resources.
                expandPlaylist();
            } else if ("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because the
                // expansion request already asked for a save, and the spinner is stopped.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();


                Playlist activePlaylist = Audio542325_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    inlinePlaylistSwap(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.selratia.assil_new.Audio542325.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Of the error statuses, only a failed expansion has a visible effect:
                            // the spinner stops.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ****************** PLAYLIST MANAGER END

    /**
     * Hands a reloaded Playlist to the AudioService, keeping the track that is
     * currently selected in the service.
     */
    private void inlinePlaylistSwap(Playlist otherPlaylist) {
        // Gives otherPlaylist to the service, first moving its current index to the track the
        // service is on when the service holds an equivalent playlist that does not match this
        // activity's one. If the service holds an unrelated playlist, it is left untouched and the
        // method returns early.
        if (audioService != null && otherPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.matches(playlist)) {
                    // The service is playing a different playlist; replacing it would interrupt
                    // that playback.
                    if (!svcPlaylist.isSamePlaylist(otherPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used when it agrees with the service's
                    // current item. Otherwise the item is searched in otherPlaylist by identity
                    // and then by uri: for example, if the service reports index -1 but is playing
                    // a track found at position 7 in otherPlaylist, 7 becomes current.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = otherPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = otherPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves otherPlaylist's
                    // current index unchanged.
                    if (otherPlaylist.isValidIndex(index)) {
                        otherPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playing or paused state so rows can show it.
                otherPlaylist.playerState = audioService.getState();
            }
            // Also runs when the service had no playlist or its playlist already matched this one.
            audioService.setPlaylist(otherPlaylist);
            audioService.startIndex = 0;
        }
    }


    // ******** PLAYLIST START

    /**
     * If true, the first track is played once the Playlist is ready.
     */
    private boolean autoPlayPending;

    /**
     * Autoplays the indicated track in the Playlist if it exists.
     */
    private int autoPlayTrack = -1;


    @Override
    public final void onItemClick(int position) {
        // A negative position (RecyclerView.NO_POSITION is -1) means the row was not bound to an
        // item.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        Audio542325.this.getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current, gives this playlist to the service and sends a play intent
     * carrying TRACK_INDEX. Autoplay is turned off so the service plays only what the intent
     * requests.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter's item is used only to check the position exists; when it does not, nothing
        // is sent to the service, although the playlist's index was already set above.
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces setTrackTitle to look the title view up again.
                titleView = null;
                // When the service is not bound yet, the same intent is used to bind, and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Preferences shared by the audio activities
    private SharedPreferences getPreferences2() {
        // getPreferences(MODE_PRIVATE) elsewhere is keyed to this activity's class; this named
        // file holds the REPEAT_MODE and PLAYLIST_MODE values.
        return getSharedPreferences("com.selratia.assil_new.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then stores it
     * so getRepeatMode returns it afterwards. A null or empty toast message shows nothing, which
     * is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before any later read.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Sets shuffle mode for the Playlist
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        // Sets the shuffle mode on the local playlist and, separately, on the service's playlist,
        // then updates the indicator and stores the preference. For SEQUENTIAL only the mode
        // fields change; no reordering happens here.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService service = null;
        if (audioService != null) {
            service = audioService;
        }
        Playlist svcPlaylist = null;
        if (service != null) {
            svcPlaylist = service.getPlaylist();
        }


        // When hasSameOrder reports the service's playlist already matches this playlist's order
        // it is not shuffled again, which keeps list and service in step; after onServiceConnected
        // adopts the service's playlist the two can be one object, shuffled once above.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = svcPlaylist.hasSameOrder(playlist);
                }
                if (!samePlaylist) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Gets the current repeat mode for the Playlist.
     *
     * @return The current repeat mode for the Playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference decides, defaulting to OFF. valueOf either returns a constant or
        // throws for an unknown name, so the fallbacks to the playlist and then the service run
        // only when prefs is null.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode for the Playlist.
     *
     * @return The shuffle mode for the Playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same lookup as getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default; an unknown
        // stored name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and the playlist state.
     */
    private void savePlaylistPosition() {
        // Stores the first fully visible row as listIndex for refreshAdapter; -1, returned when no
        // row is fully visible such as with an empty list, is stored as 0. The playlist's player
        // state and current index are stored alongside.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ******** PLAYLIST END

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes an always-visible action when showShareAction is set and is
        // removed otherwise; the refresh item is kept only while needRefresh holds.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshMenuItem is
            // known.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked radio items follow the stored modes;
        // any shuffle mode other than SEQUENTIAL checks the on item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // ONE_TRACK and ALL_TRACKS map to their own items; every other mode checks off.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item shows the no_current_track message and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the scroll position before the list is replaced by the expanded playlist.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track placeholder, plus the uri when the current item is a web url; for
                // example a title T with a web item gives listening_to(T) followed by a space and
                // the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, sessionId))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode but report unhandled, so the base class also
                // sees them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Defines the AudioService connection and its callbacks.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the result is checked for null
            // before use below.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null) {
                // A paused track of this playlist makes the current time label start blinking.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Populate the service with the contents of the playlist
            // if the service doesn't have a Playlist, or take over the
            // service Playlist if it is the same as the activity Playlist.
            if (playlist != null) {
                // Three cases: a service with no tracks is given this playlist; a service holding
                // the same playlist is adopted, so list and service share one object and the
                // adapter is switched to it; a different playlist is left alone, and
                // isPlayingCurrentPlaylist then stays false.
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Use the same adapter if we can
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        final PlaylistAdapter pa = (PlaylistAdapter) adapter;
                        if (pa != null) {
                            pa.setPlaylist(svcPlaylist);
                        }
                    }
                    // Unlike refreshAdapter, a pending autoplay here starts regardless of the
                    // service's playing state, and is then consumed.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators follow the stored modes once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };


    /**
     * On connection the cache service selects "audio_cache.dat" and merges this activity's
     * "Audio542325_cache.dat" into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops the track info callbacks tied to the cache service.
            trackInfoTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio542325_cache.dat");
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run toggles the current time label: blinkOn starts false, so the first run
            // hides the label, the next shows it, and so on. Nothing happens until the label has
            // been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * Updates the user interface to reflect the current playback state (like the play button,
     * pause button, and seek bar) and state of the Playlist row selected.
     */
    private void updatePlaybackUi() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only while the service holds this playlist; otherwise the
            // controls show the idle state.
            if ((audioService != null && isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    {
                        // The seek bar range is the track duration, in the same units as
                        // getPosition, so progress maps directly to playback position.
                        int max = audioService.getDuration();
                        seekBar.setMax(max);
                    }
                    // The title is taken from the service only when none is shown or it is the
                    // no_track placeholder, so a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    }

                    int position = audioService.getPosition();

                    // -1 means no position is known, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, positionUpdater refreshes the position every 1000 ms and
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist; the time label
                // follows the drag either way. Programmatic setProgress calls pass fromUser false
                // and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                       @Override
                                                       public void onProgressChanged(SeekBar seekBar,
                                                                                     int progress,
                                                                                     boolean fromUser) {
                                                           if (fromUser && audioService != null) {
                                                               if (isPlayingCurrentPlaylist()) {
                                                                   audioService.seekTo(progress);
                                                               }
                                                               String value = TimeFormatter.format(progress);
                                                               setCurrentTime(value);
                                                           }
                                                       }

                                                       @Override
                                                       public void onStartTrackingTouch(SeekBar seekBar) {
                                                       }

                                                       @Override
                                                       public void onStopTrackingTouch(SeekBar seekBar) {
                                                       }
                                                   }
                );
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Idle state: seek bar disabled, play button shown, times zeroed, title set to
                // no_track, blinking stopped, and rows redrawn so none looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Asks the PlaylistManager to load tracks from the JSON file.
     *
     * @param maxAgeMS -- maximum age of file before load is rejected
     */
    private void loadPlaylist(long maxAgeMS) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a NOT_LOADED reply
        // leads to expandPlaylist.
        Intent intent = new Intent("com.selratia.assil_new.Audio542325.PlaylistManager.action.LOAD",
                null, this, Audio542325_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542325_playlist.json");
        // Age limit handed to the manager: one day from onCreate and onRestart, or 0 when track
        // info was pending.
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to save tracks to the JSON file.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static setter rather than the intent; the
        // manager replies with PLAYLIST_SAVED, which the receiver ignores.
        Intent intent = new Intent("com.selratia.assil_new.Audio542325.PlaylistManager.action.SAVE",
                null, this, Audio542325_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542325_playlist.json");
        Audio542325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the play or the pause button depending on whether audio is playing.
     *
     * @param isActiveTrack True if audio is playing.
     */
    private void updatePlayButtons(boolean isActiveTrack) {
        // The pause button is shown only when audio is playing and the service holds this
        // playlist; in every other case play is shown instead, so exactly one of the two is
        // visible when both exist.
        boolean playing = isActiveTrack && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the service has been configured with our playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False while unbound or before a playlist exists. The AudioServiceReceiver uses this to
        // drop broadcasts about other playlists, and prev/next use it to choose between the
        // service and the local playlist.
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(svcPlaylist);
        }
        return result;
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param shuffleMode The current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current icon and takes the active tint; SEQUENTIAL and any other mode
        // reset to the shuffle icon with the inactive tint.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    {
                        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                }
                case SHUFFLE: {
                    {
                        shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                }
                default: {
                    {
                        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Updates the repeat mode indicator depending on the repeat mode.
     *
     * @param mode The repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        {
            // OFF uses the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in the active tint.
            ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeat != null) {
                switch (mode) {
                    case OFF: {
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                    case ONE_TRACK: {
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                        repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                        break;
                    }
                    default: {
                        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog is shown.
     */
    boolean showingTrackInfo;


    /**
     * Fills in the track info and shows the track info dialog on the UI thread.
     *
     * @param item     The AudioItem from the Playlist
     * @param metadata The Metadata to use
     */
    void loadPlayerTask(AudioItem item, TrackMetadata metadata) {
        // Clears the pending fetch first so onSaveInstanceState no longer saves it, then posts the
        // dialog work to the main thread through handler.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem itemRef = item;
            final TrackMetadata metaRef = metadata;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    {
                        // Closes the progress dialog before the info dialog opens.
                        removeDialog(Dialogs.GETTING_TRACK_INFO);
                        // Set dialog variables
                        if (metaRef != null && metaRef != TrackMetadata.empty()) {
                            String separator = System.getProperty("line.separator");
                            // A song title is appended after a blank line: item "Radio" with song
                            // "Tune" gives "Radio", two line separators, then "Tune".
                            if (metaRef.getSongTitle().length() > 0) {
                                trackInfoTitle = itemRef.title + separator + separator + metaRef.getSongTitle();
                            } else {
                                trackInfoTitle = itemRef.title;
                            }
                            // Stream details are five lines: online when streamStatus is non-zero,
                            // offline otherwise, then listener counts, peak, maximum and bitrate.
                            trackInfoShoutcast = getString((metaRef.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator +
                                    getString(R.string.metadata_current_listeners, metaRef.currentListeners, metaRef.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners, metaRef.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners, metaRef.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate, metaRef.bitrate);
                        } else {
                            trackInfoTitle = itemRef.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are cleared, which hides their rows in
                        // onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = itemRef.description;
                        // A new dialog starts scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog runs onPrepareDialog, which copies the fields above into the
                        // dialog view.
                        showDialog(Dialogs.TRACK_INFO);
                        // Info shown without metadata records the uri, so the next request for the
                        // same live stream skips the fetch.
                        if ((metaRef == null || metaRef == TrackMetadata.empty()) && isNewTrack(itemRef.uri)) {
                            lastHtml = itemRef.uri;
                        }
                    }
                }
            });
        }
    }

    /**
     * Null counts as not new; any other path is new unless it equals lastHtml.
     */
    private boolean isNewTrack(String newPath) {
        boolean result = false;
        if (newPath != null) {
            if (!newPath.equals(lastHtml)) {
                result = true;
            }
        }
        return result;
    }

    // Local data for getting track info
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Constants for dialog IDs
     */
    private static class Dialogs {
        /**
         * Indicates that the app is in the process of getting track info.
         */
        static final int GETTING_TRACK_INFO = 3;
        /**
         * Indicates that the track info dialog is being displayed.
         */
        static final int TRACK_INFO = 2;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each id is created once and reused, onPrepareDialog runs
        // before every showing, and removeDialog discards the instance.
        Dialog result = null;
        switch (id) {
            case Dialogs.GETTING_TRACK_INFO: {
                int messageId = R.string.getting_track_info;
                ProgressDialog progressDialog
                        = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(messageId));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(Dialogs.GETTING_TRACK_INFO);
                            }
                        }
                    }
                });
                break;
            }
            case Dialogs.TRACK_INFO: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or cancel clears the flag so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as shown.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * Called before showDialog().
     *
     * @param id     The id of the Dialog.
     * @param dialog The Dialog being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialogs.TRACK_INFO: {
                // Filled only while showingTrackInfo is set. For artist, album, year, stream
                // details and description, the heading, rule and text are shown together when the
                // value is non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the track_has_no_title text.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // Artist row, cleared by loadPlayerTask.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        // Album row, cleared by loadPlayerTask.
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        // Year row, cleared by loadPlayerTask.
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        // Stream details row, filled only for live streams with metadata.
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText
                                = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        // Description row, taken from the playlist item.
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText
                                = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the new text has been laid out; only a dialog with a description
                                // restores its scroll position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the fetch. Live streams fetch stream metadata
            // only when isNewTrack is true and otherwise show info at once; asset items read
            // metadata from an opened asset descriptor; other items use FileMetadataTask on the
            // uri.
            case Dialogs.GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrack(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    loadPlayerTask(item, metadata);
                                }
                            };
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            // Stored so the progress dialog's cancel and onDestroy can stop the
                            // fetch.
                            pendingTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        } else {
                            loadPlayerTask(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                loadPlayerTask(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                // The playlist folder prefixes the asset path: folder "audio" with
                                // uri "a.mp3" opens "audio/a.mp3"; a null or empty folder leaves
                                // the uri as is.
                                String fullPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + fullPath;
                                }
                                // openFd throws for a missing asset or one stored compressed,
                                // which lands in the catch below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Without a descriptor the info is shown without metadata.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadPlayerTask(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        }
                    }
                } else {
                    // No item to describe: the progress dialog is closed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Dialogs.GETTING_TRACK_INFO);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private boolean hasPhone() {
        boolean result = false;
        // A missing TelephonyManager counts as a phone; a device reporting PHONE_TYPE_NONE, such
        // as a Wi-Fi-only tablet, does not.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = (telephony == null || telephony.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Sets an AudioItem as the sound for calls, notifications, or the alarm clock.
     *
     * @param position The position of the item in the playlist array
     * @param type     The type of item to set
     */
    private void setItemAsSound(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and a phone when setting a ringtone. Then SetRingtoneService receives the item,
        // the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Gets the String value for various sound types to show in messages.
     *
     * @param type An int from RingtoneManager as an indicator of the ringtone to set
     * @return A String value for the type of ringtone to show in messages.
     */
    private String getSoundTypeName(int type) {
        // Covers the three RingtoneManager types used by setItemAsSound; any other value throws
        // IllegalArgumentException.
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return result;
    }

    /**
     * Given an AudioItem, returns a textual description of the item to use in sharing.
     * The form is:
     * <p>
     * {title} ({artist}, {album}, {year}).
     *
     * @param item The AudioItem to describe
     * @return A textual description of the item to use in sharing.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts: title "Blue" with only
        // album "Live" gives "Blue (Live)", and with no artist, album or year just "Blue". A web
        // url item gets its uri appended after a space; an item without a title is described by
        // its uri.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Format is:
                // title (artist, album, year).
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                result = title;

                if (item.isWebUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The result is wrapped in listening_to, so a null item produces that message around an
        // empty string.
        result = getString(R.string.listening_to, result);
        return result;
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as group id and the position as item id, which
        // onContextItemSelected reads back. Track info is added only for a real item, and the
        // ringtone entry only on a device with a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TrackInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(TypeRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(TypeNotification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(TypeAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, added in onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            int type = item.getGroupId();
            // Track info is handled in the else branch below; every other group is an action on
            // the track.
            if (type != TrackInfo) {
                Intent intent = null;
                boolean shouldNotify = false;
                switch (type) {
                    case TypeRingtone: {
                        if (ringtoneEnabled) {
                            // Setting a sound needs write-settings access first; without it the
                            // user is sent to the system settings screen and the action resumes in
                            // onActivityResult.
                            if (canWriteSettings()) {
                                this.setMediaWithPermission(TypeRingtone, position);
                            } else {
                                requestWriteSettings(TypeRingtone, position);
                            }
                        }
                        break;
                    }
                    case TypeNotification: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                this.setMediaWithPermission(TypeNotification, position);
                            } else {
                                requestWriteSettings(TypeNotification, position);
                            }
                        }
                        break;
                    }
                    case TypeAlarm: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                this.setMediaWithPermission(TypeAlarm, position);
                            } else {
                                requestWriteSettings(TypeAlarm, position);
                            }
                        }
                        break;
                    }
                    case Share: {
                        if (shareEnabled) {
                            if (playlist != null) {
                                // Shares the item's description; text is the ACTION_SEND payload
                                // as plain text.
                                AudioItem pitem = playlist.getItem(position);
                                if (pitem != null) {
                                    String text = describeItem(pitem);
                                    if (text.length() == 0) {
                                        String title = AppUtils.getAppName(this, sessionId);
                                        text = getString(R.string.listening_to, title);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Downloads the track and plays it afterwards: a play intent with index,
                    // player type, playlist id, manager prefix, title and a PendingIntent that
                    // reloads the playlist file is wrapped in a PendingIntent for the cache
                    // service to fire once the download completes.
                    case 11: {
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem pitem = playlist.getItem(position);
                            if (pitem != null && pitem.isDownloadable() && !pitem.type.isLiveStream()) {
                                // Separate request codes from RequestCodes.next() keep the play
                                // and reload PendingIntents from being treated as the same one.
                                int playRequestCode = RequestCodes.next();

                                Playlist targetPlaylist = playlist;
                                String title = pitem.title;

                                Intent playIntent = new Intent("com.selratia.assil_new.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);

                                if (targetPlaylist != null) {
                                    playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID",
                                            targetPlaylist.id);
                                }
                                playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio542325_PlaylistManager.getActionPrefix());

                                // If we know which track to play, use its title
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Audio542325_PlaylistManager.createLoadIntent(this, "Audio542325_playlist.json");
                                playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // download is requested through an intent carrying the same
                                    // autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(pitem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", pitem.uri);
                                        downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    Audio542325.this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Downloads a non-live, downloadable track without playing it, directly or
                    // through an intent.
                    case 12: {
                        // Download the track without playing it
                        if (playlist != null) {
                            AudioItem pitem = playlist.getItem(position);
                            if (pitem != null && pitem.isDownloadable() && !pitem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(pitem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI",
                                            pitem.uri);
                                    downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling a download needs the bound cache service.
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            AudioItem pitem = playlist.getItem(position);
                            if (pitem != null) {
                                cacheService.cancelDownload(pitem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        playTrack(position);
                        getEventName();
                        Audio542325.this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause the current track
                        if (audioService != null && playlist != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            boolean currentPlaying = (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(position));
                            if (currentPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                    case 17: {
                        // Stop the current track
                        if (audioService != null && playlist != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            boolean currentPlaying = (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(position));
                            if (currentPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                        break;
                    }
                    case 18: {
                        // Restart the track from the beginning
                        if (audioService != null && playlist != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            boolean currentPlaying = (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(position));
                            if (currentPlaying) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    String uri = playlist.getUri(position);
                                    cacheService.setProgress2(uri, 0);
                                }
                                shouldNotify = true;
                            } else if (cacheService != null) {
                                String uri = playlist.getUri(position);
                                cacheService.setProgress2(uri, 0);
                                shouldNotify = true;
                            }

                            if (shouldNotify) {
                                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        // Delete the cached file
                        if (playlist != null) {
                            AudioItem pitem = playlist.getItem(position);
                            if (pitem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(pitem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.selratia.assil_new.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", pitem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                    // Unknown groups are passed to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem pitem = playlist.getItem(position);
                if (pitem != null) {
                    pitem.type.isLiveStream();
                    // The progress dialog reads pendingItem in onPrepareDialog and starts the
                    // metadata fetch from there.
                    this.pendingItem = pitem;
                    this.showDialog(Dialogs.GETTING_TRACK_INFO);
                }
            }

            // Any recognised group with a position is reported as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Second stage of setting a sound, after write-settings: the storage permission is checked.
     * When it is granted the sound is set right away and the pending pair cleared. Otherwise the
     * request is made, with a rationale dialog first if needed, using the action type as request
     * code so onRequestPermissionsResult knows which sound to set.
     */
    private void setMediaWithPermission(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        final String requiredPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, requiredPermission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    requiredPermission)) {
                // Show an explanation to the user, then request the permission.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingType is the context menu type, so request code 1,
                                        // 2 or 3 maps back to ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio542325.this,
                                                new String[]{requiredPermission},
                                                pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{requiredPermission},
                        type);
            }
        }
        // We already have the needed permission
        else {
            // Context menu types map to RingtoneManager types; any other type does nothing.
            switch (type) {
                case TypeRingtone: {
                    this.setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case TypeNotification: {
                    this.setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case TypeAlarm: {
                    this.setItemAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }


    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel and tells them apart by the button id; the cancel
        // listener covers back-press and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the context menu type set in setMediaWithPermission. An empty
        // grantResults array, which happens when the request is interrupted, sets nothing.
        switch (requestCode) {
            case TypeRingtone: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case TypeNotification: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case TypeAlarm: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including codes passed to the base
        // class.
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * Remembers the action, then offers the system write-settings screen for this package; OK
     * opens it with request code 50, handled in onActivityResult, and Cancel or dismissal discards
     * the pending action.
     */
    private void requestWriteSettings(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        // Explain why the settings permission is needed, then open the system settings.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.selratia.assil_new"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }


    /**
     * Below Build.VERSION_CODES.M write-settings access is granted at install, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /**
     * Responds to the user pressing one of the statically-supplied buttons in the UI.
     *
     * @param view The View that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play gives this playlist to the service and starts its current track, or track 0
            // without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    Audio542325.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves tracks itself; otherwise only the
                // local current index moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Defines the BroadcastReceiver for responses from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handle responses from AudioService.
         *
         * @param context The package context
         * @param intent  The intent to handle
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service holds another playlist or none, so another
            // activity's playback does not change these controls.
            final String action = intent.getAction();

            // Ignore broadcasts if they are NOT from our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is turned into a PlayerState with valueOf.
                String state = intent.getStringExtra("com.selratia.assil_new.extra.STATE");

                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops blinking.
                    case Preparing: {
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            resetBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }
                        break;

                    }
                    case Playing: {
                        {
                            // Playing refreshes the whole control bar, which also starts
                            // positionUpdater.
                            updatePlaybackUi();

                            updatePlayButtons(true);
                            resetBlink();
                        }
                        break;

                    }
                    case Paused: {
                        {
                            // Paused shows the play button and starts blinking the time label.
                            updatePlayButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                        break;

                    }
                    case Stopped: {
                        {
                            // Stopped zeroes the position and shows play; a title other than the
                            // no_track placeholder is blanked.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayButtons(false);

                            resetBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing highlight follows the
                // service.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop, and position updates are dropped then.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped is blanked unless the title currently shows no_track.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        String ref = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(ref)) {
                            message = "";
                        }
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.selratia.assil_new.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.selratia.assil_new.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String message = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String message) {
        // The text is recorded even when the view is missing, so it is saved across recreation and
        // can be shown once the view exists.
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }


    /**
     * Defines the BroadcastReceiver for responses from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Defines the BroadcastReceiver for responses from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handle responses from SetRingtoneService.
         *
         * @param context The package context
         * @param intent  The intent to handle
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.assil_new.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Puts a ProgressBar in place of the refresh icon; without the menu item the request is
     * remembered and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Updates the current track position if it is the one playing on the AudioService.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service is playing and stops once it is
            // paused or stopped or the seek bar is cleared in onStop. A position of -1 is passed
            // to setProgress, which clamps it to 0, and the label shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Toggle for the blink interval.
     */
    private boolean blinkOn = false;

    /**
     * Stops blinking and makes the time label visible so a hidden phase is not left in place;
     * nothing happens before the label is known.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a short Toast, reusing a single Toast instance.
     *
     * @param message The message to show in the Toast
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Syncs the cache state of the Playlist items with the cache files and the
     * playback state, and refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Holds the activity directly and reads its playlist and services from the background
         * thread in doInBackground.
         */
        Audio542325 activity;

        CacheSyncTask(Audio542325 activity) {
            this.activity = activity;
        }

        /**
         * For each playlist item the cache knows, reconciles pin and download state with the files
         * on disk: a pinned item without its file is unpinned, and a DOWNLOADED item is pinned if
         * its file exists and reset to NONE otherwise. With caching disabled no file counts as
         * existing. Returns true when anything changed.
         */
        @Override
        protected Boolean doInBackground(Object... args) {
            Boolean result = Boolean.FALSE;
            final Audio542325 activity = this.activity;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean keepFiles = CacheSettings.isCacheEnabled();
                final boolean autoDownloadFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service bound, items whose cache state says playing or streaming
                    // but are not the service's current track are set to STOPPED, and queued items
                    // are downloaded when auto-download is on.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    CacheItem.CacheState state;
                    // The loop checks isCancelled each pass so a cancel from onStop stops the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem itemRef = activity.playlist.getItem(i);
                        if (itemRef != null) {
                            String uri = itemRef.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    boolean fileExists = false;
                                    if (keepFiles
                                            && item.fileName != null
                                            && item.fileName.length() > 0) {
                                        File file = new File(item.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepFiles
                                            && item.fileName != null
                                            && item.fileName.length() > 0) {
                                        File file = new File(item.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                state = item.state;
                                if (autoDownloadFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (itemRef.isDownloadable()
                                            && !itemRef.type.isLiveStream()) {
                                        activity.cacheService.download(itemRef.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist
                                            || !itemRef.isSameItem(currentItem)) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current item takes its cache state from playback:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other state it is skipped and counts as no change.
                            if (isCurrentPlaylist && itemRef.isSameItem(currentItem)) {
                                // Sync the current item's cache state with the playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and download checks run; items already
                    // consistent continue without marking a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem itemRef = activity.playlist.getItem(i);
                        if (itemRef != null) {
                            String uri = itemRef.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    boolean fileExists = false;
                                    if (keepFiles
                                            && item.fileName != null
                                            && item.fileName.length() > 0) {
                                        File file = new File(item.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepFiles
                                            && item.fileName != null
                                            && item.fileName.length() > 0) {
                                        File file = new File(item.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread; the rows are redrawn only when the scan
            // changed something and the task was not cancelled.
            if (!isCancelled()) {
                if (result) {
                    final Audio542325 activity = this.activity;
                    if (activity.playlistView != null) {
                        final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


}
