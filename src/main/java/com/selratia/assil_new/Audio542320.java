/*
 * Runs the playlist screen for one audio section: it shows the tracks in a RecyclerView, drives a
 * bound AudioService with start intents, and updates its controls from local broadcasts. The
 * playlist either comes straight from resource arrays or, when Playlist.isExpandable says so, is
 * loaded, expanded and saved by the Audio542320_PlaylistManager service, which hands it back
 * through a static getter and PLAYLIST_* broadcasts. The fields playlist, audioService and
 * cacheService are shared by the UI handlers, the receivers and the service connections. onStart
 * binds the service and registers the receivers, and onStop releases both. Row context menus set
 * ringtones after a write-settings and storage permission chain, and open track-info dialogs that
 * load metadata in background tasks.
 */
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

import com.selratia.assil_new.AudioService.PlayerState;
import com.selratia.assil_new.CacheItem.CacheState;
import com.selratia.assil_new.Playlist.AdvanceReason;
import com.selratia.assil_new.Playlist.PlaylistBuilder;
import com.selratia.assil_new.Playlist.PlaylistSource;
import com.selratia.assil_new.Playlist.RepeatMode;
import com.selratia.assil_new.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playing audio items.
 */
public class Audio542320 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One helper shared by every instance; isParentReachable hands it this activity and the key
     * "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // dialog ids
    private static final int DIALOG_VIEW_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. GET_TRACK_INFO shows an indeterminate progress dialog while a
     * task loads metadata, and VIEW_TRACK_INFO then shows the result; onCreateDialog builds both
     * and onPrepareDialog fills them.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // request code used when asking for the write settings permission
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Sentinel meaning "no permission request in progress" for permissionRequestCode and
     * permissionRequestExtra; onActivityResult resumes a request only when neither field holds it.
     */
    private static final int INVALID_REQUEST_CODE = -1;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, sent as the saved playlist's maximum age by
     * onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * In each context-menu entry the group id selects the action and the item id carries the
     * playlist position, so onContextItemSelected switches on getGroupId() and passes getItemId()
     * on as the track index.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_VIEW_ITEM = 14;
    private static final int MENU_GROUP_PLAY_ITEM = 15;
    private static final int MENU_GROUP_PAUSE_ITEM = 16;
    private static final int MENU_GROUP_STOP_ITEM = 17;
    private static final int MENU_GROUP_RESET_ITEM = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates the check to the shared static helper.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio542320_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The body is empty, so the superclass version of this callback never runs for this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * -1 marks "not yet read"; onCreate fills it once from AppUtils.getAppNameId, and the share
     * handlers pass it to AppUtils.getAppName for the fallback message.
     */
    int themeColor = -1;
    /**
     * primaryColor tints the transport buttons, texts and active mode indicators, and
     * secondaryColor tints inactive shuffle and repeat indicators. applyColors recomputes both, so
     * these initial values last only until onCreate runs it.
     */
    private int primaryColor = -536870913;
    private int toolbarBackgroundColor;
    private int secondaryColor = -536870913;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor)
    {
        // A swatch of -1 means none was found, so the controls bar keeps its layout background;
        // applyColors still runs so the icons follow the action-bar colour.
        if (swatchColor != -1)
        {
            toolbarBackgroundColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                // match this to the toolbar color
                controls.setBackgroundColor(toolbarBackgroundColor);
        }
        applyColors(actionBarColor);
    }

    /**
     * Inflates the controls bar, wires the buttons, restores saved UI state and then either builds
     * the playlist at once or asks the playlist manager to load it; playback state arrives later,
     * once onStart has bound the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542320_activity_title);

        // ViewStub is going away, so don't worry about keeping references
        // to it, etc.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with whatever id its own layout gives it,
        // instead of replacing that id.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)                 // failed
                viewStub.setVisibility(View.GONE);
        }
        // The buttons are cached in fields, and updatePlayPauseButtons looks them up the same lazy
        // way, so either method may find them first.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Every control sends its clicks to onClick, which dispatches on the view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is only -1 before the first lookup, so the app-name id is read once per
        // instance.
        if (themeColor == -1)
            themeColor = AppUtils.getAppNameId(this);

        // This local copy is also set to true when a metadata load was interrupted (pendingItem
        // restored), while the field keeps only the saved flag; either one makes the playlist load
        // below pass a maximum age of 0.
        boolean showingTrackInfo = false;

        // read from the saved state
        if (savedInstanceState != null)
        {
            // read the track info playlist item
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            // pendingItem is written to the bundle only when non-null, so getParcelable returns
            // null when no load was running.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingItem != null)
                showingTrackInfo = true;

            // read the track info data
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // special title
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The last title text, such as an error message or the no-track string, is shown again
            // right away instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);

            // options menu stuff
            refreshPending = savedInstanceState.getBoolean(KEY_START_REFRESH_SPIN);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            // Restoring the pending request lets onActivityResult or onRequestPermissionsResult
            // finish a ringtone action that started before the activity was recreated.
            permissionRequestCode = savedInstanceState.getInt(KEY_PERMISSION_REQUEST_CODE, INVALID_REQUEST_CODE);
            permissionRequestExtra = savedInstanceState.getInt(KEY_PERMISSION_REQUEST_EXTRA, INVALID_REQUEST_CODE);
        }

        // get the intent extras
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not auto-play the same
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            // track to play automatically, or a negative number for none
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy, a load or expansion already in flight will deliver the
        // playlist by broadcast, so no new request is made here.
        if (!Audio542320_PlaylistManager.isBusy(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio542320_track_types, R.array.Audio542320_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes 0 as the maximum age when a track-info dialog is being restored,
                // otherwise ONE_DAY_MILLIS; the PlaylistManagerReceiver handles the broadcast that
                // answers.
                loadPlaylistAfter(this.showingTrackInfo || showingTrackInfo ? 0 : ONE_DAY_MILLIS);
            }
            else
            {
                // Build the playlist from the resource arrays.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // The path identifies this playlist; expandPlaylist sets the same path, so
                // playlists built by either route share it.
                builder.path = "Audio542320/playlist_983673_841869_542320";
                PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio542320_track_files,
                        R.array.Audio542320_track_titles,
                        R.array.Audio542320_track_descriptions,
                        R.array.Audio542320_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                // Both modes come from the saved settings, so a rebuilt playlist starts with the
                // user's last shuffle and repeat choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Display the playlist's tracks.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable check still runs so the refresh action appears;
            // after recreation the restored flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio542320_track_types, R.array.Audio542320_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation records the request in
            // refreshPending and onCreateOptionsMenu starts the spinner later.
            if (Audio542320_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The following line enables volume keys to
        // control media volume when this Activity is current.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Determine rotation
        WindowManager windMan = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windMan.getDefaultDisplay();

        // getDefaultDisplay may return null, in which case displayRotation keeps -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyColors take the toolbar theme's text colour until onToolbarSwatchReady
        // supplies an action-bar colour.
        applyColors(-1);
    }

    private void applyColors(int color)
    {
        // With -1 the colour comes from the toolbar theme's text colour; if R.attr.toolbar_theme
        // does not resolve (0), primaryColor keeps its previous value.
        if (color == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                final Context toolbarThemeRef = ThemeUtils.getThemedContext(this, toolbarTheme);
                final int primaryThemeColor = ThemeUtils.getTextColor(toolbarThemeRef);

                primaryColor = primaryThemeColor;
            }
        }
        else
        {
            primaryColor = color;
        }

        // Starts equal to primary and is replaced only when a toolbar theme exists to derive a
        // secondary text colour from primaryColor.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            final Context toolbarThemeRef = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarThemeRef, primaryColor);
        }

        final ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(primaryColor);

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);

        final ImageView prevView = (ImageView)findViewById(R.id.prev);

        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView)findViewById(R.id.next);

        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The mode indicators get the secondary colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when a mode is on.
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    private final static String KEY_EVENT = "_event";

    /**
     * Builds "audio_event" ("Audio" lower-cased plus KEY_EVENT).
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + KEY_EVENT;
    }

    /**
     * Each registration is guarded by a null check and each receiver field is cleared in onStop,
     * so repeated onStart calls never register the same receiver twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is read on each start so a preference change takes effect when the activity
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if necessary.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding blocks a second bindService before onServiceConnected sets
            // serviceBound.
            serviceBinding = true;

            Intent playIntent = new Intent("com.selratia.assil_new.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioConnection.onServiceConnected.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Create a broadcast receiver to receive
            // notifications from the audio Service.
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Create a broadcast receiver to receive
            // notifications from the SetRingtone Service.
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Create a broadcast receiver to receive
            // notifications from the PlaylistManager Service.
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects, isPlayingCurrentPlaylist is false, so this shows the
        // stopped, no-track state.
        refreshPlayerControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists go through the manager; a resource-built playlist is already
        // in memory.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            final PlaylistStatus loadStatus = Audio542320_PlaylistManager.getStatus(this);

            // EXPANDED starts a new expansion and returns, and SAVED reloads with a one-day
            // maximum age; any other status leaves the manager alone.
            if (loadStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED)
                loadPlaylistAfter(ONE_DAY_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The first fully visible row and the current track are written here so
        // refreshPlaylistView can scroll back to that row later.
        savePlaylistPosition();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it to true during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is still working, so it does not overlap a load or
        // expansion in progress.
        if (playlistExpandable && !Audio542320_PlaylistManager.isWorking(this))
            savePlaylist();

        // cancel any Cache task that might be running
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding also covers a bind still in progress, pairing every bindService in onStart or
        // playTrack with one unbindService.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes setTrackTitle and refreshPlayerControls look the
        // views up again after the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // cancel our AsyncTask here, and clear the pending item
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Bundle keys shared by onSaveInstanceState (write) and onCreate (read); renaming one side
     * alone loses that value on rotation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_REFRESH_SPIN = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_PERMISSION_REQUEST_CODE = "PermissionRequestCode";
    private static final String KEY_PERMISSION_REQUEST_EXTRA = "PermissionRequestExtra";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Saves the track-info dialog state, the refresh spinner flags and any pending permission
     * request so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Important: call the superclass so it gets the View hierarchy
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // nothing is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_REFRESH_SPIN, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt(KEY_PERMISSION_REQUEST_CODE, permissionRequestCode);
        outState.putInt(KEY_PERMISSION_REQUEST_EXTRA, permissionRequestExtra);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the View hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The new Playlist
     * has only path, source, modes and owner set, and it is handed over through the manager's
     * static setter before the start request goes out. The expanded result comes back as
     * PLAYLIST_EXPANDED (or ERROR) in PlaylistManagerReceiver, which stops the spinner started
     * here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.selratia.assil_new.Audio542320.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542320_PlaylistManager.class);
        // build a Playlist
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio542320/playlist_983673_841869_542320";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio542320_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542320_track_files);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542320_track_titles);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542320_track_descriptions);
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542320_track_types);

        // specify a playlist filename to use
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542320_playlist.json");

        // save the completed expanded playlist
        expandIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // need to start this Service to expand the playlist
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * refreshPlaylistView
     * Displays a sequence of tracks (that is, a playlist) in a RecyclerView.
     */
    private void refreshPlaylistView()
    {
        // Creates the adapter on the first call and reuses it afterwards, restores the scroll
        // position, then handles any pending auto-play once both the playlist and the service are
        // available.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, click listener and context-menu listener, so row
            // taps come back to onItemClick and onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio542320));
        }
        else                    // reuse old adapter object
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // scroll the previous saved item to the top, if it exists
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // "listIndex" is written by savePlaylistPosition; with nothing saved the list starts
            // at row 0.
            int savedItem = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedItem);
        }

        // Start playing the current playlist, if requested
        if (playlist != null && audioService != null)
        {
            // Auto-play only replaces what the service is doing when it is stopped, or paused on
            // another playlist. Example: AutoPlayTrack=3 while the service is paused on this same
            // playlist plays nothing, yet autoPlayTrack still becomes -1, so the paused track is
            // kept.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylists))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylists))
                {
                    playTrack(0);
                }
            }
            else
                // nothing was auto playing
                return;
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Start playing the requested track.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // The current index is set first, even when playback cannot start, so the adapter
        // highlights the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Without an item or a bound service nothing is sent; onServiceConnected can still start
        // playback later through autoPlayTrack.
        if (item == null || audioService == null)
            return;

        // The service receives the activity's playlist object itself, and TRACK_INDEX in the
        // intent selects the track inside it.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());

        // pass along the selected track number
        playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);

        startService(playIntent);

        // Clearing the cached title view makes the next setTrackTitle look the view up again.
        trackTitleView = null;

        // If not yet bound, bind to the service.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlayerControls();
    }

    /**
     * One preferences file, shared by name, stores REPEAT_MODE and PLAYLIST_MODE; the list
     * position goes to the activity-private getPreferences file instead.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.selratia.assil_new" +
                ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the service and the activity playlist, updates the indicator and
     * stores the enum name with a blocking commit; menu paths pass a null message, so only the
     * indicator button shows a toast.
     */
    private void setRepeatMode(RepeatMode newRepeat, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(newRepeat);

        if (playlist != null)
            playlist.repeatMode = newRepeat;

        updateRepeatIndicator(newRepeat);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeat.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffling reorders the activity playlist right away. The service's playlist gets the new
     * mode too but is shuffled only when playlist is null or hasSameOrder reports a different
     * order. Switching to SEQUENTIAL changes only the mode fields and reorders nothing here.
     */
    private void setShuffleMode(ShuffleMode newShuffle, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffle;
            if (newShuffle == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newShuffle;
            if (newShuffle == ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newShuffle);

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newShuffle.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Enum.valueOf never returns null; it throws for an unknown stored name. So repeatMode is null
     * only when getSettingsPrefs returns null, and only then does the fallback below run.
     */
    private RepeatMode getRepeatMode()
    {
        // use the saved repeat mode
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSettingsPrefs();

        if (settings != null)
        {
            repeatMode = RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // otherwise use either one
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * As in getRepeatMode, the stored name is parsed with valueOf, so the fallback chain runs only
     * when the preferences object is null.
     */
    private ShuffleMode getShuffleMode()
    {
        // use the saved shuffle mode
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSettingsPrefs();

        if (settings != null)
        {
            shuffleMode = ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // otherwise use either one, or the static default
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) for an empty list or
            // when no row is fully visible; 0 is stored in that case.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null)
                    {
                        // playerState and currentTrack are written beside the scroll index, but
                        // only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater optionsMenuInflater = getMenuInflater();
        optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // If a refresh started before the options menu was available,
        // start the animation now.
        if (needRefreshAction)
        {
            // save a reference
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and the flag true to AndromoActivity's three-argument overload.
        return super.onCreateOptionsMenu(optionsMenuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the shuffle and repeat mode items appropriately
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                // Defaults to the "off" item, so OFF and any unlisted mode check the same item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:     itemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS:    itemId = R.id.repeat_mode_all; break;
                default:            break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasHandled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This item only shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            wasHandled = true;
            break;

        case R.id.refresh:
        {
            // Force a refresh with new track info.
            savePlaylistPosition();

            // get the metadata for all the tracks
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            wasHandled = true;
            break;
        }

        case R.id.share:
        {
            String message = "";

            // Prefers what the service is playing: the now-playing text unless it is the no-track
            // string, plus the uri for web items. Otherwise it describes the activity's current
            // item. If neither produces text, the message names the app.
            if (audioService != null && audioService.hasTrack())
            {
                String streamTitle = audioService.getNowPlayingText();
                if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, streamTitle);

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isWebUrl())
                {
                    if (message.length() > 0)
                        message += " ";

                    message += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();
                message = buildNowPlayingText(audioItem);
            }

            if (message.length() == 0)
                message = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeColor));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);

            wasHandled = true;
            break;
        }

        // The shuffle cases leave wasHandled false, so the superclass also receives these items.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_all:
            // The repeat cases act only when a playlist exists; without one the item goes to the
            // superclass.
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                wasHandled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                wasHandled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                wasHandled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            wasHandled = true;
            break;
        }

        return wasHandled || super.onOptionsItemSelected(item);
    }

    // for refresher
    private MenuItem refreshItem;
    /**
     * refreshPending records a spin requested before onCreateOptionsMenu provided refreshItem; it
     * is saved in the bundle so a spin survives rotation.
     */
    private boolean refreshPending;

    // whether the options menu shows the refresh action
    private boolean needRefreshAction;
    /**
     * Set when the playlist comes from the manager rather than directly from resources; it decides
     * whether the refresh action, saving and reloading apply.
     */
    private boolean playlistExpandable;

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and holds a playlist that isSamePlaylist says is the
        // activity's. The receivers, prev/next and the seek bar all check this before acting on
        // the service.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int menuId)
    {
        // The menu id is the playlist position; invalid positions get no menu at all.
        if (playlist == null || !playlist.isValidIndex(menuId))
            return;

        AudioItem selectedItem = playlist.getItem(menuId);
        if (selectedItem != null)
        {
            contextMenu.setHeaderTitle(selectedItem.title);

            contextMenu.add(MENU_GROUP_TRACK_INFO,
                    menuId, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // isPhoneDevice counts a device as a phone unless it reports PHONE_TYPE_NONE, so devices
        // without telephony get no ringtone entry.
        if (ringtoneEnabled && isPhoneDevice())
        {
            contextMenu.add(MENU_GROUP_RINGTONE,
                    menuId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            contextMenu.add(MENU_GROUP_NOTIFICATION,
                    menuId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            contextMenu.add(MENU_GROUP_ALARM,
                    menuId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            contextMenu.add(MENU_GROUP_SHARE,
                    menuId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Only entries added by onCreateItemContextMenu carry a position; an id of -1 belongs to
        // some other menu.
        int menuId = menuItem.getItemId();
        // Items with id -1 did not come from onCreateItemContextMenu, so they go to the superclass.
        if (menuId == -1)
        {
            // Let the superclass handle this case.
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
        case MENU_GROUP_RINGTONE:
            // If system settings can already be written, the next step is the storage permission;
            // otherwise the write-settings screen comes first and onActivityResult continues into
            // requestStoragePermission, which ends in setRingtone.
            if (ringtoneEnabled && canWriteSettings())
                requestStoragePermission(MENU_GROUP_RINGTONE, menuId);
            else if (ringtoneEnabled)
                requestWriteSettingsPermission(MENU_GROUP_RINGTONE, menuId);
            break;

        case MENU_GROUP_NOTIFICATION:
            if (notificationEnabled && canWriteSettings())
                requestStoragePermission(MENU_GROUP_NOTIFICATION, menuId);
            else if (notificationEnabled)
                requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, menuId);
            break;

        case MENU_GROUP_ALARM:
            if (alarmEnabled && canWriteSettings())
                requestStoragePermission(MENU_GROUP_ALARM, menuId);
            else if (alarmEnabled)
                requestWriteSettingsPermission(MENU_GROUP_ALARM, menuId);
            break;

        case MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(menuId);
                if (selectedItem != null)
                {
                    // Load track info for the selected item
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;

        case MENU_GROUP_VIEW_ITEM:
            playTrack(menuId);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case MENU_GROUP_PLAY_ITEM:
            playTrack(menuId);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case MENU_GROUP_PAUSE_ITEM:
            // Only valid if this item is the current item.
            boolean isCurrentItem = playlist != null && isPlayingCurrentPlaylist() &&
                    playlist.isCurrentIndex(menuId);
            if (isCurrentItem)
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case MENU_GROUP_STOP_ITEM:
            // Only valid if this item is the current item.
            isCurrentItem = playlist != null && isPlayingCurrentPlaylist() &&
                playlist.isCurrentIndex(menuId);
            if (isCurrentItem)
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(
                audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case MENU_GROUP_RESET_ITEM:
            if (audioService != null && playlist != null)
            {
                boolean wasReset = false;

                isCurrentItem = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuId);
                if (isCurrentItem)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Also, seek it to the beginning
                    audioService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setProgress2(playlist.getUri(menuId), 0);

                    wasReset = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress2(playlist.getUri(menuId), 0);
                    wasReset = true;
                }

                if (wasReset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(menuId);
                // Live streams are excluded because they have no finite file to download.
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    // Each PendingIntent takes its own code from RequestCodes.next(); with flags
                    // 0, two PendingIntents whose intents differ only in extras and share a
                    // request code resolve to the same one.
                    int requestCode = RequestCodes.next();

                    Playlist playlistInfo = playlist;
                    String title = selectedItem.title;

                    // Intent that starts playback once the download has completed
                    Intent notifyIntent = new Intent("com.selratia.assil_new.audio.action.PLAY", null,
                            this, AudioService.class);
                    notifyIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", menuId);
                    notifyIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    if (playlistInfo != null)
                        notifyIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", playlistInfo.id);
                    notifyIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio542320_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        notifyIntent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio542320_PlaylistManager.createLoadIntent(this,
                            "Audio542320_playlist.json");
                    notifyIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, notifyIntent, 0);

                    if (pendingIntent != null)
                    {
                        // A bound cache service takes the request directly; otherwise
                        // AudioCacheService is started with the same uri, AUTOPLAY true and the
                        // PendingIntent as extras.
                        if (cacheService != null)
                            cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                }
            }
            break;

        case MENU_GROUP_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(menuId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    // Same routing as above, but without an autoplay intent and with AUTOPLAY
                    // false.
                    if (cacheService != null)
                        cacheService.download(selectedItem.uri);
                    else
                    {
                        Intent downloadIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        case MENU_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; without it the request is dropped.
            if (playlist != null && cacheService != null)
            {
                AudioItem selectedItem = playlist.getItem(menuId);
                if (selectedItem != null)
                    cacheService.cancelDownload(selectedItem.uri);
            }
            break;

        case MENU_GROUP_DELETE_FILE:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(menuId);
                if (selectedItem != null)
                {
                    if (cacheService != null)
                        cacheService.deleteCache(selectedItem.uri);
                    else
                    {
                        Intent deleteIntent = new Intent("com.selratia.assil_new.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        case MENU_GROUP_SHARE:
            if (shareEnabled)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null)
                    {
                        // Same text as the options-menu share for a non-playing item.
                        String message = buildNowPlayingText(audioItem);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Passed to ActivityCompat.requestPermissions, which takes an array.
     */
    private static final String[] AUDIO_WRITE_PERMISSION =
    {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // set in requestStoragePermission()
    private int permissionRequestCode = INVALID_REQUEST_CODE;
    /**
     * permissionRequestCode holds the menu group (ringtone, notification or alarm) and
     * permissionRequestExtra the playlist position; both are saved in the bundle and reset to
     * INVALID_REQUEST_CODE whenever a request ends.
     */
    private int permissionRequestExtra = INVALID_REQUEST_CODE;

    /**
     * Records the pending action, then either asks for WRITE_EXTERNAL_STORAGE or, if it is already
     * held, sets the sound at once. The menu group is the request code, so
     * onRequestPermissionsResult can tell which sound type to set. Example: choosing
     * "notification" on row 4 with the permission held calls setRingtone(4, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(final int requestCode, final int requestExtraCode)
    {
        permissionRequestCode = requestCode;
        permissionRequestExtra = requestExtraCode;

        // Runtime Permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal the explanation dialog comes first; the system request is
            // only made if the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain first, then ask asynchronously
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int clickResult)
                        {
                            switch (clickResult)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // need storage permission
                                ActivityCompat.requestPermissions(Audio542320.this,
                                        AUDIO_WRITE_PERMISSION,
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancelled - clear permissions request
                                permissionRequestCode = INVALID_REQUEST_CODE;
                                permissionRequestExtra = INVALID_REQUEST_CODE;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // cancelled - clear permissions request
                            permissionRequestCode = INVALID_REQUEST_CODE;
                            permissionRequestExtra = INVALID_REQUEST_CODE;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        AUDIO_WRITE_PERMISSION,
                        requestCode);
            }
        }
        else                        // got it
        {
            // The action runs immediately, and the pending fields are cleared because no result
            // callback will come.
            switch (requestCode)
            {
            case MENU_GROUP_RINGTONE:
                setRingtone(requestExtraCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case MENU_GROUP_NOTIFICATION:
                setRingtone(requestExtraCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MENU_GROUP_ALARM:
                setRingtone(requestExtraCode, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // clear permissions request
            permissionRequestCode = INVALID_REQUEST_CODE;
            permissionRequestExtra = INVALID_REQUEST_CODE;
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the button constant;
        // dismissing with back or outside taps goes to cancelListener.
        new AlertDialog.Builder(Audio542320.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * @param requestCode The request code for onRequestPermissionsResult.
     * @param permissions The String[] of permissions for onRequestPermissionsResult.
     * @param grantResults The int[] of permissions for onRequestPermissionsResult.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults)
    {
        // Each branch requires the first grant result to be PERMISSION_GRANTED. An empty array, as
        // for an interrupted request, counts as a refusal. The position comes from
        // permissionRequestExtra, set before the request was made.
        switch (requestCode)
        {
        case MENU_GROUP_RINGTONE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case MENU_GROUP_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // clear permissions request
        permissionRequestCode = INVALID_REQUEST_CODE;
        permissionRequestExtra = INVALID_REQUEST_CODE;
    }

    /**
     * Explains why, then opens the system screen for this package's write-settings access. The
     * answer comes back to onActivityResult under WRITE_SETTINGS_REQUEST_CODE. canWriteSettings is
     * true below API 23, so this path only runs where ACTION_MANAGE_WRITE_SETTINGS exists.
     */
    private void requestWriteSettingsPermission(int reasonCode, int extraCode)
    {
        // Asynchronous call
        permissionRequestCode = reasonCode;
        permissionRequestExtra = extraCode;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int clickResult)
                {
                    switch (clickResult)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selratia.assil_new"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // failed - clear permissions request
                        permissionRequestCode = INVALID_REQUEST_CODE;
                        permissionRequestExtra = INVALID_REQUEST_CODE;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // failed - clear permissions request
                    permissionRequestCode = INVALID_REQUEST_CODE;
                    permissionRequestExtra = INVALID_REQUEST_CODE;
                }
            }
        );
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the right was granted at install time, so this always returns true there.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (Settings.System.canWrite(this))
                return true;
        }
        else
            return true;

        return false;
    }

    /**
     * Called by the task callbacks and by TrackInfoFailure. The pending fields are cleared at
     * once, while the dialog work is posted to handler, which was created with the activity and so
     * runs on the main thread. A missing handler drops the result.
     */
    void loadTrackInfo(final AudioItem item, final TrackMetadata mediaResult)
    {
        // Called when the track info has been loaded; the dialogs are
        // updated on the UI thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // The comparison is by reference against the instance TrackMetadata.empty()
                    // returns, so only that exact object counts as empty.
                    if (mediaResult != null && mediaResult != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        // Example: title "Morning Show" with stream song "Song A" becomes "Morning
                        // Show", a blank line, then "Song A".
                        if (mediaResult.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + mediaResult.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        trackInfoShoutcast =
                                getString((mediaResult.streamStatus == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                                getString(R.string.metadata_current_listeners, mediaResult.currentListeners, mediaResult.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, mediaResult.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, mediaResult.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, mediaResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so those sections of the dialog
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_VIEW_TRACK_INFO);

                    // Remembering a stream that returned nothing lets onPrepareDialog skip its
                    // network fetch next time and show an empty result at once.
                    if ((mediaResult == null || mediaResult == TrackMetadata.empty()) && isNewTrackInfo(item.uri))
                        lastBadHtml = item.uri;
                }
            });
    }

    /**
     * State of the track-info flow. pendingItem is the item being loaded, showingTrackInfo marks
     * the result dialog as open, and the trackInfo* strings are what onPrepareDialog shows.
     * lastBadHtml is the uri of the last stream without metadata; it is volatile because it is
     * compared from callbacks.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

    private boolean isNewTrackInfo(String theUrl)
    {
        // check to see if there is any data to display
        boolean unseenTrackInfo = (theUrl != null && !theUrl.equals(lastBadHtml));

        return unseenTrackInfo;
    }

    // Receives the track info read from a file or an asset.
    public class TrackInfoCallback implements TrackInfoTask.Listener
    {
        /**
         * Listener for asset and file metadata tasks; it forwards the result with the item it was
         * built for, then drops its item reference.
         */
        Audio542320 audioActivity;
        AudioItem audioItem;

        public TrackInfoCallback(Audio542320 activity, AudioItem theAudioItem)
        {
            audioActivity = activity;
            audioItem = theAudioItem;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata result)
        {
            audioActivity.loadTrackInfo(audioItem, result);
            audioItem = null;
        }
    }

    // Receives the metadata read from a live stream.
    public class MetadataCallback implements TrackInfoTask.Listener
    {
        /**
         * Listener for live-stream metadata; the body matches TrackInfoCallback, and it is passed
         * only to MetadataLoadTask.
         */
        Audio542320 audioActivity;
        AudioItem audioItem;

        public MetadataCallback(Audio542320 activity, AudioItem theAudioItem)
        {
            audioActivity = activity;
            audioItem = theAudioItem;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata result)
        {
            audioActivity.loadTrackInfo(audioItem, result);
            audioItem = null;
        }
    }

    /**
     * Posted when an asset cannot be opened; a null result makes loadTrackInfo show only the title
     * and description.
     */
    public static class TrackInfoFailure implements Runnable
    {
        Audio542320 audioActivity;
        AudioItem audioItem;

        public TrackInfoFailure(Audio542320 activity, AudioItem theAudioItem)
        {
            audioActivity = activity;
            audioItem = theAudioItem;
        }

        @Override
        public void run()
        {
            audioActivity.loadTrackInfo(audioItem, null);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item, as after recreation lost
     * it. It cancels any task without interrupting it and removes the progress dialog so it does
     * not stay open.
     */
    public static class ClearPendingRunnable implements Runnable
    {
        Audio542320 audioActivity;

        public ClearPendingRunnable(Audio542320 activity)
        {
            audioActivity = activity;
        }

        @Override
        public void run()
        {
            if (audioActivity.pendingTask != null)
            {
                audioActivity.pendingTask.cancel(false);
                audioActivity.pendingTask = null;
                audioActivity.pendingItem = null;
            }
            audioActivity.removeDialog(DIALOG_GET_TRACK_INFO);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id; onPrepareDialog updates them on every show.
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Backing out of the progress dialog cancels the load with interruption. When no task
            // is pending, this listener removes nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            break;

        case DIALOG_VIEW_TRACK_INFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Both ways of closing clear the flag, so a later rotation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every show, including when the system restores managed dialogs, so a load is
        // restarted after recreation.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_GET_TRACK_INFO:
            // Start a task that reads the track info for the pending item.
            if (pendingItem != null)
            {
                // Streams fetch metadata over the network unless the uri is the remembered empty
                // one; then an empty result is shown at once without a task.
                if (pendingItem.type.isLiveStream())
                {
                    if (isNewTrackInfo(pendingItem.uri))
                    {
                        final AudioItem audioItem = pendingItem;
                        pendingItem = audioItem;

                        MetadataCallback callback =
                            new MetadataCallback(this, audioItem);

                        MetadataLoadTask loadTask =
                            new MetadataLoadTask(callback);

                        pendingTask = loadTask;
                        loadTask.execute(new String[] { audioItem.uri });

                    }
                    else
                    {
                        loadTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    final AudioItem audioItem = pendingItem;
                    pendingItem = audioItem;

                    TrackInfoCallback callback =
                        new TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask loadTask =
                            new AssetMetadataTask(callback);

                        pendingTask = loadTask;

                        try
                        {
                            String audioFile = audioItem.uri;
                            // Assets are opened relative to the playlist folder when it is set.
                            // Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                audioFile = playlist.folder + '/' + audioFile;
                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            loadTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets a result dialog, through
                            // the posted TrackInfoFailure.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new TrackInfoFailure(this, audioItem));
                        }
                    }
                    else
                    {
                        // Other items are read from their uri string by FileMetadataTask.
                        FileMetadataTask loadTask =
                            new FileMetadataTask(callback);

                        pendingTask = loadTask;
                        loadTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            if (handler != null)
            {
                handler.post(new ClearPendingRunnable(this));
            }
            break;

        case DIALOG_VIEW_TRACK_INFO:
        {
            // Each section is a heading, line and text triple that is shown only when its value is
            // non-empty; the title alone falls back to a fixed string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the text has a
                            // height. It is restored only when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        break;

        default:
            break;
        }
    }

    /**
     * Auto-play of track 0 requested; refreshPlaylistView and onServiceConnected act on it and
     * clear it.
     */
    private boolean autoPlayPending;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case WRITE_SETTINGS_REQUEST_CODE:
            // Continues the ringtone flow only when the setting was granted and a full request is
            // still pending. Otherwise the request is dropped, and the superclass is called either
            // way.
            if (canWriteSettings())
            {
                if (permissionRequestCode != INVALID_REQUEST_CODE &&
                        permissionRequestExtra != INVALID_REQUEST_CODE)
                    requestStoragePermission(permissionRequestCode, permissionRequestExtra);
            }
            else
            {
                // Failed - clear permissions request
                permissionRequestCode = INVALID_REQUEST_CODE;
                permissionRequestExtra = INVALID_REQUEST_CODE;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager also counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is treated as non-phone.
        boolean isPhone = (telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhone;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-stream item
     * and phone hardware for the ringtone type, showing a toast at the first failure. Otherwise it
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneTypeFlag)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneTypeFlag)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds can
                    // still be set on other devices.
                    if (!isPhoneDevice() && ringtoneTypeFlag == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeFlag);
                    startService(setRingtoneIntent);
                }
                else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneTypeFlag)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Callers pass only the three RingtoneManager types, so the exception marks a caller passing
     * any other value.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String typeLabel;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    // Builds the "listening to" text for an item: title (artist, album, year) and,
    // where the item allows it, its url.
    private String buildNowPlayingText(AudioItem item)
    {
        // Returns the listening_to string formatted with the text built here. Example: title
        // "Song", artist "Band", album "Live" gives "Song (Band, Live)"; web items then get a
        // space and their uri. Without a title the uri alone is used, and a null item gives an
        // empty argument.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;

                    title = details + ")";
                }

                // Here title is never empty, so web items always get a space before the uri.
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Looked up lazily and cached; only one of the two is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the activity playlist to the service and starts at the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // pass along the selected track number
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, it moves the track. Otherwise only the
            // activity's current index moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent prevIntent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(
                audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The indicator toggles between the two shuffle modes, with a toast for each.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // The Activity's BroadcastReceiver for the AudioService broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every AudioService broadcast is ignored unless the service holds this activity's
         * playlist, so another screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(broadcastAction))
            {
                String playerStateStr = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlayerState names.
                PlayerState playerState = PlayerState.valueOf(playerStateStr);
                switch (playerState)
                {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Show the pause button and start the text blinker.
                    updatePlayPauseButtons(true);
                    // startTitleBlink stops the blinker and shows the time, so these states show a
                    // steady time; only Paused starts it blinking.
                    startTitleBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlayerControls();

                    // Show the pause button and start the text blinker.
                    updatePlayPauseButtons(true);
                    startTitleBlink();

                    break;

                case Paused:
                    // Show the play button and start the text blinking.
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                        titleBlinker.start();
                    break;

                case Stopped:
                    // After onStop cleared it, the seek bar is looked up again so it can be reset.
                    if (seekBar == null)                // retry to set the widget
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    // A title is cleared when playback stops, but the no-track text is kept.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                default:
                    break;
                }

                // Redraws every row so the playing-row marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(broadcastAction))
            {
                // Update the seekbar.
                if (seekBar != null)
                {
                    // The position is in the same units as the duration set as the seek bar's
                    // maximum.
                    int position = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
            {
                // Set the track title from the now-playing text. Without text, show the
                // no-track string; while stopped with a title shown, clear it.
                String nowPlayingText = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null &&
                            audioService.getState() == PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if ("com.selratia.assil_new.broadcast.TRACK_CHANGED".equals(broadcastAction))
            {
            }
            else if ("com.selratia.assil_new.broadcast.ERROR".equals(broadcastAction))
            {
                // Show the error message in place of the track title.
                String errorMessage = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // The Activity's BroadcastReceiver for the AudioCacheService broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // The Activity's BroadcastReceiver for the SetRingtoneService broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
            {
            }
            else if ("com.selratia.assil_new.SetRingtoneService.ERROR".equals(broadcastAction))
            {
            }
        }
    }

    // The Activity's BroadcastReceiver for the PlaylistManager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED install the manager's playlist; NOT_LOADED starts an expansion;
         * ERROR stops the spinner when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if ("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
            {
                // Computed before playlist is replaced, so it compares against the playlist that
                // was on screen; a service holding no playlist counts as current.
                boolean serviceIsCurrent = audioService != null && (
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the Activity's shuffle and repeat modes, which may not match
                // the values in the just-loaded Playlist object.
                RepeatMode activityRepeatMode = getRepeatMode();
                ShuffleMode activityShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio542320_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The saved modes are applied to the new object, and shuffling happens again
                    // when SHUFFLE is on.
                    playlist = newPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;
                    if (activityShuffleMode == ShuffleMode.SHUFFLE)
                    {
                        playlist.shuffle();
                    }

                    establishAudioSource(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved right after loading, through the manager and the same file.
                    savePlaylist();

                    // Make this the current playlist for the service
                    if (serviceIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == PlayerState.Paused)
                        if (titleBlinker != null)
                            titleBlinker.start();
                }
            }
            else if ("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
                expandPlaylist();
            else if ("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
            {
                // Same steps as PLAYLIST_LOADED without the save, since the expand request already
                // asked the manager to save its result.
                boolean serviceIsCurrent = audioService != null && (
                    audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the Activity's shuffle and repeat modes, which may not match
                // the values in the just-expanded Playlist object.
                RepeatMode activityRepeatMode = getRepeatMode();
                ShuffleMode activityShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio542320_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;
                    if (activityShuffleMode == ShuffleMode.SHUFFLE)
                    {
                        playlist.shuffle();
                    }

                    establishAudioSource(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Make this the current playlist for the service
                    if (serviceIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops even when no playlist came back, so the spinner never keeps running.
                stopRefreshAnimation();
            }
            else if ("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
            {
            }
            else if ("com.selratia.assil_new.Audio542320.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
            {
                String status = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // PlaylistStatus.valueOf throws for a status name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);

                    switch (loadStatus)
                    {
                    case ERROR_LOADING:
                        // a playlist was saved but it could not be retrieved
                        break;

                    case ERROR_EXPANDING:
                        // a playlist was loaded but it could not be expanded
                        stopRefreshAnimation();
                        break;

                    case ERROR_SAVING:
                        // the save operation failed
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Class PlaylistCacheTask
     *
     * Checks and fixes cache settings for the currently displayed activity
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Reconciles cache entries with the files on disk and with the player, then returns
         * whether anything changed. The loops check isCancelled on every track, so the cancel in
         * onStop ends them early.
         */
        Audio542320 audioActivity;

        @Override
        protected final Object doInBackground(Object[] voids2)
        {
            boolean updated = false;

            if (audioActivity.playlist != null && audioActivity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioActivity.audioService != null)
                {
                    boolean currentMatches = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // When the service plays another playlist, currentMatches is false, and both
                    // later uses of isActiveTrack also test currentMatches, so no track counts as
                    // active.
                    AudioItem serviceItem = currentMatches ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalTracks = audioActivity.playlist.size();
                    for (int j = 0; j < totalTracks && !isCancelled(); j++)
                    {
                        AudioItem item = audioActivity.playlist.getItem(j);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isActiveTrack = item.isSameItem(serviceItem);

                            if (audioActivity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioActivity.cacheService.getCacheItem(uri);

                                // check for a pinned state
                                if (cacheItem.pinned)
                                {
                                    // fileExists is false whenever caching is disabled, even if
                                    // the file is present, so disabling the cache unpins every
                                    // entry.
                                    boolean fileExists = (cacheEnabled && audioActivity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(audioActivity.cacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (!fileExists)                        // it is unpinned
                                    {
                                        audioActivity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded entry that is not pinned becomes pinned when
                                    // its file exists; otherwise it is reset to NONE.
                                    if (cacheItem.state == CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = (cacheEnabled && audioActivity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(audioActivity.cacheService.getFilePath(cacheItem.fileName))).exists());

                                        if (fileExists)                     // it is pinned
                                            audioActivity.cacheService.setPinned(uri, true);
                                        else
                                            audioActivity.cacheService.setItemState(uri, CacheState.NONE);
                                        updated = true;
                                    }
                                }

                                CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items
                                // start downloading; a PLAYING or STREAMING mark on a track that
                                // is not active becomes STOPPED.
                                if (autoDownload && state == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioActivity.cacheService.download(item.uri);
                                }
                                else if ((state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) &&
                                        (!currentMatches || !isActiveTrack))
                                {
                                    // the track is no longer the one being played
                                    audioActivity.cacheService.setItemState(uri, CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // mirror the player's state on the active track
                            if (currentMatches && isActiveTrack)
                            {
                                if (audioActivity.audioService.isPlaying())
                                {
                                    if (audioActivity.audioService.isStreaming())
                                        audioActivity.cacheService.setItemState(uri, CacheState.STREAMING);
                                    else
                                        audioActivity.cacheService.setItemState(uri, CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (audioActivity.audioService.isPaused())
                                {
                                    audioActivity.cacheService.setItemState(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else                    // no service yet
                {
                    // Without a service only the pin and file checks run; playback states are not
                    // touched.
                    int totalTracks = audioActivity.playlist.size();
                    for (int j = 0; j < totalTracks && !isCancelled(); j++)
                    {
                        AudioItem item = audioActivity.playlist.getItem(j);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (audioActivity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audioActivity.cacheService.getCacheItem(uri);

                                // check for a pinned state
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = (cacheEnabled && audioActivity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(audioActivity.cacheService.getFilePath(cacheItem.fileName))).exists());

                                    if (!fileExists)                        // it is unpinned
                                    {
                                        audioActivity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = (cacheEnabled && audioActivity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(audioActivity.cacheService.getFilePath(cacheItem.fileName))).exists());

                                        if (fileExists)
                                            audioActivity.cacheService.setPinned(uri, true);
                                        else
                                            audioActivity.cacheService.setItemState(uri, CacheState.NONE);

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (audioActivity.playlist != null)
            {
                AudioCacheService audioCacheService = audioActivity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateNeeded = (Boolean)result;

            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && updateNeeded && audioActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private PlaylistCacheTask playlistCacheTask;

    /**
     * Puts a ProgressBar in place of the refresh icon when the menu item exists; otherwise
     * refreshPending holds the request for onCreateOptionsMenu.
     */
    final private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    final private void stopRefreshAnimation()
    {
        // Clearing the action view brings the item's icon back; refreshPending is cleared either
        // way.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        refreshPending = false;
    }

    /**
     * The seek bar is looked up again on every call, since onStop clears it. Without this playlist
     * in the service, controls are disabled and zeroed under the no-track title. Otherwise they
     * are filled from the service.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        boolean foundPlaylist = (audioService != null) && isPlayingCurrentPlaylist();
        if (!foundPlaylist)
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when there is no cached view, no status text, or the
                // status is no-track, so an error message or stream title stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // -1 means the service has no position or duration yet; the seek bar shows 0 and
                // the time 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                // Starts the 1000 ms progress loop; progressUpdater reposts itself only while the
                // service is playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Drags move playback only when the service plays this playlist; the time text
                    // follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Despite the parameter name, nothing is delayed: the value travels only as the
     * MAX_AGE_MILLISECS extra and the start request is sent at once. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistAfter(long afterDelayMs)
    {
        Intent loadIntent = new Intent("com.selratia.assil_new.Audio542320.PlaylistManager.action.LOAD", null,
                this, Audio542320_PlaylistManager.class);

        loadIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542320_playlist.json");

        // maximum age of the saved playlist
        loadIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", afterDelayMs);

        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.selratia.assil_new.Audio542320.PlaylistManager.action.SAVE", null,
                this, Audio542320_PlaylistManager.class);

        saveIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542320_playlist.json");

        // The playlist goes to the manager through its static setter before the SAVE request is
        // sent.
        Audio542320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean useServiceState)
    {
        // Show the pause button while playing, otherwise the play button.
        boolean showPause = useServiceState && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(ShuffleMode newShuffle)
    {
        // An active mode uses primaryColor and an inactive one secondaryColor. SHUFFLE keeps the
        // current drawable and changes only the tint.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        switch (newShuffle)
        {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            shuffleIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode newRepeat)
    {
        // Only ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain
        // repeat icon and differ only in colour.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        switch (newRepeat)
        {
        case OFF:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            repeatIndicator.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message)
    {
        // One Toast object is reused, so quick taps on the mode buttons replace the text instead
        // of queuing several toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * setTotalTimeText
     *
     * Displays the total duration for the current track.
     *
     * @param totalTime The total duration in string form, e.g. "3:08".
     */
    private void setTotalTimeText(String totalTime)
    {
        // Looked up lazily; onStop keeps this reference, unlike trackTitleView and seekBar.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * setCurrentTimeText
     *
     * Displays the current point (i.e. the seek position) of the current track.
     *
     * @param currentTime The current time, like the total time, as a string like "3:08".
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String streamTitle)
    {
        // statusText is set even if the view is missing, since it is saved in the bundle and
        // compared against the no-track string elsewhere.
        statusText = streamTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(streamTitle);
    }

    private void startTitleBlink()
    {
        // Blinking stops once the time view has been found, and the view is made visible.
        if (titleBlinker != null)
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * All context-menu actions start enabled; each flag decides whether onCreateItemContextMenu
     * adds its entry and whether onContextItemSelected acts on it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Variables for managing the state of the activity.
    private boolean titleBlinkOn = false;
    /**
     * titleBlinkOn is flipped on every blinker tick; toast is created on first use by showToast.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    // References to views that we need to update programmatically.
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * serviceBound is set in onServiceConnected and cleared in onServiceDisconnected or onStop;
     * serviceBinding marks a bind request made but not yet released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service object is taken from the binder's serviceRef.
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Call this to update the UI.
            refreshPlayerControls();

            // A paused player on this playlist makes the time blink, as the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == PlayerState.Paused)
                if (titleBlinker != null)
                    titleBlinker.start();

            // Keep the playlists of the activity and the service in step.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the activity's playlist. A service already holding the
                // same playlist lends its object, so both sides share one current index and state.
                // A different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // use the service's copy of the playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play requests from onCreate are carried out here when the service connects
                // after refreshPlaylistView already ran.
                if (autoPlayTrack >= 0)
                {
                    // set by onCreate()
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * -1 means no track to auto-play.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private boolean cacheBound;

    // Hands the given playlist to the service, carrying over the service's
    // current track and player state.
    private void establishAudioSource(Playlist audioPlaylist)
    {
        // The service's playlist is replaced only when it is missing or is the same playlist by
        // isSamePlaylist; a different playlist makes this return without changes.
        if (audioService != null && audioPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the objects do not match, the service's current track is located in the new
                // list. The service playlist's current index is used if its item is the service's
                // current item; otherwise the new list is searched by item, then by uri. Example:
                // the service is on uri X at index 2 of the old list and X sits at 5 in the new
                // one, so index 5 is set.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(audioPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = audioPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = audioPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (audioPlaylist.isValidIndex(index))
                        audioPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's player state, so the list shows the right
                // play or pause marker.
                audioPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(audioPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService =
                    (AudioCacheService)((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The shared cache file is selected first, then this section's own file is merged into
            // it.
            cacheService.selectCacheFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio542320_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Also drops the playlistLoader callbacks; cacheService keeps its last reference.
            playlistLoader = null;
        }
    };

    private AudioCacheCallbacks playlistLoader;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each tick flips the time view between visible and invisible, and does nothing until the view
     * has been looked up. startTitleBlink stops it and leaves the view visible.
     */
    private BlinkController titleBlinker = new BlinkController(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Make the current time view blink on/off.
                    if (currentTimeView != null)
                    {
                        if (titleBlinkOn)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);

                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    // Runnable Task for updating the UI seekbar and current time.
    private Runnable progressUpdater = new Runnable()
    {
        // Refreshes the seek bar and time, then reposts itself after 1000 ms while the service is
        // playing; once playback stops, the loop ends.
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            // Update the seekbar and current time text.
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Request to run this again in 1 second if playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no-track
     * string to decide when a title may be replaced.
     */
    private String statusText;
}
