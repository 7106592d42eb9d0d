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
 * Audio list activity: shows the playlist with a control panel, plays the
 * selected tracks through the AudioService, shares tracks, shows track info
 * and sets a track as ringtone, notification sound or alarm sound.
 */
public class Audio542327 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; here it is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean enabledByDefault = true;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved and
     * restored with the instance state, and compared with the no_track string to decide whether
     * the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; it stays null until the
     * bind completes, which is why each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by cacheConnection's callbacks; while audioCacheService is null, download, cache
     * and delete requests fall back to explicit service intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Background task that reconciles cache states with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the playlist comes from Audio542327_PlaylistManager rather than straight from the
     * resource arrays; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; while true, refreshPlaylistView or onServiceConnected starts track 0
     * once both the playlist and the service are present, then clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is handing over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation so the
     * item stays after a rotation.
     */
    private boolean refreshNeeded;
    /**
     * Records that showRefreshItem ran before the options menu existed, so onCreateOptionsMenu can
     * show the spinner once refreshMenuItem has been found.
     */
    private boolean progressPending;
    private int rotation = -1;
    private boolean shareAvailable = true;
    private boolean shareEnabled = true;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when that item was removed;
     * showRefreshItem and hideRefreshItem only change its action view when it is non-null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each pair of put and
     * get must use the same constant or the value comes back as its default.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PENDING_REQUEST_TYPE = "PendingRequestType";
    private static final String STATE_PENDING_REQUEST_TRACK = "PendingRequestTrack";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Playlist shown in the list; it can be replaced by the service's copy in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver, so nothing should hold an older
     * reference to it.
     */
    private Playlist playlist;
    private AudioCacheCallbacks playbackCallback;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Which sound action and which track index wait on a permission or settings screen; -1 in
     * either means none. They survive dialogs, the Settings round trip and recreation, and every
     * end of the flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Permission checked before a track file is copied for use as a system sound.
     */
    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Request code for the write-settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Both tints are replaced in applyColors before any icon is tinted; the shuffle and repeat
     * icons use secondaryTint while inactive and primaryTint while active.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private int toolbarColor;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can fill the views again after recreation.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; saved as a Parcelable so a recreated activity still knows
     * that the wait dialog was up.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; onDestroy and the wait dialog's cancel listener cancel it, and
     * showTrackInfo clears it once the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Holds the URI of the last live stream whose metadata lookup came back empty; hasNewTrackInfo
     * returns false for that URI so the next request skips the network and shows the dialog at
     * once.
     */
    volatile String lastErrorHtml;

    /**
     * Filled on first use by AppUtils.getAppNameId and passed to AppUtils.getAppName when a share
     * needs a generic text.
     */
    int listenerIndex = -1; // -1 = not yet determined

    /**
     * Context menu group ids; the item id of each entry carries the track position. The ringtone,
     * notification and alarm values also act as runtime permission request codes and as
     * pendingRequestType values.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_SELECT = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Group id for the track info entry; it must differ from every CONTEXT_MENU_ value because
     * onContextItemSelected switches on the group id alone.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick taps on the shuffle or repeat indicator replace its
     * text instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a bind is
     * under way; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo uses it
     * because its callers can be off that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed by
     * whichever of refreshPlaylistView or onServiceConnected first finds both the playlist and the
     * service.
     */
    private int autoPlayTrackIndex = -1;


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the style name material.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch value of -1 means no swatch color is known, so only the text color is applied
        // and the panel keeps its layout background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Found by the stub's id; this works only if the inflated controls keep that id.
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        // Passes textColor straight on; when it is -1, applyColors falls back to the toolbar
        // theme's text color.
        applyColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string array resource and handed to the superclass for parent
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542327_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        // Called by the superclass in place of a direct setContentView, with the layout that holds
        // the list, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Lowercases Audio and appends a suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be ready before onStart, which registers all three receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542327_activity_title);

        // Inflate the player controls; hide the stub if that fails
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout; with NO_ID the inflated root keeps
        // the id from its own layout file. If inflation yields no view, the stub is hidden so it
        // takes no space.
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View controlsView = stubView.inflate();
            if (controlsView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        // Set up player controls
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet looked up; any other value is kept.
        if (listenerIndex == -1) {
            listenerIndex = AppUtils.getAppNameId(this);
        }

        // handle saved instance state
        boolean wasTrackInfoShowing = false;
        // Restores track info, dialog and permission state; a non-null pendingTrackInfoItem also
        // counts as track info showing, which makes the playlist load below ignore any cached
        // copy.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            wasTrackInfoShowing = trackInfoShowing;
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                wasTrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
            pendingRequestType = savedInstanceState.getInt(STATE_PENDING_REQUEST_TYPE, -1);
            pendingRequestTrack = savedInstanceState.getInt(STATE_PENDING_REQUEST_TRACK, -1);
        }

        // pull out arguments
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not start the requested track a second
        // time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; nothing in this file sets it true again.
        autoPlayPending = false;

        // Handle playlist
        if (!Audio542327_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio542327_track_types,
                    R.array.Audio542327_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload at once while track info is showing, else accept
                // a playlist up to a day old
                long expiryTime =
                        ((trackInfoShowing || wasTrackInfoShowing) ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(expiryTime);
            } else {
                // not expandable, so build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio542327/playlist_983673_841869_542327";
                Playlist.PlaylistBuilder configured = builder.addTracks(this, R.array.Audio542327_track_files, R.array.Audio542327_track_titles, R.array.Audio542327_track_descriptions, R.array.Audio542327_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = this.getClass().getName();
                playlist = configured.build();

                // Creates or updates the adapter now that a playlist exists.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so
            // refreshNeeded and the refresh menu item reflect it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542327_track_types,
                        R.array.Audio542327_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion is under way, so the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Audio542327_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set the stream so the media volume buttons work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyColors(-1);
    }


    /*
     * Calculates the primary and secondary tints from the given color (or
     * from the toolbar theme when it is -1) and applies them to the controls.
     */
    private void applyColors(int headerTextColor) {
        // A value of -1 means no color was given, so the text color of the toolbar theme is used
        // when that theme attribute resolves; otherwise the given color is used as it stands.
        if (headerTextColor == -1) {
            int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryTint = headerTextColor;
        }

        // Starts equal to the primary tint and is replaced only when the toolbar theme resolves,
        // so without a theme both tints are the same.
        secondaryTint = primaryTint;

        // getSecondaryTextColor takes the primary tint as an input, so the primary tint has to be
        // settled first.
        int themeId = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryTint);
        }

        // Each lookup is null-checked because the controls stub may not have been inflated. The
        // playback buttons, title and times get the primary tint; the shuffle and repeat
        // indicators get the secondary tint until updateShuffleIcon or updateRepeatIcon marks them
        // active.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView headerLabel = (TextView) findViewById(R.id.track_title);
        if (headerLabel != null) {
            headerLabel.setTextColor(primaryTint);
        }

        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(primaryTint);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalLabel = (TextView) findViewById(R.id.time_total);
        if (totalLabel != null) {
            totalLabel.setTextColor(primaryTint);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read again on every start, so a change made elsewhere takes effect the
        // next time this screen is shown.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind the service, if we're not already bound to it
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.selratia.assil_new.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when none is held; onStop unregisters them and
        // sets the fields to null, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter loadIntentFilter = new IntentFilter(
                    "com.selratia.assil_new.broadcast.STATE_CHANGED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.broadcast.POSITION_CHANGED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.broadcast.TRACK_CHANGED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, loadIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter loadIntentFilter = new IntentFilter(
                    "com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.SetRingtoneService.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, loadIntentFilter);
            }
        }

        // Covers every result the playlist manager reports: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter loadIntentFilter = new IntentFilter(
                    "com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadIntentFilter.addAction(
                    "com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, loadIntentFilter);
            }
        }

        // Brings the controls in line with the service right away; if the service is not bound
        // yet, they show the idle state until onServiceConnected calls this again.
        bindSeekBarAndControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen, an expandable playlist picks up work that finished while
        // away: after an expansion it starts a new expansion, and after a save it reloads the
        // saved file, accepting a copy up to a day old.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Get the status of the last request made to the PlaylistManager
            PlaylistStatus status = Audio542327_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state every time the screen loses focus.
        savePlaybackPrefs();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so a save does not
        // overlap a running request.
        if (playlistExpandable) {
            if (!Audio542327_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task, if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind is merely under way as well, since bindService was already called
        // for that connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Drop view references; they are looked up again when needed
        titleView = null;
        seekBar = null;

        // Removes the spinner and clears progressPending so no deferred spinner survives into the
        // next start.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A fetch that has not finished yet is cancelled so its listener does not post dialogs for
        // a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this stop is part of a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only put when a fetch is pending, so a missing key reads back as null in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastErrorHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll position is read from the live dialog view, because trackInfoScrollY holds
        // only the value from the last restore.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putInt(STATE_PENDING_REQUEST_TYPE, pendingRequestType);
        outState.putInt(STATE_PENDING_REQUEST_TRACK, pendingRequestTrack);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Asks the PlaylistManager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The manager receives an empty playlist with the same path, source, modes and owner plus
        // the ids of the four track arrays; it fills the list, saves it to the JSON file because
        // of the save flag, and answers with PLAYLIST_EXPANDED or an error.
        boolean saveAfterExpanding = true;
        Intent expandIntent = new Intent(
                "com.selratia.assil_new.Audio542327.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio542327_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio542327/playlist_983673_841869_542327";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist pendingPlaylist = builder.build();
        // Handed over through a static field, so it must be set before startService runs the
        // request.
        Audio542327_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542327_track_files);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542327_track_titles);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542327_track_descriptions);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542327_track_types);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME",
                "Audio542327_playlist.json");
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
        startService(expandIntent);
        // Shows progress until PLAYLIST_EXPANDED or an expansion error calls hideRefreshItem.
        showRefreshItem();
    }

    /*
     * Sets up or updates the adapter, restores the list position and starts
     * a pending auto-play.
     */
    private void refreshPlaylistView() {
        // Called from onCreate before the view might be ready and from broadcasts after onStop, so
        // a missing list view is skipped.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist so the list view
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_audio542327;
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, rowLayout);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to the playlist index we last saved
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        // Auto-play waits for both the playlist and the bound service; if either is missing, the
        // pending index stays for onServiceConnected. It starts only when the service is stopped,
        // or paused on a different playlist. Example: AutoPlayTrack 3 with the service paused on
        // another list plays track 3, while with the service playing the request is dropped and
        // the index reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameAsService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameAsService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /*
     * Called when the user selects an audio track in the list view.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, as the adapter can report when no row applies, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the selection first so the adapter and the service both see the new current index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; nothing plays if the position has no item or the
        // service is not bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the TRACK_INDEX
                // extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", position);
                startService(playIntent);

                // make sure the seekbar gets bound to the service
                titleView = null;
                // If not bound yet, binding with the play intent makes the connection callback
                // bind the controls; otherwise they are bound at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBarAndControls();
                }
            }
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        String prefsId = "com.selratia.assil_new.AudioActivity";
        return getSharedPreferences(prefsId, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to this playlist and to the icon, then stores its enum name
     * under REPEAT_MODE; commit writes synchronously, so getRepeatMode sees the new value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Null or empty text shows no toast; the menu paths pass null and the indicator path
        // passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The activity's list is reshuffled when shuffle is chosen; choosing sequential only changes
     * the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = (audioService != null ?
                audioService.getPlaylist() : null);
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled as well only when there is no activity playlist
                // or hasSameOrder reports that the two orders differ.
                if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Because the stored string has a non-null default and valueOf either returns a constant or
     * throws, the fallback chain below runs only when getPrefs returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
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
     * Same pattern as getRepeatMode: defaults to SEQUENTIAL, and the fallback chain runs only
     * without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
     * stored as 0. The player state and current index are stored as well when a playlist exists.
     */
    private void savePlaybackPrefs() {
        if (layoutManager != null) {
            int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int scrollIndex = (completelyVisible == -1 ? 0 : completelyVisible);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when available, otherwise removed.
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for an expandable playlist; if a refresh started before the
        // menu existed, the deferred spinner is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // if a playlist refresh is already in progress, show it
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // Ticks the entry matching the stored mode: SEQUENTIAL ticks shuffle_mode_off and
                // any other mode ticks shuffle_mode_on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleSubMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF, and any mode not listed in the switch, leaves repeat_mode_off ticked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before the playlist is replaced, so refreshPlaylistView
            // can scroll back to it.
            case R.id.refresh: {
                savePlaybackPrefs();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Only shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Share text order: the service's now-playing text plus the track URI when it is a web
            // URL; otherwise the current playlist item through buildListeningText; otherwise the
            // generic listening_to text with the app name.
            case R.id.share: {
                String listeningText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    // add the URI if it may be shown
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // if listeningText is still empty, use a generic message
                if (listeningText.length() == 0) {
                    String listenerName =
                            AppUtils.getAppName(this, listenerIndex);
                    listeningText = getString(R.string.listening_to, listenerName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                handled = true;
                break;
            }

            // handled stays false for the shuffle entries, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries take effect and count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Sends the stop action to the bound service; the item is handled even when no service
            // is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id the action, which
        // onContextItemSelected relies on. An invalid position adds no entries.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a device with a phone.
                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /*
     * Handle context menu choices. The item id is the track index and the
     * group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids here are track positions, so -1 is not one of this menu's entries.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        switch (item.getGroupId()) {
            // The wait dialog is shown now; onPrepareDialog reads pendingTrackInfoItem and starts
            // the matching task.
            case GROUP_ID_TRACK_INFO: {
                // the dialog is shown now; the info is fetched in onPrepareDialog()
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;
            }

            // Write-settings access comes first; with it the storage step runs straight away,
            // without it the user is sent to Settings and onActivityResult continues the flow.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
                    }
                }
                break;
            }

            // The share text comes from buildListeningText, with the generic app-name text when it
            // is empty; a missing item or playlist gives an error toast and nothing is shared.
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String listeningText = buildListeningText(selectedItem);

                            // if listeningText is empty, use a generic message
                            if (listeningText.length() == 0) {
                                String listenerName =
                                        AppUtils.getAppName(this, listenerIndex);
                                listeningText = getString(R.string.listening_to, listenerName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are downloaded.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Two separate request codes keep the play and the load PendingIntents
                        // distinct, since PendingIntents with equal intents and the same request
                        // code are merged.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix and the title so playback can start after the download,
                        // with this screen closed too.
                        Intent playIntent = new Intent(
                                "com.selratia.assil_new.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX", Audio542327_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                        }

                        // pending intent that will load our playlist
                        Intent loadIntent = Audio542327_PlaylistManager.createLoadIntent(this, "Audio542327_playlist.json");
                        playIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // download, then play
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Caches the file without playing it, through the bound service or a DOWNLOAD intent
            // with auto-play off.
            case CONTEXT_MENU_CACHE: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling is possible only through a bound cache service; otherwise nothing
            // happens.
            case CONTEXT_MENU_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SELECT: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_PLAY: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pauses only when the service plays this playlist and the chosen row is the current
            // track.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // For the current track of the playing list, playback seeks to 0 and the cached
            // progress is cleared; for any other track only the cached progress is cleared, which
            // needs the cache service. Rows are redrawn only when something was reset.
            case CONTEXT_MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound cache service or, if none is bound,
            // through a DELETE intent.
            case CONTEXT_MENU_DELETE_CACHE: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.selratia.assil_new.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /*
     * Requests storage permission (explaining first if needed), or sets the
     * sound right away when it is already granted.
     */
    private void requestStoragePermission(int settingsAction, int index) {
        // Stored first because the answer arrives later in a dialog callback or in
        // onRequestPermissionsResult.
        pendingRequestType = settingsAction;
        pendingRequestTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                EXTERNAL_STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, the explanation dialog is shown first and the
            // system request is made only if the user accepts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    EXTERNAL_STORAGE_PERMISSION)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // the result arrives in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio542327.this,
                                        new String[]{EXTERNAL_STORAGE_PERMISSION},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;

                            // Any other button clears the pending request just as cancel does.
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // the result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{EXTERNAL_STORAGE_PERMISSION},
                        settingsAction);
            }
        } else {
            // We have permission, so handle the file write.
            switch (settingsAction) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingRequestTrack, since the result carries only the request
        // code. An empty grantResults, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, whether granted or not.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private void requestWriteSettingsPermission(int settingsAction, int index) {
        pendingRequestType = settingsAction;
        pendingRequestTrack = index;

        // WRITE_SETTINGS is granted in the Settings app; the result comes
        // back in onActivityResult().
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.assil_new"));
                        // The result is handled in onActivityResult under REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /*
     * Whether the app may write system settings (always true before API 23).
     */
    private boolean canWriteSettings() {
        boolean isOkMode = true;

        // Before API 23, write-settings access is granted at install, so only newer versions need
        // the check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                isOkMode = false;
            }
        }

        return isOkMode;
    }

    void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // Cleared at once, even though the dialog update runs later on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // update the dialogs on the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // or null counts as no metadata; then the dialog shows just the item title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // Example: item title Morning Show with song title Track 1 gives Morning
                        // Show, a blank line, then Track 1.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast =
                                getString(metadata.streamStatus != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }

                    // Set empty so onPrepareDialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // A new dialog starts at the top; only a restored dialog scrolls back.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Remembers a URI whose lookup found nothing so the next request for it skips
                    // the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && hasNewTrackInfo(audioItem.uri)) {
                        lastErrorHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * False for null and for the URI stored in lastErrorHtml, true for any other URI.
     */
    private boolean hasNewTrackInfo(String urlString) {
        return urlString != null && !urlString.equals(lastErrorHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Cancelling the wait dialog stops the fetch, but the dialog is removed here only when
            // a task exists.
            case DIALOG_WAIT_FOR_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Stored so onPrepareDialog can fill it and onSaveInstanceState can read its
                // scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or back clears the flag so the dialog is not
                                // restored after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Title, artist, album, year, stream info and description each follow one pattern: the
        // heading, rule line and text are shown together when the value is non-empty and hidden
        // together otherwise, so an empty value leaves no bare heading.
        if (id == DIALOG_TRACK_INFO && trackInfoShowing && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    // An empty title is shown as the track_has_no_title text.
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // restore the saved scroll position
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            return;
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // live stream: fetch the stream metadata if it's worth trying
                    if (hasNewTrackInfo(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            String filePath = audioItem.uri;
                            // Asset paths are prefixed by the playlist folder when one is set, for
                            // example folder music and uri a.mp3 give music/a.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filePath = playlist.folder + "/" + filePath;
                            }
                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // nothing to fetch, so dismiss the progress dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /*
     * Continue a pending sound request when returning from the Write
     * Settings screen with the permission granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not read; write access is checked again directly, and if granted the
        // flow continues with the storage permission step for the stored track.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                boolean sourceReady = true;
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.System.canWrite(this)) {
                        sourceReady = false;
                    }
                }
                if (sourceReady) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        requestStoragePermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * True unless the device reports that it has no phone.
     */
    private boolean isPhoneAvailable() {
        // A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE means
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Checks external storage, the playlist, the index and the track type in turn, with a toast
     * for each failure. The item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, whose result comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int index, int ringtoneType) {
        // make sure external storage is available
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Setting a ringtone is refused on a device without a phone; notification
                        // and alarm sounds are still allowed.
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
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
     * Builds title (artist, album, year) with only the known parts, appends the URI for web URLs,
     * and falls back to the URI when there is no title. Example: title Song, artist A, album B
     * gives Song (A, B). The result is always passed through listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // add the attributes that we have in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += (title + " (");
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = title;
                }

                // append the URI if it may be shown
                if (audioItem.isWebUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else {
                // no title, so use the URI
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }


    @Override
    public void onClick(View v) {
        // One listener serves every control button, dispatched by view id.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // If the service plays this list, it moves itself; otherwise only the local selection
            // moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances, or the local list advances with a
            // MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    String toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                    break;
                }

                case ONE_TRACK: {
                    String toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                    break;
                }

                case ALL_TRACKS: {
                    String toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a spinner, or defers that through progressPending until
     * onCreateOptionsMenu has found the item.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        } else {
            // the menu is not created yet; show it once it is
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a deferred spinner is dropped too.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    private void bindSeekBarAndControls() {
        // Looked up on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only when the service plays this activity's list does the seek bar reflect and
            // control it; otherwise everything is reset to the idle state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek range is the track duration in the service's units, and progress
                    // values use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was just looked up, no text is
                    // known, or the text is the no_track placeholder, so an error text set by a
                    // broadcast is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means position or duration is unknown and is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // update the seek bar once a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only user drags seek, and only while
                // this list is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean isUser) {
                        if (isUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });

                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // nothing of ours is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Whether the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True only with a bound service and a playlist whose isSamePlaylist matches the service's
        // list.
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The manager loads the JSON file if it is younger than the given age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMillisecs) {
        Intent intent = new Intent("com.selratia.assil_new.Audio542327.PlaylistManager.action.LOAD", null,
                this, Audio542327_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME",
                "Audio542327_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.assil_new.Audio542327.PlaylistManager.action.SAVE", null,
                this, Audio542327_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME",
                "Audio542327_playlist.json");
        // The playlist goes through the manager's static field, so it is set before the save
        // request starts.
        Audio542327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean isPlaying) {
        // The pause button shows only when playback is on and the service plays this list;
        // otherwise play shows.
        isPlaying = (isPlaying && isPlayingThisPlaylist());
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
     * Shuffle keeps the current drawable and takes the primary tint; sequential and any other mode
     * reset the drawable and take the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; both active modes take the primary tint, and
     * OFF takes the secondary one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; the single toast is created on first use and reused after.
     */
    private void showToast(String message) {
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
     * Runs on the seek bar's queue and posts itself every 1000 ms while the service is playing. It
     * stops once playback stops or the seek bar reference is dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // update every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Both time setters look up their view once and cache it, and do nothing when the view is
     * absent.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * statusText is updated even when the title view is missing, so the text is saved and can be
     * compared later.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops blinking and makes the time visible again; this needs currentTimeView to be looked up
     * already.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Hands the new playlist to the service, keeping the current track
     * selected when the service is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps playback position when a reloaded list replaces the service's. If the service's
        // list does not match the activity's but has the new list's identity, its current index is
        // checked against the playing item; if that index is -1 or points elsewhere, the item is
        // searched in the new list by identity, then by URI. Example: the service plays item X at
        // index 4 and the new list holds X at 6, so 6 becomes current. A service list with another
        // identity is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; serviceBound is set before the
            // controls are bound, which then see a live service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            bindSeekBarAndControls();
            // A paused service on this list starts the blinking time at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // The service's copy of the same list replaces the local one so both share a single
            // object; a service with no or an empty playlist gets this one instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy of the same list
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over a pending auto-play of track 0; both flags are
                // cleared once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons reflect the stored modes now that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio542327_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Also drops the playback callback, which belongs to the cache service.
            playbackCallback = null;
        }
    };

    /*
     * Synchronizes the cache states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read in the background; doInBackground
         * dereferences it, so it must be set before execute.
         */
        Audio542327 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only if something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Needs both a playlist and a cache service; cache cleanup and auto-download flags are
            // read once per run.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean doHousecleaning = CacheSettings.isCacheEnabled();
                boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the current item, so no
                    // row counts as current.
                    AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isItemCurrent = item.isSameItem(current);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item stays pinned only when caching is on and its file
                                // exists. A downloaded, unpinned item is pinned when both hold,
                                // otherwise reset to NONE. Either change sets changed.
                                if (cacheItem.pinned) {
                                    // unpin when cleanup is off or the file is gone
                                    if (!(doHousecleaning && hasCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (doHousecleaning && hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading; a PLAYING
                                // or STREAMING state left on a row that is not current for this
                                // list becomes STOPPED.
                                if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isItemCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // mirror the player's state on the current item
                            if (isSamePlaylist && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (doHousecleaning && hasCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (doHousecleaning && hasCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only for a non-empty name whose resolved path from the cache service exists on disk.
     */
    private static boolean hasCachedFile(Audio542327 activity, String filePath) {
        return activity.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.audioCacheService.getFilePath(filePath)).exists();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service plays another list, so the controls never
            // show a foreign track.
            String action = intent.getAction();

            // only handle broadcasts while our playlist is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action)) {
                String strValue = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(strValue);
                switch (state) {
                    // Preparing shows pause and resets the time, since a new track is loading.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets seek and time and clears the title unless it already shows
                    // no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }

                    // Playing rebinds the controls, which also restarts the one-second progress
                    // loop.
                    case Playing: {
                        bindSeekBarAndControls();
                        setPlayPauseVisibility(true);
                        stopBlink();
                        break;
                    }

                    // Paused shows play and blinks the current time.
                    case Paused: {
                        setPlayPauseVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so row state indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; with a stopped service and a real title, the title
                // is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // stopped while showing a title: clear it
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.selratia.assil_new.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and a null message leaves it.
                String strValue = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                if (strValue != null) {
                    setTitleText(strValue);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.assil_new.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /*
     * Handle broadcasts from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // sameList is worked out before the playlist field is replaced, so it compares against
            // the old list; a service without a list counts as the same.
            if ("com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio542327_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // The loaded list takes the modes stored in preferences, is reshuffled when
                    // shuffle is on, and is synced with the service before the view is refreshed.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved right away, so the list's current state is written back to the file.
                    savePlaylist();

                    // If the service is playing our playlist, update it
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindSeekBarAndControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built by expansion.
                expandPlaylist();
            } else if ("com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio542327_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the service is playing our playlist, update it
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.selratia.assil_new.Audio542327.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the spinner; save and load errors change nothing
                // here.
                String status = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
}
