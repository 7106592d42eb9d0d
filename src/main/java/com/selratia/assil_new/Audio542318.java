package com.selratia.assil_new;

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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so all playlist interaction is routed back into this class.
 */
public class Audio542318 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameId, and it is later
     * passed to AppUtils.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    private static final String STREAM_TYPE = "Audio";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int CONFIRM_SAVE_SETTINGS_CODE = 50;

    /**
     * Which sound type is waiting on permission: RINGTONE, NOTIFICATION_RINGTONE or
     * ALARM_RINGTONE, or -1 when nothing is pending. It doubles as the permission request code and
     * is saved in the instance state so it survives recreation while a system screen is in front.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track to turn into a sound, not a type; -1 when nothing is
     * pending. onActivityResult resumes only when both pending fields are not -1.
     */
    private int pendingRequestType = -1;

    /**
     * Background colour for the music controls bar, set only from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Primary tint for the transport icons and time/title text; the initial constant stays in
     * place until applyColors resolves a colour from the toolbar theme or a swatch.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Secondary, dimmer tint used for the shuffle and repeat indicators when their mode is off;
     * derived from toolbarTextColor in applyColors.
     */
    private int controlTint = -536870913;
    /**
     * Mirrors the last text given to setTrackTitle. Several places compare it against the no_track
     * string to decide whether the title may be overwritten, and it is saved in the instance state
     * so the title reappears after recreation.
     */
    private String statusText;

    /**
     * These three receivers are non-null only between onStart and onStop; the null checks in
     * onStart keep them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; passed as the maximum age when asking the
     * playlist manager to load the saved playlist.
     */
    private static final int EXPIRATION_TIME = 24 * 60 * 60 * 1000;

    /**
     * Cancelled and cleared in onStop so a background cache pass cannot outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so repeated taps on shuffle or repeat replace the text of
     * a single toast rather than creating a new one per tap.
     */
    private Toast toast = null;
    /**
     * The content view of the most recently created track info dialog; onSaveInstanceState reads
     * its scroll position from here.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog is open; the OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so after recreation onPrepareDialog finds it again and restarts the fetch.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata task (stream, asset or file); the progress dialog's cancel listener and
     * onDestroy cancel it through this reference.
     */
    TrackInfoTask pendingLoader;
    /**
     * URI of the last live stream whose metadata came back empty. isTrackChanged compares against
     * it so a repeated request for the same stream skips the network fetch and shows the
     * empty-metadata layout at once.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once
     * onServiceConnected runs; onStop unbinds when either is set, covering a bind that has not yet
     * connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    /**
     * Set in onServiceConnected; most UI methods check it for null because the connection is
     * asynchronous and may not have arrived yet.
     */
    private AudioService audioService;
    /**
     * Set only through cacheConnection; every cache action falls back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist (onServiceConnected) or by a newly loaded or expanded one
     * (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheCallbacks pendingTaskOwner;

    /**
     * Feature switches; each gates both adding its context menu entry and handling that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the track resource arrays contain entries that Playlist.isExpandable says must be
     * expanded; turns on loading, refreshing and saving through the playlist manager instead of
     * building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 be played once both the playlist and the service are available; consumed
     * by refreshList or onServiceConnected, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when none. Consumed the same way as
     * autoPlayPending and reset to -1 after use so it plays only once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the system retains state for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";

    /**
     * Bundle keys: each is written in onSaveInstanceState and read back in onCreate, so the two
     * sides must use the same constants.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * These keys live in getPreferences, the preference file private to this activity class;
     * savePlaybackState writes them and refreshList reads the list index back.
     */
    private static final String PLAYBACK_STATE_KEY = "playerState";
    private static final String PLAYLIST_POSITION_KEY = "currentTrack";
    private static final String LISTVIEW_INDEX_KEY = "listIndex";

    private static final String PLAYLIST_IS_EXPANDABLE =
        "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY =
        "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PENDING_REQUEST_CODE_KEY = "PendingRequestCode";
    private static final String PENDING_REQUEST_TYPE_KEY = "PendingRequestType";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Display rotation captured in onCreate; stays -1 if no display is available.
     */
    private int rotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up/parent navigation can be reached, decided by the shared helper with the
        // "material" style argument.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than the manifest.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return STREAM_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542318_activity_title);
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
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, list and playlist in a fixed order: views first, then restored state,
     * then the playlist, because the playlist branch reads flags restored from the bundle.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean clearGetTrackInfoState;

        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration goes through this in-process broadcast
        // manager, so only broadcasts sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542318_activity_title);

        // Inflates the music controls bar into its stub; with setInflatedId(View.NO_ID) the
        // inflated root keeps whatever id its own layout declares.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields because setPlayButtonsVisible swaps their
        // visibility often; the other buttons are only wired here.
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

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; unlike the buttons it is used without a null check
        // here and in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout of the whole
        // view on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a non-default value set before onCreate is kept.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameId(this);
        }

        // Set when a track info fetch was in progress at save time; it forces the playlist load
        // below to use a maximum age of 0 rather than one day.
        clearGetTrackInfoState = false;

        // Only a recreated activity has a bundle; a fresh launch keeps the field defaults.
        if (savedInstanceState != null) {
            // Restore track info
            showingTrackInfo =
                savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // Restoring this keeps the empty-metadata shortcut for the same stream working across
            // recreation.
            lastBadHtml =
                savedInstanceState.getString(LAST_BAD7_HTML_KEY);

            // A non-null item means the progress dialog was up; the managed dialog machinery
            // re-runs onPrepareDialog on restore, which restarts the fetch for this item.
            pendingAudioItem =
                (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                clearGetTrackInfoState = true;
            }

            trackInfoTitle =
                savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 because onSaveInstanceState writes the scroll offset only while the
            // dialog is showing.
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the restored status back into the title view straight away instead of waiting
            // for the service to report.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            // Both pending fields default to -1 so an absent key reads as "no request pending".
            pendingRequestCode =
                savedInstanceState.getInt(PENDING_REQUEST_CODE_KEY, -1);
            pendingRequestType =
                savedInstanceState.getInt(PENDING_REQUEST_TYPE_KEY, -1);
        }

        // The autoplay extra is read only on a fresh launch; after recreation the saved bundle is
        // present and the same launch intent must not start playback a second time.
        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here; nothing later in onCreate sets it, so only an explicit autoplay index can
        // trigger playback from the launch intent.
        autoPlayPending = false;
        // When the manager is idle this activity starts the work itself; when it is already
        // loading or expanding, the result will arrive as a broadcast and must not be requested
        // twice.
        if (!Audio542318_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed from the resource arrays every time the manager is idle, overriding any
            // value restored from the bundle.
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542318_track_types,
                        R.array.Audio542318_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is used when the track info dialog was open or being fetched,
                // otherwise the one-day EXPIRATION_TIME.
                loadPlaylist(showingTrackInfo || clearGetTrackInfoState ?
                    0 : EXPIRATION_TIME);
            } else {
                // Non-expandable case: the playlist is assembled directly from the four parallel
                // resource arrays (files, titles, descriptions, types) and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio542318/playlist_983673_841869_542318";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this,
                    R.array.Audio542318_track_files,
                    R.array.Audio542318_track_titles,
                    R.array.Audio542318_track_descriptions,
                    R.array.Audio542318_track_types);
                // The shuffle and repeat modes are taken from the shared preference file so a
                // newly built playlist starts in the mode the user last chose.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // refreshList below needs this playlist; the service may not be connected yet, in
                // which case autoplay waits for onServiceConnected.
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Manager already busy: on a fresh launch the expandable flag must still be worked
            // out, but a recreated activity keeps the flags it restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio542318_track_types,
                                R.array.Audio542318_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Starts the spinner, or records the request in startProgressWhenReady if the menu is
            // not built yet.
            if (Audio542318_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdView =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdView);

        // Only the rotation is taken from the display, and only when a display is returned.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to derive text colours from the toolbar theme because no swatch has
        // arrived yet.
        applyColors(-1);
    }

    /**
     * textColor -1 means "derive from the toolbar theme"; any other value is a swatch colour from
     * onToolbarSwatchReady. If the theme attribute resolves to 0, the previous toolbarTextColor is
     * kept.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme =
                ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColor;
        }

        // controlTint starts equal to the text colour and is replaced by the theme's secondary
        // text colour when a toolbar theme exists, giving the dimmer shade used for inactive
        // shuffle and repeat indicators.
        controlTint = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, toolbarTheme),
                toolbarTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN repaints every opaque pixel of the icon in the given colour while keeping the
            // icon's alpha, so any icon artwork is recoloured uniformly.
            play.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarTextColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(controlTint,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(controlTint,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Called with a background and text colour taken from the toolbar's palette swatch; -1 for
     * bgColor means no background colour was found, so the controls bar keeps its current
     * background.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Recolouring runs even when bgColor is -1, so a text colour alone still updates the
        // icons.
        applyColors(textColor);
    }

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every return to the foreground: rebinds the service if needed, re-registers the
     * three receivers dropped in onStop, and redraws the player from whatever state is known.
     */
    @Override
    protected void onStart() {
        Intent intent;
        IntentFilter intentFilter;

        super.onStart();

        // Re-read each time so a preference change made elsewhere takes effect when the screen
        // returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart arriving before onServiceConnected
            // does not bind again.
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not already running; the START action
            // and player type 0 ride along on the bind intent.
            intent = new Intent("com.selratia.assil_new.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // State, now-playing text, position, track and error broadcasts from the service are all
        // funnelled into AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter(
                "com.selratia.assil_new.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.selratia.assil_new.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.selratia.assil_new.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.selratia.assil_new.broadcast.ERROR");
            // The filters also require the default category, so broadcasts must carry it to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter(
                "com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "com.selratia.assil_new.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter(
                "com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet, so this first pass shows the idle state;
        // onServiceConnected calls it again once the service arrives.
        refreshPlayerState();
    }

    /**
     * Only expandable playlists react to a restart: depending on what the manager last finished,
     * the playlist is either re-expanded or reloaded from the saved file with the one-day limit;
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio542318_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPIRATION_TIME);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves scroll position and playback cursor on every pause so refreshList can restore the
     * scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared here so the flag set by onRetainCustomNonConfigurationInstance only covers the
        // pause that belongs to that configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdView =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdView);
    }

    /**
     * Undoes onStart in a fixed order: persist the playlist, cancel background work, unbind,
     * unregister receivers, drop cached views. After this, service callbacks and broadcasts no
     * longer reach the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so its
        // own write is not overlapped.
        if (playlistExpandable &&
            !Audio542318_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a connection exists or is still pending; both flags are cleared so the next
        // onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are looked up again on the next use, so stale references are not kept
        // while the activity is stopped.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner action view; a manager result arriving while stopped is no longer
        // received because its receiver is gone.
        hideRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch so its callback does not try to show a dialog on a destroyed
     * activity, then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The system calls this only when it is keeping state for a configuration change, which is
     * what lets the flag tell such a change apart from a normal pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, permission and playlist-flag state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written while a fetch is pending; an absent key restores as null, so no fetch is
        // restarted.
        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is captured only while the track info dialog is showing and its
        // scroll view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
        outState.putInt(PENDING_REQUEST_CODE_KEY, pendingRequestCode);
        outState.putInt(PENDING_REQUEST_TYPE_KEY, pendingRequestType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, which PlaylistManagerReceiver turns into
     * the new playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.selratia.assil_new.Audio542318.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio542318_PlaylistManager.class);
        // The manager's current playlist is seeded with an empty playlist carrying the same path,
        // source and user modes, so the expanded result keeps this activity's identity and
        // settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio542318/playlist_983673_841869_542318";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Static hand-off: this must be set before startService so the manager finds the seed
        // playlist when it handles the intent.
        Audio542318_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio542318_track_files);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio542318_track_titles);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio542318_track_descriptions);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio542318_track_types);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME",
            "Audio542318_playlist.json");
        // Asks the manager to save the result to Audio542318_playlist.json after expanding, which
        // is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        // Spinner starts now and is stopped by the EXPANDED or ERROR_EXPANDING broadcast.
        startService(intent);
        showRefreshAnimation();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Binds the current playlist to the list, restores the saved scroll position, then performs
     * any pending autoplay. Autoplay needs both a playlist and a connected service; without either
     * the request stays stored for onServiceConnected.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only handed the new playlist, so the
        // RecyclerView keeps its adapter across playlist reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio542318));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved index is the first fully visible row recorded by savePlaybackState, 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LISTVIEW_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Playback is started only when the service is stopped, or paused on a different playlist.
        // Example: launched with AutoPlayTrack=3 while the service is paused on this same
        // playlist, nothing plays and the index is still cleared; paused on another playlist,
        // track 3 starts.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Reached only after an autoplay branch ran, so the request is consumed exactly once.
            autoPlayPending = false;
        }
    }

    /**
     * A negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor and asks the service to play the given index. The service is
     * started, not just bound, so a started service keeps playing after this activity unbinds in
     * onStop.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter; if no adapter or item exists, or the service
        // is not connected, only the cursor moves and nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        AudioItem item =
            (adapter != null) ? adapter.getItem(index) : null;

        // The service gets this playlist object itself, so cursor changes made by either side are
        // visible to the other.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // TRACK_INDEX carries the tapped row; the play action name comes from the service
            // instance, so the intent targets whatever class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again on its next call.
            trackTitleView = null;

            // If the connection was lost, rebinding with the same intent makes onServiceConnected
            // refresh the UI; otherwise the UI is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * A named preference file for shuffle and repeat modes, distinct from getPreferences, which
     * stores this activity's scroll and playback cursor.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.selratia.assil_new.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator icon and the
     * preference file in that order, then shows the message if one is given. A null or empty
     * message shows nothing, which is how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastMessage) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // commit writes synchronously, so a following getRepeatMode in the same call chain already
        // sees the new value.
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the icon
     * and persists the mode. Choosing SHUFFLE reshuffles immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastMessage) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist servicePlaylist = null;

        // The local playlist is reshuffled every time SHUFFLE is chosen, even when it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is shuffled separately only when its order differs from the local
        // one; when both are the same object, hasSameOrder holds and the list is not shuffled
        // twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) ||
                    !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF when nothing was stored. The fallback chain
     * (playlist, then service, then OFF) is only reached when no preference object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName =
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a name that is not one of RepeatMode's
            // constants.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same lookup as getRepeatMode with SEQUENTIAL as the default and the same fallback chain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName =
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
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
     * Records the scroll position and the playlist's state and cursor in this activity's private
     * preferences. Does nothing until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Returns -1 when no row is completely visible (for example an empty list); that is stored
        // as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LISTVIEW_INDEX_KEY, index);

                if (playlist != null) {
                    editor.putString(PLAYBACK_STATE_KEY,
                                     playlist.playerState.name());
                    editor.putInt(PLAYLIST_POSITION_KEY,
                                  playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Builds the toolbar menu from current flags: share pinned as an always-visible action when
     * enabled, refresh kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is off the share item is removed outright rather than hidden.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps a reference to the refresh item so the spinner can later be set as its action
        // view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that its item is
            // available.
            if (startProgressWhenReady) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the base class's three-argument variant rather than the framework
        // method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, checking the submenu items that match the stored modes.
     * Example: stored repeat mode ONE_TRACK checks repeat_mode_single; OFF and any other value
     * check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL selects the "off" item; any other shuffle mode selects "on".
                submenuItem = submenu.findItem((shuffleMode ==
                                                    Playlist.ShuffleMode.SEQUENTIAL) ?
                                                   R.id.shuffle_mode_off :
                                                   R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                // repeatModeResId starts at repeat_mode_off, which is what the default branch
                // leaves in place.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                submenuItem = submenu.findItem(repeatModeResId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches toolbar and overflow actions; a case that leaves handled false falls through to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String nowPlayingText;

        boolean handled = false;

        switch (item.getItemId()) {

            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG)
                        .show();

                handled = true;
                break;

            // Saves the list position first so the rebuilt playlist can scroll back to it, then
            // re-expands from the resource arrays.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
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

            // Builds share text from the track the service reports, falling back to the local
            // playlist's current item and finally to the app name.
            case R.id.share:
                nowPlayingText = "";

                // The service title is used only when it is non-empty and not the no_track
                // placeholder; a web-URL item then has its URI appended after a space.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !(trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText =
                                getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    // No service track: the local cursor's item is formatted by getNowPlayingText,
                    // but only when a cursor exists (index not -1).
                    nowPlayingText =
                            getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text after both sources becomes "listening to" plus the app name resolved
                // from themeIndex.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                AppUtils.getAppName(this, themeIndex));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // handled short-circuits the base call, so only unhandled items reach super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and is playing a playlist the local one considers
     * the same; gates transport actions, broadcast handling and seek bar updates.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a row. Each action is encoded as the menu group id and the
     * row index as the item id, which is how onContextItemSelected recovers both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; it is only offered when the item exists, and its title
                // heads the menu.
                menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, since a device without telephony has
            // no ringtone to set.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
            }

        }
    }

    // Context menu groups, also used as permission request codes
    private final static int RINGTONE = 1;
    private final static int NOTIFICATION_RINGTONE = 2;
    private static final int ALARM_RINGTONE = 3;

    /**
     * Decodes group id as the action and item id as the track index. Groups 1 to 3 start the sound
     * permission chain; the higher groups act on cache, playback or info for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PendingIntent autoPlayIntent;
        boolean isNowPlaying;
        boolean notify;

        // -1 is the item id of entries not created by onCreateItemContextMenu, so those go to the
        // base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();

        switch (groupID) {

            // Sound types go straight to the storage-permission step when system settings are
            // already writable; otherwise the write-settings screen comes first and
            // onActivityResult re-enters the chain.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(RINGTONE, index);
                    } else {
                        requestWriteSettings(RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(
                            NOTIFICATION_RINGTONE, index);
                    } else {
                        requestWriteSettings(
                            NOTIFICATION_RINGTONE, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(
                            ALARM_RINGTONE, index);
                    } else {
                        requestWriteSettings(ALARM_RINGTONE, index);
                    }
                }
                break;

            // Share for a specific row, using the same formatter and fallback as the toolbar share
            // action; a missing playlist or item shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText =
                                getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText =
                                        getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG)
                                .show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download then play: only downloadable items that are not live streams qualify. The
            // play request is wrapped in a PendingIntent that the cache service fires when the
            // download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next;
                        // PendingIntents differing only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries index, player type, playlist id, manager action
                        // prefix and optional title.
                        intent = new Intent(
                            "com.selratia.assil_new.audio.action.PLAY", null,
                            this, AudioService.class);
                        intent.putExtra(
                            "com.selratia.assil_new.extra.TRACK_INDEX", index);
                        intent.putExtra(
                            "com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra(
                                "com.selratia.assil_new.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        intent.putExtra(
                            "com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio542318_PlaylistManager.getActionPrefix());
                        if ((title != null) && !(title.isEmpty())) {
                            intent.putExtra(
                                "com.selratia.assil_new.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the receiver reload the saved playlist file
                        // before playing.
                        Intent loadIntent =
                            Audio542318_PlaylistManager.createLoadIntent(this,
                                "Audio542318_playlist.json");
                        intent.putExtra(
                            "com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0));

                        // A null PendingIntent aborts the action with an error toast.
                        autoPlayIntent =
                            PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent carrying the URI, the autoplay flag and
                        // the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri,
                                false, true, autoPlayIntent);
                        } else {
                            intent =
                                    new Intent(
                                        "com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra(
                                "com.selratia.assil_new.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "com.selratia.assil_new.extra.AUTOPLAY", true);
                            intent.putExtra(
                                "com.selratia.assil_new.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only, with the same downloadable and not-live checks and autoplay false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent =
                                new Intent(
                                    "com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "com.selratia.assil_new.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "com.selratia.assil_new.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (group 17) act only when the row is the track the service is
            // currently on in this same playlist; any other row is ignored.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Both conditions are required: the same playlist in the service and the row
                    // being the current index.
                    isNowPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isNowPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    isNowPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isNowPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                }
                break;

            // Restart from the beginning: seeks the service to 0 if this row is playing, and
            // resets its stored cache progress to 0 when a cache service is bound.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    isNowPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isNowPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                    }

                    // The list is redrawn when the cached progress was reset or the playing track
                    // was rewound, so the row's progress display updates.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                            playlist.getUri(index), 0);
                        notify = true;
                    } else {
                        notify = isNowPlaying;
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes this item's cached file, directly when the cache service is bound or through
            // a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent =
                                new Intent(
                                    "com.selratia.assil_new.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "com.selratia.assil_new.extra.FROM_URI",
                                audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            // Track info: stores the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual metadata loading.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the pending sound request, then either asks for storage permission (with an
     * explanation dialog when the system says one is due) or, if already granted, starts the sound
     * immediately.
     */
    private void requestWritePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;

        // Without the grant, the result arrives in onRequestPermissionsResult under the same
        // request code, which maps back to the sound type.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK button issues the request with pendingRequestCode;
            // Cancel, any other button and back-dismissal clear both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(
                                        Audio542318.this,
                                        new String[]{Manifest.permission
                                                             .WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });

            } else {
                // No explanation due: the permission is requested directly.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already granted: the request code picks the RingtoneManager type and the stored
            // track index picks the item.
            switch (requestCode) {
                case RINGTONE:
                    setSoundFromItem(pendingRequestType,
                        RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_RINGTONE:
                    setSoundFromItem(pendingRequestType,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_RINGTONE:
                    setSoundFromItem(pendingRequestType,
                        RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after acting so a later settings result cannot replay this request.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmBuilder =
            new AlertDialog.Builder(this);

        confirmBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Maps the request code back to a sound type; only the first result is checked because a
     * single permission is requested each time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                // An empty result array, which the system can return when the request is
                // interrupted, counts as not granted.
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                             PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingRequestType,
                        RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case NOTIFICATION_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                             PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingRequestType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ALARM_RINGTONE: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] ==
                             PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromItem(pendingRequestType,
                        RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
                break;
        }

        // Pending fields are cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Stores the pending request and, on confirmation, opens the system screen where the user can
     * let this app modify system settings; the answer comes back through onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.selratia.assil_new"));

                            startActivityForResult(intent,
                                CONFIRM_SAVE_SETTINGS_CODE);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime approval, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Receives the result of a stream metadata fetch, or a failed asset lookup, and opens the
     * track info dialog. Work is posted to the handler so dialog calls run on the thread the
     * handler was created on.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata metadata) {
        // Cleared before posting so a cancel of the progress dialog in between finds no loader to
        // cancel.
        pendingLoader = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null or the shared empty metadata instance means nothing was learned: the
                    // dialog shows only the item title and description, with no stream section.
                    if ((metadata == null) ||
                            (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    } else {
                        // Song title and stream details are joined with the platform line
                        // separator.
                        String line = System.getProperty("line.separator");

                        // With a song title the heading becomes the item title, a blank line, then
                        // the song. Example: item "Radio One" and song "Track A" gives those two
                        // on lines one and three.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    audioItem.title + line + line +
                                            metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                                                         R.string.metadata_status_online :
                                                         R.string.metadata_status_offline) +
                                line +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) +
                                line +
                                getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) +
                                line +
                                getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) +
                                line +
                                getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    }
                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Must be true before showDialog, because onPrepareDialog fills the view only
                    // while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // An empty result for a new stream URI is remembered. Example: stream X
                    // returns nothing, lastBadHtml becomes X, and a second info request on X skips
                    // the fetch and shows this layout at once.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isTrackChanged(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * True when the URI differs from the last stream that gave empty metadata; a null URI returns
     * false, which makes onPrepareDialog show empty metadata without fetching.
     */
    private boolean isTrackChanged(String contentID) {
        if (contentID != null) {
            if (!(contentID.equals(lastBadHtml))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog; the framework calls
     * onCreateDialog once per id and onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates the two managed dialogs: the track info view and the indeterminate "getting track
     * info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView =
                        layoutInflater.inflate(R.layout.audio_track_info,
                                null);
                dialog =
                        new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int which) {
                                        // OK and cancel both clear showingTrackInfo so the dialog
                                        // is not reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is cancelable; cancelling it stops the running loader.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cleanup happens only when a loader is still running; if the
                                // loader already finished, its own callback removes the dialog.
                                if (pendingLoader != null) {
                                    pendingLoader.cancel(true);
                                    pendingLoader = null;
                                    pendingAudioItem = null;

                                    // Removing, not just dismissing, makes the next showDialog
                                    // call onCreateDialog and onPrepareDialog afresh.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Fills the dialogs each time they are shown, including when the framework restores them after
     * recreation: the info dialog from the trackInfo fields, and the progress dialog by starting
     * the loader for pendingAudioItem.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View divider;
        View divider2;
        TextView textView2;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {

                    textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        if ((trackInfoTitle != null) &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section (artist, album, year, stream details, description) has
                    // a heading, a divider line and a text view; all three are shown together when
                    // the value is non-empty and hidden together with GONE otherwise.
                    divider =
                        trackInfoView.findViewById(R.id.artist_heading);
                    divider2 = trackInfoView.findViewById(R.id.artist_line);

                    textView2 = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    divider2 = trackInfoView.findViewById(R.id.album_line);

                    textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    divider2 = trackInfoView.findViewById(R.id.year_line);

                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    divider =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider2 = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(trackInfoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    divider =
                            trackInfoView
                                    .findViewById(R.id.description_heading);
                    divider2 =
                            trackInfoView.findViewById(R.id.description_line);

                    textView2 =
                            (TextView) trackInfoView
                                    .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied only in this description branch,
                            // so it is restored only when a description is present.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; scrolling before layout would have no height to scroll
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the loader that matches the item: a network metadata task for live streams, a
            // tag reader for asset files, or a tag reader for other files. Each loader ends by
            // calling showTrackInfo or the file listener, which remove this dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                // Copied into a final local so the anonymous listeners keep the item even after
                // pendingAudioItem is cleared.
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only a stream not remembered in lastBadHtml is fetched; a remembered one
                        // goes straight to showTrackInfo with empty metadata.
                        if (isTrackChanged(item.uri)) {
                            pendingAudioItem = item;
                            MetadataLoadTask metadataTask =
                                new MetadataLoadTask(
                                    new MetadataLoadTask.Listener() {
                                        @Override
                                        public void onMetadataLoaded(
                                                TrackMetadata metadata) {
                                            showTrackInfo(item, metadata);
                                        }
                                    });
                            pendingLoader = metadataTask;

                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // For files the dialog is built from the tags the task returns rather than
                        // through showTrackInfo.
                        pendingAudioItem = item;

                        // Fills the track info dialog from file tags
                        TrackInfoTask.Listener fileInfoListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata tags) {
                                    // Called with the tags read from the file; it clears the
                                    // loader state, removes the progress dialog and opens the info
                                    // dialog.
                                    String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                                    pendingLoader = null;
                                    pendingAudioItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // A tag title that is null or empty falls back to the playlist
                                    // item's title; artist, album and year are used as read, and
                                    // empty ones are hidden by onPrepareDialog.
                                    trackInfoTitle =
                                        ((title != null) && (title.length() > 0)) ?
                                            title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };

                        // Asset URIs are opened through the asset manager, which needs the path
                        // relative to the assets root.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask =
                                    new AssetMetadataTask(fileInfoListener);
                            pendingLoader = assetTask;

                            try {
                                String assetFile = item.uri;
                                // A non-empty playlist folder is prepended. Example: folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                if ((playlist != null) &&
                                    (playlist.folder != null) &&
                                    (!("".equals(playlist.folder)))) {
                                    assetFile = playlist.folder + "/" +
                                        assetFile;
                                }

                                // openFd throws IOException for a missing asset, for example one
                                // stored compressed; the catch below handles that.
                                assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(assetFile)});
                            } catch (IOException e) {
                                // On failure the dialog still opens, through showTrackInfo with
                                // null metadata, showing just the title and description.
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingAudioItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other URIs are handed to the file tag reader as a path string.
                            FileMetadataTask fileTask =
                                    new FileMetadataTask(fileInfoListener);
                            pendingLoader = fileTask;

                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item, for example when the dialog is restored after its fetch
                    // already completed; the progress dialog is removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the return from the write-settings screen. The screen gives no usable result code,
     * so writability is re-checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRM_SAVE_SETTINGS_CODE) {
            // Granted: the chain continues to the storage-permission step with the stored type and
            // index, provided both are set.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestWritePermission(pendingRequestCode,
                        pendingRequestType);
                }
            } else {
                // Still not writable: the pending request is dropped.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE, as on devices without a phone
     * radio; a missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {

        TelephonyManager telephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Validates the request and asks SetRingtoneService to install the track as the given
     * RingtoneManager sound type; the service reports back by local broadcast.
     */
    private void setSoundFromItem(int index, int ringtoneType) {
        AudioItem audioItem;

        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // started.
        String storageState = Environment.getExternalStorageState();
        if (!(Environment.MEDIA_MOUNTED.equals(storageState))) {

            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }

        // An index outside the playlist is treated like a missing item and shows the
        // could-not-get-item error.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            } else {
                audioItem = null;
            }

            if (audioItem != null) {
                // Live streams have no file to copy, so they are refused with a message naming the
                // sound type.
                if (audioItem.type.isLiveStream()) {

                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG)
                                .show();
                } else {
                    // Only the ringtone type is refused without telephony; notification and alarm
                    // sounds still proceed.
                    if (!hasTelephony() &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service receives the item, the playlist's asset folder and the type,
                        // which together let it locate the audio.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                            "com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra(
                            "com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(intent);
                    }
                }
            } else {

                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {

            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the user-facing name for one of the three RingtoneManager types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            // Any other type throws IllegalArgumentException; callers in this class pass only the
            // three handled constants.
            default:

                throw new IllegalArgumentException("Invalid type: " +
                                                           ringtoneType);
        }
    }

    /**
     * Formats an item as share text: title, then artist, album and year in parentheses, joined by
     * commas and skipping empty parts, then the URI for web items. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        // A null item leaves the text empty before formatting.
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if ((nowPlayingText != null) &&
                (nowPlayingText.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean artistExists = ((artist != null) &&
                    (artist.length() > 0));
                boolean albumExists = ((album != null) &&
                    (album.length() > 0));
                boolean yearExists = ((year != null) &&
                    (year.length() > 0));
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty.
                if (artistExists || albumExists || yearExists) {
                    nowPlayingText += " (";

                    if (artistExists) {
                        nowPlayingText += artist;

                        if (albumExists) {
                            nowPlayingText += ", " + album;

                            if (yearExists) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (yearExists) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (albumExists) {
                        nowPlayingText += album;

                        if (yearExists) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (yearExists) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Web items have their URI appended after a space so recipients can open the
                // stream.
                if (audioItem.isWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the URI is used instead, or an empty string when the URI is
                // missing too.
                nowPlayingText = audioItem.uri;
                if ((nowPlayingText == null) ||
                    (nowPlayingText.length() <= 0)) {
                    nowPlayingText = "";
                }
            }
        }

        // The result is always passed through the listening_to format string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service by
     * intent; previous and next go to the service when it plays this playlist and otherwise only
     * move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the local playlist to the service and plays its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                // getCurrentIndex is sent as given; the value it returns when nothing is selected
                // reaches the service unchanged.
                intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // The local fallback moves the cursor and redraws the list so the highlighted row
            // follows, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
            switch (getRepeatMode()) {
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

    /**
     * Connection to AudioService. On connect it captures the service, refreshes the player UI,
     * reconciles the two playlists and then consumes any pending autoplay.
     */
    private ServiceConnection playbackConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The service is reached through the binder's serviceRef rather than a method on
                // the binder.
                audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();

                // Set before refreshPlayerState so the refresh sees a bound service.
                serviceBound = true;
                refreshPlayerState();

                // A service already paused on this playlist starts the blinking time label,
                // matching what the Paused broadcast would do.
                if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() ==
                             AudioService.PlayerState.Paused)) {
                    startBlinking();
                }

                // Playlist reconciliation runs only when both sides exist.
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist is given the local one without
                    // autoplay.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                    } else {
                        // When both describe the same playlist, the activity adopts the service's
                        // instance so cursor and player state stay shared, and the adapter is
                        // repointed to it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A launch index takes precedence over a general autoplay request; both are
                    // cleared after one use.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);

                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);

                        autoPlayPending = false;
                    }
                }

                // Icons are refreshed last because the modes may have changed with the adopted
                // playlist.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            // Only the bound flag is cleared; audioService keeps its last reference.
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
        };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                // Selects the shared cache file and then merges this playlist's own cache file
                // into it, so the order of these two calls matters.
                audioCacheService.selectCacheFile("audio_cache.dat");
                audioCacheService.loadAndMerge(
                    "Audio542318_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheServiceBound = false;
                pendingTaskOwner = null;
            }
        };

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service resolves for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) &&
            (fileName.length() > 0) &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its cursor on the
     * track the service is actually on. A service playing a different playlist is left untouched.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        int index;
        AudioItem audioItem;

        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // When the service's playlist no longer matches the local one, the new list's
                // cursor must be located afresh; when it matches, only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if the item at that index is the one
                    // it is playing.
                    index = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new playlist, first as an item
                    // and then by URI. Example: a reload reorders tracks so the playing URI moves
                    // from index 2 to 5; the lookup finds 5 and the cursor is set there.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets the list show the correct playing or paused marker
                // straight away.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached even when the service has no playlist, in which case the new one is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist: pins or unpins entries
     * depending on whether their files exist, queues auto-downloads, and sets playing, streaming,
     * paused or stopped states from the service. Returns whether the list must be redrawn, which
     * onPostExecute does.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * All reads go through this reference, so it must be assigned before execute.
         */
        Audio542318 activity;

        /**
         * Runs off the main thread; the loop checks isCancelled on every item so cancel in onStop
         * ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean uiRefreshNeeded = false;

            if ((activity.playlist != null) &&
                (activity.audioCacheService != null)) {
                // With caching off, every pinned entry is unpinned and every downloaded one is
                // reset to NONE.
                boolean cacheMode = CacheSettings.isCacheEnabled();

                boolean downloadMode = CacheSettings.isAutoDownloadEnabled();

                String contentID;
                CacheItem cacheItem;

                // With a connected service the current track is also found, so its cache state can
                // follow the player.
                if (activity.audioService != null) {
                    boolean isNowPlaying =
                        activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    AudioItem nowPlayingItem;
                    // When the service plays another playlist, an empty item stands in so no row
                    // counts as the current track.
                    if (isNowPlaying) {
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }

                    // The size is read once; the loop assumes the playlist does not shrink while
                    // it runs.
                    int listSize = activity.playlist.size();
                    for (int i = 0;
                         ((i < listSize) &&
                             !(isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            contentID = audioItem.uri;
                            boolean isNowPlayingTrack =
                                    audioItem.isSameItem(nowPlayingItem);

                            // Only entries the cache knows about have their pin and state checked.
                            if (activity.audioCacheService.hasItem(contentID)) {
                                cacheItem =
                                    activity.audioCacheService.getCacheItem(contentID);

                                // A pinned entry stays pinned only while caching is on and its
                                // file still exists.
                                if (cacheItem.pinned) {
                                    boolean deleteFile = cacheMode ?
                                        (!(activity.isCachedFilePresent(
                                            cacheItem.fileName))) : true;

                                    if (deleteFile) {
                                        uiRefreshNeeded = true;

                                        activity.audioCacheService
                                                .setPinned(contentID, false);
                                    }
                                } else if (cacheItem.state ==
                                               CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry becomes pinned if its file
                                    // exists and caching is on, otherwise it drops back to NONE.
                                    uiRefreshNeeded = true;
                                    boolean storeFile = cacheMode ?
                                        (activity.isCachedFilePresent(
                                                cacheItem.fileName)) : false;

                                    if (storeFile) {
                                        activity.audioCacheService
                                                .setPinned(contentID, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(contentID,
                                                        CacheItem.CacheState.NONE);
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries are started, still
                                // excluding non-downloadable items and live streams.
                                if (downloadMode &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                        && (!isNowPlaying || !isNowPlayingTrack)) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // one now playing is reset to STOPPED.
                                    uiRefreshNeeded = true;

                                    activity.audioCacheService
                                            .setItemState(contentID,
                                                    CacheItem.CacheState.STOPPED);
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves its state as is.
                            if (isNowPlaying && isNowPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    uiRefreshNeeded = true;

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemState(contentID,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(contentID,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    uiRefreshNeeded = true;

                                    activity.audioCacheService
                                            .setItemState(contentID,
                                                    CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs; playback states are not
                    // touched.
                    int listSize = activity.playlist.size();
                    for (int i = 0;
                         ((i < listSize) &&
                             !(isCancelled())); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            contentID = audioItem.uri;

                            if (activity.audioCacheService.hasItem(contentID)) {
                                cacheItem =
                                    activity.audioCacheService.getCacheItem(contentID);

                                if (cacheItem.pinned) {
                                    boolean deleteFile = cacheMode ?
                                        (!(activity.isCachedFilePresent(
                                            cacheItem.fileName))) : true;

                                    if (deleteFile) {
                                        uiRefreshNeeded = true;

                                        activity.audioCacheService
                                                .setPinned(contentID, false);
                                    }
                                } else if (cacheItem.state ==
                                               CacheItem.CacheState.DOWNLOADED) {
                                    uiRefreshNeeded = true;
                                    boolean storeFile = cacheMode ?
                                        (activity.isCachedFilePresent(
                                                cacheItem.fileName)) : false;

                                    if (storeFile) {
                                        activity.audioCacheService
                                                .setPinned(contentID, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(contentID,
                                                        CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return (new Boolean(uiRefreshNeeded));
        }

        /**
         * Runs on the main thread after the background pass; a cancelled pass or a missing list
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;

            if ((!isCancelled()) &&
                    result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isRingtoneSet =
                "com.selratia.assil_new.SetRingtoneService.RINGTONE_SET"
                    .equals(action);
            if (!isRingtoneSet) {
                boolean isError =
                    "com.selratia.assil_new.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager: a loaded or expanded playlist replaces the local
     * one, a missing saved file triggers expansion, and errors stop the spinner when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String statusStr;
            PlaylistStatus status;

            // LOADED keeps the user's shuffle and repeat modes, reshuffles if shuffle is on, syncs
            // the service, redraws and saves.
            String action = intent.getAction();

            if ("com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced, because it compares the service's
                // playlist with the old local one.
                updateService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap so the loaded playlist takes the
                // user's current choice, not whatever was stored with it.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The result is handed over through the manager's static current playlist; a null
                // means nothing was produced and the broadcast is ignored.
                Playlist loadedPlaylist = Audio542318_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // The loaded order is shuffled again when shuffle is on, so a reload does not
                    // restore an unshuffled order.
                    if (oldShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }

                    // Sync runs before refreshList so the service's cursor is placed in the new
                    // list before rows are drawn.
                    syncPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving re-publishes the playlist with the applied modes.
                    savePlaylist();

                    // The service is given the new list when it had no playlist or was on the same
                    // one as the old local list.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() ==
                                 AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays, which
                // later arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // EXPANDED does the same as LOADED except it does not save, since the expand
                // request already asked the manager to save.
                updateService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542318_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    if (oldShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }

                    syncPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist stops here whether or not a playlist came
                // back.
                hideRefreshAnimation();
            } else if ("com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.selratia.assil_new.Audio542318.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException on any other name.
                statusStr = intent.getStringExtra(
                    "com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion has a spinner to stop; loading and saving errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Everything is ignored while the service plays
     * a different playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String statusStr;
            int position;
            String nowPlayingText;

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the new PlayerState name; each state sets the buttons, seek
            // bar and blinking differently, and the list is then redrawn so row markers match.
            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action)) {
                statusStr =
                    intent.getStringExtra("com.selratia.assil_new.extra.STATE");

                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(statusStr)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows the pause button, because setPlayButtonsVisible takes
                        // "is playing".
                        setPlayButtonsVisible(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped looks the seek bar up again, since onStop may have cleared it, and
                    // resets position and buttons.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        setPlayButtonsVisible(false);

                        stopBlinking();

                        // The title is cleared only when it shows something other than no_track,
                        // so the placeholder is kept.
                        if ((statusText != null) &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole player state, which also restarts the one-second
                    // progress poll.
                    case Playing:
                        refreshPlayerState();

                        setPlayButtonsVisible(true);

                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        setPlayButtonsVisible(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Redraw after every state change so row playing or paused indicators match the
                // service.
                RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates are applied only while the seek bar reference is set.
                if (seekBar != null) {
                    position = intent.getIntExtra(
                        "com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty now-playing text becomes the no_track placeholder.
                nowPlayingText = intent.getStringExtra(
                    "com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                // While stopped, a new non-empty text blanks the title instead, unless it already
                // shows no_track.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !(statusText.equals(
                                getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selratia.assil_new.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.selratia.assil_new.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a null message changes nothing.
                String message = intent.getStringExtra(
                    "com.selratia.assil_new.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The toolbar's refresh item, null when the menu is not built or refresh is not offered.
     */
    private MenuItem refreshMenuItem;

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar; without the menu item it
     * records the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the whole controls bar from the service: seek bar range and position, time labels,
     * title, buttons, and the progress poll. When the service is not playing this playlist,
     * everything returns to the idle state.
     */
    private void refreshPlayerState() {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Engaged only when a connected service plays this playlist.
            boolean isPlayerEngaged = (audioService != null) &&
                    (isPlayingThisPlaylist());
            if (isPlayerEngaged) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so its progress values share the
                    // same units as the service position.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is written only when nothing is shown yet or the
                    // placeholder is shown, so a message set by a broadcast is not overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position yet and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second poll; progressUpdater reposts itself only while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // The listener is installed on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            // Only user drags seek, and only while the service plays this
                            // playlist; the time label follows the drag either way.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                // Buttons reflect whether the service is actually playing.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // Idle state: disabled seek bar, zeroed times, placeholder title, no blinking, and
                // a list redraw so no row looks active.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                setPlayButtonsVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio542318_playlist.json, passing the maximum age the saved file
     * may have. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent(
            "com.selratia.assil_new.Audio542318.PlaylistManager.action.LOAD",
            null, this, Audio542318_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME",
                        "Audio542318_playlist.json");
        // The age is in milliseconds; callers pass either 0 or EXPIRATION_TIME.
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        expiration);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to Audio542318_playlist.json; completion
     * arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.selratia.assil_new.Audio542318.PlaylistManager.action.SAVE",
            null, this, Audio542318_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME",
                        "Audio542318_playlist.json");

        // Published through the static setter before startService, since the manager reads the
        // playlist from there rather than from the intent.
        Audio542318_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows either play or pause. The pause button appears only when the caller says playing and
     * the service is on this playlist. Example: playing=true while the service plays another
     * playlist still shows play.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean isPlaying;

        // Re-checking the playlist here keeps another playlist's playback from turning this
        // screen's button to pause.
        isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {

                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The shuffle indicator uses the full text colour when shuffling and the dimmer controlTint
     * when sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // The SHUFFLE case only recolours and keeps the current drawable; the other cases also
            // reset the drawable.
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(controlTint,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(toolbarTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    shuffle.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(controlTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat indicator uses the dim tint when off, the repeat-one icon in full colour for one
     * track, and the plain repeat icon in full colour for all tracks.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {

                case OFF:
                    repeat.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(controlTint,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(toolbarTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(toolbarTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(
                        getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(controlTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty messages; the single toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Views looked up lazily and cached; trackTitleView is cleared in onStop and in playTrack so
     * it is looked up again.
     */
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The time and title setters look their view up on first use and silently do nothing if the
     * layout lacks it.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView =
                (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and the
     * saved state still see the new text.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Cached seek bar; cleared in onStop and replaced on every refreshPlayerState call.
     */
    private SeekBar seekBar;

    // Toggles the current time label while playback is paused
    private BlinkController blinkHelper = new BlinkController(
        new Runnable() {
            @Override
            public void run() {

                // Each tick flips the label between visible and invisible; blinkVisible changes
                // only while the label view exists.
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !(blinkVisible);
                }
            }
        });

    /**
     * Starts false, so the first tick hides the label and the second shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Used whenever the player becomes paused on this playlist.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the toggling and forces the label visible so it is not left hidden; both steps need
     * the label to have been looked up.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from loader callbacks run
     * there.
     */
    private final Handler handler =
        new Handler();
    /**
     * Polls the service position once a second while it is playing and updates the seek bar and
     * current time.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                int position;

                if (audioService == null) {
                    return;
                }

                // Without a seek bar the poll stops and is not rescheduled; refreshPlayerState
                // starts it again.
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A -1 position is passed to setProgress, which clamps it to 0, and the
                        // label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling stops as soon as the service is not playing, which ends the
                    // poll on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    @Override
    protected void onUserLeaveHint() {
    }
}
