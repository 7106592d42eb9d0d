/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls that drive a bound AudioService through intents and follow it through local
 * broadcasts. The playlist is either built at once from resource arrays or requested from
 * Audio542319_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts swap in a new
 * Playlist and point the service at it. onStart binds the service and registers three receivers;
 * onStop may first ask the manager to save the list, then unbinds and unregisters. Row context
 * menus start ringtone, sharing, caching and track-info actions, the ringtone ones behind a
 * write-settings then storage permission chain.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with list positions.
 */
public class Audio542319 extends AndromoActivity
                      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean featureEnabled = true;
    /**
     * One helper shared by every instance; in this class it only answers isParentReachable, with
     * the "material" style name.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title should be fetched from the service again or
     * blanked.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * List shown in the RecyclerView. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded list, and swapped for the service's own instance in onServiceConnected
     * when both describe the same playlist, so index changes made by either side are then seen by
     * both.
     */
    private Playlist playlist;
    /**
     * Set and cleared by cacheServiceConnection. While audioCacheService is null, most cache
     * context actions fall back to sending intents to AudioCacheService instead of calling it
     * directly; cancelling a download needs the bound service.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled on every row, so the cancel
     * ends the pass early.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isParentReachable()
    {
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.selratia.assil_new.R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.selratia.assil_new.R.string.Audio542319_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.selratia.assil_new.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart, which always follows onCreate, registers its three
        // receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.selratia.assil_new.R.string.Audio542319_activity_title);
        ViewStub viewStub;

        // The control bar is held in a ViewStub. setInflatedId(-1), which is View.NO_ID, leaves
        // the inflated layout's own id in place, and the stub is hidden with 8 (View.GONE) if
        // inflation yields nothing.
        viewStub = (ViewStub)findViewById(com.selratia.assil_new.R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(com.selratia.assil_new.R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) viewStub.setVisibility(8);
        }
        // playButton and pauseButton are cached in fields so updatePlayPauseButtons can swap them
        // without another lookup; the other buttons only need their listener, which routes every
        // tap to onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(com.selratia.assil_new.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(com.selratia.assil_new.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(com.selratia.assil_new.R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(com.selratia.assil_new.R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(com.selratia.assil_new.R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(com.selratia.assil_new.R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(com.selratia.assil_new.R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes don't alter the view's own size,
        // so data updates don't force the whole view to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);     // LinearLayoutManager.VERTICAL
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) accentColor = AppUtils.getAppNameId(this);
        boolean gettingTrackInfo = false;
        // Restores everything onSaveInstanceState wrote, so a rotation while the info dialog is
        // open, or while its metadata is still loading, comes back in the same state. A restored
        // pendingTrackItem marks an info request that was still running.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved title also caches trackTitleText, which makes refreshPlaybackUi
            // keep this text instead of asking the service again, unless it is the no_track
            // placeholder.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 in either pending-action field means no ringtone-type action is waiting for a
            // permission answer.
            pendingActionType = savedInstanceState.getInt("PendingActionType", -1);
            pendingActionIndex = savedInstanceState.getInt("PendingActionIndex", -1);
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity after
        // a rotation doesn't replay the requested track; -1 means no track was asked for.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle the activity decides here between an expandable playlist and a
        // fixed one. When the manager is already loading or expanding, only the refresh state is
        // restored, and the PlaylistManagerReceiver registered in onStart handles whatever the
        // manager broadcasts.
        if (!Audio542319_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.selratia.assil_new.R.array.Audio542319_track_types, com.selratia.assil_new.R.array.Audio542319_track_files);
            if (playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu;
                // onCreateOptionsMenu removes it otherwise.
                needRefreshAction = true;
                long maxAge;
                // An info dialog that was open or still loading sends a maximum age of 0 to
                // loadPlaylistIfStale; otherwise one day is sent, 24 * 60 * 60 * 1000 = 86,400,000
                // ms.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0L;
                }
                else
                {
                    maxAge = 24L * 60L * 60L * 1000L;
                }
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // A fixed playlist is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types), with the shuffle and repeat modes read
                // from preferences, and shown at once. The path and owner class name match the
                // values expandPlaylist gives the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio542319/playlist_983673_841869_542319";
                // addTracks returns the builder, which is reassigned so the following field
                // settings apply to the builder that build() uses.
                builder = builder.addTracks(this, com.selratia.assil_new.R.array.Audio542319_track_files, com.selratia.assil_new.R.array.Audio542319_track_titles, com.selratia.assil_new.R.array.Audio542319_track_descriptions, com.selratia.assil_new.R.array.Audio542319_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start during a manager operation there is no saved expandable flag,
                // so it is recomputed here and also decides whether the refresh action appears.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.selratia.assil_new.R.array.Audio542319_track_types, com.selratia.assil_new.R.array.Audio542319_track_files);
            }
            if (Audio542319_PlaylistManager.isExpanding(this))
            {
                // If the options menu doesn't exist yet, showRefreshItem only records
                // startProgressWhenReady, and onCreateOptionsMenu shows the spinner once the menu
                // is built.
                showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);
        LinearLayout adContainer = (LinearLayout)findViewById(com.selratia.assil_new.R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to take its colours from the toolbar theme; onToolbarSwatchReady
        // reapplies them later with the swatch title colour.
        applyColorTheme(-1);
    }

    /**
     * Tints the control bar: themeColor goes to the play, pause, previous and next icons and the
     * three text labels, and inactiveTint, a secondary colour derived from it, goes to the shuffle
     * and repeat indicators. A swatchColor of -1 means derive themeColor from the toolbar theme's
     * text colour; if that attribute resolves to 0 the previous themeColor stays.
     * updateShuffleIndicator and updateRepeatIndicator later switch an indicator to themeColor
     * when its mode is active.
     */
    private void applyColorTheme(int swatchColor)
    {
        int toolbarThemeId;
        if (swatchColor == -1)
        {
            toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, com.selratia.assil_new.R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            themeColor = swatchColor;
        }
        inactiveTint = themeColor;
        // When no toolbar theme resolves, inactiveTint stays equal to themeColor, so active and
        // inactive indicators then look the same.
        toolbarThemeId = ThemeUtils.resolveAttributeResourceId(this, com.selratia.assil_new.R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        ImageView imageView = (ImageView)findViewById(com.selratia.assil_new.R.id.play);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.selratia.assil_new.R.id.pause);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(com.selratia.assil_new.R.id.track_title);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView)findViewById(com.selratia.assil_new.R.id.time_current);
        if (textView != null) textView.setTextColor(themeColor);
        imageView = (ImageView)findViewById(com.selratia.assil_new.R.id.prev);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.selratia.assil_new.R.id.next);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.selratia.assil_new.R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.selratia.assil_new.R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(com.selratia.assil_new.R.id.time_total);
        if (textView != null) textView.setTextColor(themeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchActionBarColor, int currentTitleColor)
    {
        // -1 means no swatch colour was found: the bar background is left alone, but the title
        // colour is still applied below.
        if (swatchActionBarColor != -1)
        {
            toolbarSwatchColor = swatchActionBarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(com.selratia.assil_new.R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarSwatchColor);
        }
        applyColorTheme(currentTitleColor);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        // The two flags stop a second bindService while one binding exists or is pending;
        // onServiceConnected sets serviceBound and onStop clears both after unbinding. Flag 1 is
        // Context.BIND_AUTO_CREATE, which creates the service if it isn't running.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            serviceIntent = new Intent("com.selratia.assil_new.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, 1);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls all three, so registrations stay paired with unregistrations
        // across repeated start and stop cycles.
        if (audioServiceReceiver == null)
        {
            // Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter broadcastFilter = new IntentFilter("com.selratia.assil_new.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.selratia.assil_new.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                IntentFilter filter = broadcastFilter;
                BroadcastReceiver receiver = audioServiceReceiver;
                LocalBroadcastManager lbm = localBroadcastManager;
                lbm.registerReceiver(receiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                IntentFilter filter = serviceFilter;
                BroadcastReceiver receiver = setRingtoneReceiver;
                LocalBroadcastManager lbm = localBroadcastManager;
                lbm.registerReceiver(receiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Manager results handled by PlaylistManagerReceiver. The action names carry this
            // screen's class prefix, so this filter matches only broadcasts whose action carries
            // that prefix.
            IntentFilter managerFilter = new IntentFilter("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                IntentFilter filter = managerFilter;
                BroadcastReceiver receiver = playlistManagerReceiver;
                LocalBroadcastManager lbm = localBroadcastManager;
                lbm.registerReceiver(receiver, filter);
            }
        }
        // Draws the controls from the service if it is already known, or the empty state while the
        // binding is pending; onServiceConnected draws them again once the service arrives.
        refreshPlaybackUi();
        return;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist has a manager-held copy to re-check. An EXPANDED status
        // starts a new expansion, while SAVED passes the one-day maximum age (86,400,000 ms) to
        // loadPlaylistIfStale.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio542319_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylistIfStale(24L * 60L * 60L * 1000L);
                }
            }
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
        // The first fully visible row is stored so refreshList can scroll back to it when the
        // activity returns.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(com.selratia.assil_new.R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The current list goes to the manager for saving unless the manager is already saving or
        // expanding, in which case no second request is sent.
        if (playlistExpandable && !Audio542319_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToService();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a binding that was requested but hasn't connected yet, which is
        // why bindingInProgress is checked as well.
        if (serviceBound || bindingInProgress)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar ends the progressRunnable loop, which reposts itself only while seekBar
        // is non-null, and clearing trackTitleText makes the next refreshPlaybackUi fetch the
        // title from the service; onStart looks both views up again.
        trackTitleText = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        // Any metadata fetch still running is cancelled and its references dropped before the
        // activity is destroyed.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the key isn't written and onCreate restores its default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.selratia.assil_new.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putInt("PendingActionType", pendingActionType);
        outState.putInt("PendingActionIndex", pendingActionIndex);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio542319_PlaylistManager to rebuild the list from the four resource arrays. The
     * manager's current playlist is first set to an empty shell carrying the path, modes and owner
     * class; the array ids, the JSON file name and SAVE_AFTER_EXPANDING travel as extras. The
     * refresh spinner then runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selratia.assil_new.Audio542319.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542319_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio542319/playlist_983673_841869_542319";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio542319_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", com.selratia.assil_new.R.array.Audio542319_track_files);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", com.selratia.assil_new.R.array.Audio542319_track_titles);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selratia.assil_new.R.array.Audio542319_track_descriptions);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selratia.assil_new.R.array.Audio542319_track_types);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542319_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call and swapping its
     * data afterwards, then scrolls to the row stored under listIndex by saveListPosition, 0 if
     * none. When both a playlist and the service exist it also carries out a pending autoplay
     * request.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.selratia.assil_new.R.layout.audio_list_row_audio542319));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int scrollPos = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
        if (playlist != null && audioService != null)
        {
            // Autoplay starts only if the service is stopped, or paused on a different playlist,
            // so a paused session of this same list isn't restarted. For example AutoPlayTrack 2
            // with the service stopped plays row 2; either way the request is reset to -1 so it is
            // tried at most once.
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed,
        // are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then, if the adapter has an item at that position and the
     * service exists, hands the service this playlist and sends its play action with TRACK_INDEX.
     * A tap before onServiceConnected has set audioService therefore only moves the local index.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling trackTitleText makes the following refreshPlaybackUi read the new title from
            // the service instead of keeping the old one.
            trackTitleText = null;
            // If the binding was lost, binding again with the play intent lets onServiceConnected
            // redraw the controls; otherwise they are redrawn at once.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(serviceIntent, serviceConnection, 1);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A fixed, named preferences file holds the shuffle and repeat modes, while the list position
     * and player state go to this activity's own getPreferences file.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.selratia.assil_new.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode everywhere it is kept: the service, the local playlist, the indicator icon
     * and the REPEAT_MODE preference, then shows statusMessage as a toast when it is non-empty.
     * commit writes synchronously, so a getRepeatMode call right after, as onPrepareOptionsMenu
     * makes, already sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Both the local playlist and the service's playlist get the mode, since they can be different
     * objects. The local list is reshuffled whenever SHUFFLE is chosen; the service's list only
     * when there is no local list or the two orders differ, so a service list already in the local
     * order isn't shuffled a second time. The choice is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing was stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that isn't a constant and never returns null, so
     * the fallback to the playlist, then the service, then OFF applies only when no preferences
     * object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
        {
            String repeatModeLabel = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeLabel);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
        {
            String shuffleModeLabel = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeLabel);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, with RecyclerView.NO_POSITION (-1, for
     * an empty or not yet laid out list) saved as 0, plus the playlist's player state name and
     * current index when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
            {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null)
                    {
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.selratia.assil_new.R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with a
        // share icon, or removed entirely when sharing is off.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(com.selratia.assil_new.R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(2);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(com.selratia.assil_new.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.selratia.assil_new.R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action is wanted; a spinner requested
        // before the menu existed, recorded in startProgressWhenReady, is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.selratia.assil_new.R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.selratia.assil_new.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the radio items matching the stored modes each time the menu opens; a repeat mode
     * outside the three listed leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(com.selratia.assil_new.R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.selratia.assil_new.R.id.shuffle_mode_off : com.selratia.assil_new.R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        menuItem = menu.findItem(com.selratia.assil_new.R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = com.selratia.assil_new.R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF:
                    break;
                case ONE_TRACK:
                    resId = com.selratia.assil_new.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = com.selratia.assil_new.R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // handled stays false for the two shuffle items, so after the mode changes they are still
        // passed on to the superclass.
        switch (item.getItemId())
        {
        case com.selratia.assil_new.R.id.goto_current_track:
            Toast.makeText(this, com.selratia.assil_new.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The list position is saved first so refreshList can return to the same row when the
        // expanded list arrives.
        case com.selratia.assil_new.R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat items act only on a loaded playlist; without one they fall through to the
        // superclass.
        case com.selratia.assil_new.R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case com.selratia.assil_new.R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case com.selratia.assil_new.R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case com.selratia.assil_new.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case com.selratia.assil_new.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The share text prefers what the service is playing: its now-playing text wrapped in
        // listening_to, unless empty or the no_track string, then a web item's URI after a space.
        // Without a service track it uses the playlist's current row through getNowPlayingText,
        // and if the text is still empty it names the app instead.
        case com.selratia.assil_new.R.id.share:
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String playerTrackTitle = audioService.getNowPlayingText();
                if (playerTrackTitle != null && playerTrackTitle.length() > 0 &&
                        !playerTrackTitle.equals(getString(com.selratia.assil_new.R.string.no_track)))
                {
                    nowPlayingText = getString(com.selratia.assil_new.R.string.listening_to, playerTrackTitle);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isWebUrl())
                {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += currentTrack.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0)
            {
                nowPlayingText = getString(com.selratia.assil_new.R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        case com.selratia.assil_new.R.id.stop:
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists and holds the same playlist as this activity.
     * AudioServiceReceiver drops every broadcast when it is false, and many controls use it so
     * playback of another list doesn't drive these controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the row menu with the action as the group id and the row position as the item id,
     * which is how onContextItemSelected recovers both. The ringtone entry also needs
     * hasTelephony, and track info (group 6) appears only when the row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null)
            {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, com.selratia.assil_new.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.selratia.assil_new.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, com.selratia.assil_new.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, com.selratia.assil_new.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, com.selratia.assil_new.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, com.selratia.assil_new.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context items carry the playlist position as their item id and the action as their group
        // id, as added in onCreateItemContextMenu. An id of NO_POSITION (-1) goes to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);
        // handled stays true for every group listed below, even when a null playlist or a failed
        // check means nothing was done, so those items never reach the superclass.
        boolean handled = true;
        switch (item.getGroupId())
        {
        // Download then play: builds the AudioService PLAY intent for this row and wraps it in a
        // PendingIntent that the cache service receives as its autoplay callback.
        case 11:
        {
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodes.next. With
                    // flags 0, getService returns an existing matching PendingIntent with its old
                    // extras, so separate codes keep a request for one row from reusing the
                    // callback built for an earlier row.
                    int callbackRequestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = playlistItem.title;
                    Intent serviceIntent = new Intent("com.selratia.assil_new.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        serviceIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    String prefix = Audio542319_PlaylistManager.getActionPrefix();
                    serviceIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                    if (title != null && !title.isEmpty())
                    {
                        serviceIntent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                    }
                    String filename = "Audio542319_playlist.json";
                    // The PLAY intent also carries a PendingIntent that loads the same
                    // Audio542319_playlist.json file this activity saves, next to the playlist id
                    // and the manager's action prefix.
                    Intent getPlaylistIntent = Audio542319_PlaylistManager.createLoadIntent(this, filename);
                    PendingIntent getPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), getPlaylistIntent, 0);
                    serviceIntent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT", getPlaylistPendingIntent);
                    PendingIntent callbackPendingIntent = PendingIntent.getService(this, callbackRequestCode, serviceIntent, 0);
                    if (callbackPendingIntent != null)
                    {
                        // A bound cache service is called directly; otherwise an explicit DOWNLOAD
                        // intent with AUTOPLAY true and the same callback reaches
                        // AudioCacheService through startService.
                        if (audioCacheService != null)
                        {
                            String url = playlistItem.uri;
                            audioCacheService.downloadFile(url, false, true, callbackPendingIntent);
                        }
                        else
                        {
                            Intent intent2 = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.selratia.assil_new.extra.FROM_URI", playlistItem.uri);
                            intent2.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                            intent2.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", callbackPendingIntent);
                            startService(intent2);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, com.selratia.assil_new.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Download only: the same downloadable and not-live-stream checks as the group above, with
        // AUTOPLAY false and no callback.
        case 12:
        {
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(playlistItem.uri);
                    }
                    else
                    {
                        Intent intent2 = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.selratia.assil_new.extra.FROM_URI", playlistItem.uri);
                        intent2.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                        startService(intent2);
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound cache service; without it the request is ignored.
        case 13:
        {
            if (playlist != null && audioCacheService != null)
            {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null)
                {
                    audioCacheService.cancelDownload(playlistItem.uri);
                }
            }
            break;
        }
        // Ringtone, notification and alarm requests share one chain: if system settings can
        // already be written, go straight to the storage permission check; otherwise ask for the
        // write-settings screen first, which returns through onActivityResult with request code
        // 50.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(1, position);
                }
                else
                {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(2, position);
                }
                else
                {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(3, position);
                }
                else
                {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        // Shares getNowPlayingText for the chosen row as plain text through ACTION_SEND; a missing
        // playlist or item shows an error toast instead.
        case 4:
        {
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String nowPlayingText = getNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0)
                        {
                            nowPlayingText = getString(com.selratia.assil_new.R.string.listening_to, AppUtils.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                    }
                    else
                    {
                        Toast.makeText(this, com.selratia.assil_new.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;
        }
        // Both of these groups play the row through playTrack.
        case 14:
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case 15:
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // Pause and stop act only when the row is this list's current row while the service holds
        // this same playlist, so choosing them on any other row does nothing.
        case 16:
        {
            boolean nowPlaying = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            if (audioService != null && playlist != null && nowPlaying)
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            break;
        }
        case 17:
        {
            boolean nowPlaying = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            if (audioService != null && playlist != null && nowPlaying)
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            break;
        }
        // Restart: for the playing row the service seeks to 0; in both branches a bound cache
        // service has the row's stored progress reset to 0, and the list is redrawn so the row
        // shows the reset.
        case 18:
        {
            if (audioService != null && playlist != null)
            {
                boolean updateDisplay = false;
                boolean nowPlaying = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (nowPlaying)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    updateDisplay = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    updateDisplay = true;
                }
                if (updateDisplay)
                {
                    RecyclerView.Adapter layoutAdapter = recyclerView.getAdapter();
                    if (layoutAdapter != null) layoutAdapter.notifyDataSetChanged();
                }
            }
            break;
        }
        // Deleting the cached copy works with or without a bound cache service, falling back to a
        // DELETE intent.
        case 19:
        {
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCache(playlistItem.uri);
                    }
                    else
                    {
                        Intent intent2 = new Intent("com.selratia.assil_new.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.selratia.assil_new.extra.FROM_URI", playlistItem.uri);
                        startService(intent2);
                    }
                }
            }
            break;
        }
        // Track info: the item goes into pendingTrackItem and progress dialog 3 is shown;
        // onPrepareDialog for dialog 3 then starts the metadata task, whose listener ends in
        // showTrackInfo.
        case 6:
        {
            if (playlist != null)
            {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null)
                {
                    playlistItem.type.isLiveStream();
                    pendingTrackItem = playlistItem;
                    showDialog(3);
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Action waiting on a permission answer: type 1, 2 or 3 from the context menu groups, and the
     * row position. Both reset to -1 once the action runs or is refused, and both are saved across
     * recreation since the activity can be recreated while a permission dialog or the settings
     * screen is in front.
     */
    private int pendingActionType = -1;
    private int pendingActionIndex = -1;

    /**
     * Runs the action at once if WRITE_EXTERNAL_STORAGE is granted, mapping action 1, 2, 3 to
     * setTrackAs types 1, 2, 4 (ringtone, notification, alarm per getTypeLabel). Otherwise it
     * requests the permission with the action type as request code, so onRequestPermissionsResult
     * can map it back; for an alarm that is request code 3, then setTrackAs(index, 4). When the
     * system asks for a rationale, a dialog explains first.
     */
    private void requestStoragePermission(int actionType, int actionIndex)
    {
        pendingActionType = actionType;
        pendingActionIndex = actionIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation = getString(com.selratia.assil_new.R.string.file_save_permission_request);
                showRationaleDialog(explanation,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(DialogInterface dlg, int whatButton)
                                        {
                                            switch (whatButton)
                                            {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingActionType = -1;
                                                pendingActionIndex = -1;
                                                break;
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The request code is the stored action type. Only
                                                // OK requests the permission; Cancel, any other
                                                // button, or dismissing the dialog clears the
                                                // pending action.
                                                ActivityCompat.requestPermissions(Audio542319.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingActionType);
                                                break;
                                            default:
                                                pendingActionType = -1;
                                                pendingActionIndex = -1;
                                                break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public final void onCancel(DialogInterface dlg)
                                        {
                                            pendingActionType = -1;
                                            pendingActionIndex = -1;
                                        }
                                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionType);
            }
        }
        else
        {
            switch (actionType)
            {
            case 1:
                setTrackAs(actionIndex, 1);
                break;
            case 2:
                setTrackAs(actionIndex, 2);
                break;
            case 3:
                setTrackAs(actionIndex, 4);
                break;
            }
            pendingActionType = -1;
            pendingActionIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showRationaleDialog(String explanation, DialogInterface.OnClickListener actionListener,
                                     DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
               .setMessage(explanation)
               .setPositiveButton(android.R.string.ok, actionListener)
               .setNegativeButton(android.R.string.cancel, actionListener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    // Result of the storage permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the action types used by requestStoragePermission. The pending fields
        // are cleared afterwards for every code, including those passed on to the superclass.
        switch (requestCode)
        {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAs(pendingActionIndex, 1);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAs(pendingActionIndex, 2);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAs(pendingActionIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingActionType = -1;
        pendingActionIndex = -1;
    }

    /**
     * Explains, then opens the system screen for this package's write-settings permission with
     * request code 50; onActivityResult re-checks canWriteSettings and continues with
     * requestStoragePermission using the stored action.
     */
    private void requestWriteSettingsPermission(int actionType, int actionIndex)
    {
        pendingActionType = actionType;
        pendingActionIndex = actionIndex;
        String explanation = getString(com.selratia.assil_new.R.string.write_settings_permission_request);
        showRationaleDialog(explanation,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dlg, int whatButton)
                                {
                                    switch (whatButton)
                                    {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingActionType = -1;
                                        pendingActionIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.selratia.assil_new"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    default:
                                        pendingActionType = -1;
                                        pendingActionIndex = -1;
                                        break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dlg)
                                {
                                    pendingActionType = -1;
                                    pendingActionIndex = -1;
                                }
                            });
    }

    /**
     * Before Android 6.0 (API 23, M) write-settings access was granted at install time, so true is
     * returned; from M on, the user-granted Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called from the metadata task listeners. The pending fields are cleared at once, and the
     * dialog work is posted to the handler, which belongs to the thread that built the activity,
     * so it runs there whatever thread delivered the result. Metadata adds the song title under
     * the item title and builds the stream status block; without metadata only the item title and
     * description are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // Compared by identity with TrackMetadata.empty(), so only that exact instance
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus reads as online. The block joins status, current
                        // and unique listeners, peak, maximum and bitrate with the platform line
                        // separator.
                        String streamStatus = getString(metadata.streamStatus != 0 ?
                                                com.selratia.assil_new.R.string.metadata_status_online :
                                                com.selratia.assil_new.R.string.metadata_status_offline);
                        String shoutcastInfo = streamStatus + newLine;
                        shoutcastInfo += getString(com.selratia.assil_new.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcastInfo += getString(com.selratia.assil_new.R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcastInfo += getString(com.selratia.assil_new.R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcastInfo += getString(com.selratia.assil_new.R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A URI that returned no metadata is remembered in lastBadHtml;
                    // onPrepareDialog then shows that live stream's info at once with empty
                    // metadata instead of fetching again, until a different URI replaces it.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && isNewHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the last one that returned no metadata.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    int accentColor = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private TextView trackTitleText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int themeColor = -536870913;
    private int inactiveTint = -536870913;
    private int toolbarSwatchColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; showRefreshItem uses that to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean playlistExpandable;
    private boolean needRefreshAction;

    private boolean autoPlayPending;
    /**
     * Row to play once both the playlist and the service are available; -1 means none. refreshList
     * and onServiceConnected each try it, whichever sees both first, and reset it.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; bindingInProgress
     * covers the time after bindService is called.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private AudioCacheCallbacks pendingLoader;

    /**
     * Visibility that the blink runnable applies next; it flips on every tick.
     */
    private boolean timeTextVisible = false;
    private boolean retainingInstance;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.selratia.assil_new.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take
     * Audio542319_PlaylistManager.getCurrentPlaylist as the new list, reapply the stored modes,
     * point the service at it and redraw; NOT_LOADED starts an expansion instead; an ERROR
     * carrying an expanding status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the new list is pushed to the service only
                // if the service exists and has no playlist, or one that is the same as the list
                // about to be replaced, so another screen's playback is left alone.
                boolean reloadToService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    reloadToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio542319_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // A loaded list is reshuffled whenever the stored mode is SHUFFLE.
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    {
                        playlist.shuffle();
                    }
                    synchronizeFromService(playlist);
                    refreshList();
                    updateRepeatIndicatorFromState();
                    // The adopted list, with the modes just applied, is handed back to the manager
                    // to save.
                    savePlaylistToService();
                    if (reloadToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isProgressEnabled();
                    refreshPlaybackUi();
                    isLoggingEnabled();
                    // If the service is paused on this list, the current-time label starts
                    // blinking to show the pause.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that couldn't be loaded from the saved file is rebuilt by expansion,
                // which also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as LOADED, except nothing is saved here, since expandPlaylist
                // already sent SAVE_AFTER_EXPANDING, and the refresh spinner is stopped
                // afterwards.
                boolean reloadToService = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    reloadToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio542319_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    {
                        playlist.shuffle();
                    }
                    synchronizeFromService(playlist);
                    refreshList();
                    updateRepeatIndicatorFromState();
                    if (reloadToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCachingEnabled();
                }
                hideRefreshItem();
            }
            else
            {
                if ("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                }
                else
                {
                    if ("com.selratia.assil_new.Audio542319.PlaylistManager.broadcast.ERROR".equals(action))
                    {
                        // The STATUS extra must name a PlaylistStatus constant, since valueOf
                        // throws for any other string; only ERROR_EXPANDING changes the screen, by
                        // stopping the spinner that expandPlaylist started.
                        String statusValue = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                        if (statusValue != null)
                        {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                            switch (status)
                            {
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ticks once a second while the service plays: copies the service position to the seek bar and
     * current-time label, with -1 shown as 0:00, and reposts itself through the seek bar. The loop
     * ends when playback stops or when seekBar is null, which onStop arranges.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int curPos = audioService.getPosition();
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        String s = TimeFormatter.format(curPos);
                        setCurrentTime(s);
                    }
                    else
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Replaces the refresh item with an indeterminate ProgressBar; before the menu exists it only
     * sets startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState
     * carries across recreation.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh item and drops any deferred spinner request.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. With no service, or one holding another playlist,
     * everything resets to an empty, disabled state and the list is redrawn. Otherwise the seek
     * bar takes the track duration as its maximum, position and times are copied, the title is
     * fetched if needed, and the one-second progress loop starts while playing. seekBar is looked
     * up each time because onStop clears it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(com.selratia.assil_new.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.selratia.assil_new.R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title is fetched only when no title view is cached, no title was
                    // set, or the title is the no_track placeholder, so text from a broadcast or
                    // restored state isn't overwritten.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(com.selratia.assil_new.R.string.no_track)))
                    {
                        String serviceTrackTitle = audioService.getNowPlayingText();
                        setTrackTitle(serviceTrackTitle);
                    }
                    int startPos = audioService.getPosition();
                    if (startPos != -1)
                    {
                        seekBar.setProgress(startPos);
                        String s = TimeFormatter.format(startPos);
                        setCurrentTime(s);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // -1 from getDuration stands for an unknown length and shows 0:00 as the
                    // total.
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String durationString = TimeFormatter.format(duration);
                        setTotalTime(durationString);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this list; setProgress
                // calls from the progress loop arrive with fromTouch false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int dur, boolean fromTouch)
                    {
                        if (fromTouch && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(dur);
                            }
                            String s = TimeFormatter.format(dur);
                            setCurrentTime(s);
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
    }

    private void loadPlaylistIfStale(long refreshIntervalMillis)
    {
        // Sends the manager a LOAD request for Audio542319_playlist.json with the given maximum
        // age in milliseconds; PlaylistManagerReceiver handles the broadcast reply.
        Intent loadIntent = new Intent("com.selratia.assil_new.Audio542319.PlaylistManager.action.LOAD",
                null, this, Audio542319_PlaylistManager.class);
        String filename = "Audio542319_playlist.json";
        loadIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalMillis);
        startService(loadIntent);
    }

    private void savePlaylistToService()
    {
        // The current list becomes the manager's current playlist before the SAVE action starts,
        // with the same file name that loadPlaylistIfStale uses.
        Intent loadIntent = new Intent("com.selratia.assil_new.Audio542319.PlaylistManager.action.SAVE",
                null, Audio542319.this, Audio542319_PlaylistManager.class);
        String filename = "Audio542319_playlist.json";
        loadIntent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", filename);
        Audio542319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Play and pause are shown alternately: pause only while isPlaying is true and the service
     * holds this list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean currentlyPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.selratia.assil_new.R.id.play);
        }
        if (playButton != null)
        {
            if (currentlyPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.selratia.assil_new.R.id.pause);
        }
        if (pauseButton != null)
        {
            if (currentlyPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode show the plain shuffle icon in inactiveTint; SHUFFLE keeps
     * the current icon and switches it to themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(com.selratia.assil_new.R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(com.selratia.assil_new.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(com.selratia.assil_new.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets icon and tint by repeat mode: OFF shows the plain icon in inactiveTint, ONE_TRACK the
     * repeat-one icon in themeColor, ALL_TRACKS the plain icon in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(com.selratia.assil_new.R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(com.selratia.assil_new.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(com.selratia.assil_new.R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(com.selratia.assil_new.R.drawable.ic_repeat_black_24dp));
                int accentColor = ThemeUtils.getAttrColor(this, com.selratia.assil_new.R.attr.colorPrimary);
                imageView.setColorFilter(accentColor);
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(com.selratia.assil_new.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The label views here are looked up once and cached; if the view isn't found the call changes
     * nothing.
     */
    private void setTotalTime(String s)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(com.selratia.assil_new.R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(s);
        }
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(com.selratia.assil_new.R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(s);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(com.selratia.assil_new.R.id.track_title);
        }
        if (trackTitleText != null) trackTitleText.setText(s);
    }

    /**
     * Runnable for BlinkController that alternates the current-time label between visible and
     * invisible on each call; it is started when playback pauses and stopped by startBlinking.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                if (timeTextVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // Stops the blinking and leaves the current time visible
    private void startBlinking()
    {
        if (blinkHelper != null && currentTimeText != null)
        {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private int lastRotation = -1;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts of the track-info dialog, filled by showTrackInfo and saved across recreation so
     * dialog 2 can be rebuilt; onPrepareDialog hides any section whose text is empty or null.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched while progress dialog 3 is up, and the task fetching it;
     * both are cleared when the result arrives, when the dialog is cancelled and when the activity
     * is destroyed.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;

    /**
     * URI of the last item whose fetch came back without metadata; volatile, so a write is seen by
     * any thread that reads it afterwards.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Called when the AudioService binding completes; the service comes from the binder's
     * serviceRef. After the redraw the playlists are reconciled: a service with no or an empty
     * playlist takes this one, while a service already holding the same playlist wins and this
     * activity switches to its instance. Any pending autoplay runs after that, now that both sides
     * exist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            isLoggingEnabled();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCachingEnabled();
                // autoPlayTrack takes priority over autoPlayPending; both are cleared so the
                // request plays only once even if refreshList meets it later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateRepeatIndicatorFromState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is given selectCacheFile("audio_cache.dat") and then
     * loadAndMerge("Audio542319_cache.dat"), in that order; on disconnection the bound flag and
     * pendingLoader are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio542319_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingLoader = null;
            isCachingEnabled();
        }
    };

    /**
     * Background pass that reconciles each playlist row with the cache service's records and
     * reports whether anything changed, so onPostExecute redraws the list once. activity must be
     * set before execute, since doInBackground reads the playlist and both services through it.
     * The loops check isCancelled on every row, so onStop's cancel(true) ends a pass early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio542319 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // A file counts as present only when caching is enabled, the record names a file
                // and that path exists; with caching disabled every pinned record is therefore
                // unpinned and every DOWNLOADED record drops to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // nowPlaying says whether the service plays this list; currentTrack is then
                    // the service's current item, otherwise AudioItem.empty().
                    boolean nowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean onCurrentTrack = item.isSameItem(currentTrack);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem itemState = activity.audioCacheService.getCacheItem(uri);
                                // Pinned with a missing file: unpin. Not pinned but DOWNLOADED:
                                // pin if the file exists, otherwise reset to NONE. Each of these
                                // marks a change.
                                if (itemState.pinned)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            itemState.fileName != null && itemState.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(itemState.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (itemState.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            itemState.fileName != null && itemState.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(itemState.fileName)).exists();
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = itemState.state;
                                // A QUEUED record starts downloading when auto-download is on and
                                // the item is downloadable and not a live stream. A record left
                                // PLAYING or STREAMING on any row other than the service's current
                                // track of this list is set to STOPPED, for example after the
                                // service moved on to another row.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!nowPlaying || !onCurrentTrack)
                                        {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            playlistChanged = true;
                                        }
                                    }
                                }
                            }
                            // The service's current row then takes its live state: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused; a stopped service leaves the record as it was.
                            if (nowPlaying && onCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run. Pinned rows whose file exists,
                    // and rows that are neither pinned nor DOWNLOADED, are skipped with continue;
                    // every other cached row counts as a change.
                    int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem itemState = activity.audioCacheService.getCacheItem(uri);
                                if (itemState.pinned)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            itemState.fileName != null && itemState.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(itemState.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (itemState.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = cacheEnabled && activity.audioCacheService != null &&
                                            itemState.fileName != null && itemState.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(itemState.fileName)).exists();

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether the list needs redrawing.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshList = (Boolean)result;
            // Nothing is redrawn after cancellation or when the list view is gone.
            if (!isCancelled() && refreshList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    /**
     * Mirrors player broadcasts onto the control bar, dropping all of them while the service
     * doesn't hold this list, so another screen's playback can't change these controls. A
     * STATE_CHANGED broadcast ends with a full list redraw so the row icons follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlayerState constant; valueOf throws
                // on null or any other string.
                String playerState = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state)
                {
                // Preparing shows the pause button at once, resets the bar to 0:00, stops any
                // blinking and shows the new title from the service.
                case Preparing:
                    if (audioService != null)
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    updatePlayPauseButtons(true);
                    startBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // Playing runs a full refreshPlaybackUi, which also sets the duration and starts
                // the one-second progress loop.
                case Playing:
                    isProgressEnabled();
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    startBlinking();
                    break;
                // Paused swaps back to the play button and blinks the current-time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) blinkHelper.start();
                    break;
                // Stopped looks the seek bar up again because onStop may have cleared it, zeroes
                // it, and blanks a real title while leaving the no_track placeholder in place.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(com.selratia.assil_new.R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    startBlinking();
                    if (statusText != null && !statusText.equals(getString(com.selratia.assil_new.R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter layoutAdapter = recyclerView.getAdapter();
                if (layoutAdapter != null) layoutAdapter.notifyDataSetChanged();
            }
            else
            {
                if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are ignored while no seek bar is cached, as between onStop
                    // and the next refreshPlaybackUi.
                    if (seekBar != null)
                    {
                        int curPos = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(curPos);
                        String s = TimeFormatter.format(curPos);
                        setCurrentTime(s);
                    }
                    else
                    {
                        isLoggingEnabled();
                    }
                }
                else
                {
                    if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        isNowPlayingEnabled();
                        String trackTitle = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                        // An empty text shows the no_track placeholder. A non-empty text arriving
                        // while the service is stopped is blanked, unless the title already shows
                        // no_track.
                        if (trackTitle == null || trackTitle.length() == 0)
                        {
                            trackTitle = getString(com.selratia.assil_new.R.string.no_track);
                        }
                        else
                        {
                            if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                                    statusText != null && !statusText.equals(getString(com.selratia.assil_new.R.string.no_track)))
                            {
                                trackTitle = "";
                            }
                        }
                        setTrackTitle(trackTitle);
                    }
                    else
                    {
                        if ("com.selratia.assil_new.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                        {
                            if ("com.selratia.assil_new.broadcast.ERROR".equals(action))
                            {
                                // Errors appear in the title area; a broadcast without a message
                                // leaves the title as it was.
                                String errorMessage = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                                if (errorMessage != null)
                                {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current row;
     * previous and next go through the service when it plays this list and otherwise only move the
     * local current row; shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == com.selratia.assil_new.R.id.play)
            {
                // Play needs the service; before onServiceConnected has set audioService a tap
                // does nothing. TRACK_INDEX falls back to 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == com.selratia.assil_new.R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == com.selratia.assil_new.R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == com.selratia.assil_new.R.id.prev)
            {
                // When another list is playing, previous and next only move the highlighted row
                // here and redraw, leaving the service untouched.
                boolean playlistsMatch = isPlayingCurrentPlaylist();
                if (playlistsMatch)
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter layoutAdapter = recyclerView.getAdapter();
                    if (layoutAdapter != null) layoutAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == com.selratia.assil_new.R.id.next)
            {
                boolean playlistsMatch = isPlayingCurrentPlaylist();
                if (playlistsMatch)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter layoutAdapter = recyclerView.getAdapter();
                    if (layoutAdapter != null) layoutAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == com.selratia.assil_new.R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String statusMessage = getString(com.selratia.assil_new.R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, statusMessage);
                }
                else
                {
                    String statusMessage = getString(com.selratia.assil_new.R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, statusMessage);
                }
            }
            else if (viewId == com.selratia.assil_new.R.id.indicator_repeat)
            {
                // Repeat cycles in three steps: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    String statusMessage = getString(com.selratia.assil_new.R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, statusMessage);
                    break;
                case ONE_TRACK:
                    statusMessage = getString(com.selratia.assil_new.R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, statusMessage);
                    break;
                case ALL_TRACKS:
                    statusMessage = getString(com.selratia.assil_new.R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, statusMessage);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Created on the thread that builds the activity, so the runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE counts as without. The ringtone entry and setTrackAs depend on this.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for one row with type 1, 2 or 4, as named by getTypeLabel. A toast
     * naming the type refuses the request when external storage isn't mounted or the row is a live
     * stream; a ringtone on a device without telephony, or a missing playlist or row, also ends in
     * a toast.
     */
    private void setTrackAs(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeLabel = getTypeLabel(type);
                        Toast.makeText(this, getString(com.selratia.assil_new.R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && type == 1)
                        {
                            Toast.makeText(this, com.selratia.assil_new.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, com.selratia.assil_new.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(com.selratia.assil_new.R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every call in this class passes 1, 2 or 4; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel = "";
        switch (type)
        {
        case 1:
            typeLabel = getString(com.selratia.assil_new.R.string.ringtone);
            break;
        case 2:
            typeLabel = getString(com.selratia.assil_new.R.string.notification_sound);
            break;
        case 4:
            typeLabel = getString(com.selratia.assil_new.R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Builds the share text: the title, then the non-empty artist, album and year in parentheses
     * joined by comma and space, then a web item's URI after a space, all wrapped in the
     * listening_to string. For example title Song, artist Ann, no album and year 1999 give Song
     * (Ann, 1999). Without a title the URI alone is used; a null item, or an empty title and URI,
     * give listening_to with empty text, never an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String trackInfo = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if (trackInfo != null && trackInfo.length() > 0)
            {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo += " (";
                    if (hasArtist)
                    {
                        trackInfo += artist;
                        if (hasAlbum) trackInfo += ", " + album;
                        if (hasYear) trackInfo += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackInfo += album;
                        if (hasYear) trackInfo += ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                if (audioItem.isWebUrl())
                {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += audioItem.uri;
                }
                nowPlayingText = trackInfo;
            }
            else
            {
                String trackFile = audioItem.uri;
                if (trackFile != null && trackFile.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(com.selratia.assil_new.R.string.listening_to, nowPlayingText);
    }

    /**
     * Dialog 2 is the track-info view with an OK button, and dialog 3 the indeterminate progress
     * shown while metadata loads. OK or cancel on dialog 2 clears showingTrackInfo; cancelling
     * dialog 3 cancels the task and removes the dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;

        Dialog dlg = null;
        switch (id)
        {
        case 2: // info
            trackInfoView = LayoutInflater.from(this).inflate(com.selratia.assil_new.R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dlg = builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3: // getting info
            progressDialog = new ProgressDialog(this);
            dlg = progressDialog;
            progressDialog.setMessage(getString(com.selratia.assil_new.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    /**
     * Runs every time a dialog is shown, so dialog 2 is refilled from the trackInfo fields and
     * dialog 3 starts a new fetch on each showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        switch (id)
        {
        case 2: // info
            // Each section of heading, divider line and text is shown only when its text is
            // non-empty; a missing title uses the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(com.selratia.assil_new.R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        String noTitle = getString(com.selratia.assil_new.R.string.track_has_no_title);
                        titleText.setText(noTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.selratia.assil_new.R.id.artist_heading);
                View defaultLine = trackInfoView.findViewById(com.selratia.assil_new.R.id.artist_line);
                TextView defaultText = (TextView)trackInfoView.findViewById(com.selratia.assil_new.R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (defaultLine != null) defaultLine.setVisibility(View.GONE);
                    if (defaultText != null) defaultText.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (defaultLine != null) defaultLine.setVisibility(View.VISIBLE);
                    if (defaultText != null)
                    {
                        defaultText.setText(trackInfoArtist);
                        defaultText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.selratia.assil_new.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.selratia.assil_new.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(com.selratia.assil_new.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.selratia.assil_new.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.selratia.assil_new.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(com.selratia.assil_new.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.selratia.assil_new.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.selratia.assil_new.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(com.selratia.assil_new.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.selratia.assil_new.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.selratia.assil_new.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(com.selratia.assil_new.R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out, since before layout there is no content height
                        // to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.selratia.assil_new.R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case 3: // getting info
        {
            // Chooses a metadata task by item kind: live streams use MetadataLoadTask unless their
            // URI last returned no metadata, assets use AssetMetadataTask on a descriptor opened
            // from the playlist folder, and other items use FileMetadataTask on their URI. Each
            // listener ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        pendingTask = loadTask;
                        loadTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };
                    boolean isAsset = item.isAsset();
                    if (isAsset)
                    {
                        AssetMetadataTask loadTask = new AssetMetadataTask(callback);
                        pendingTask = loadTask;
                        try
                        {
                            String uri = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name; folder
                            // music and file a.mp3 open music/a.mp3.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                uri = audioFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            loadTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset can't be opened, the pending state is cleared and the
                            // progress dialog removed through the handler, so no info dialog
                            // follows.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask loadTask = new FileMetadataTask(callback);
                        pendingTask = loadTask;
                        loadTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed again.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            // Returning from Settings app after granting (or not) permission to change settings
            if (canWriteSettings())
            {
                // Permission granted
                if (pendingActionType != -1 && pendingActionIndex != -1)
                {
                    // Request code 50 comes from the write-settings screen opened by
                    // requestWriteSettingsPermission. If access was granted and an action is still
                    // pending, the chain continues with the storage permission; otherwise the
                    // pending action is dropped.
                    requestStoragePermission(pendingActionType, pendingActionIndex);
                }
            }
            else
            {
                // Permission not granted
                pendingActionType = -1;
                pendingActionIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Points the service at the given playlist, keeping the track the service is on
    private void synchronizeFromService(Playlist newPlaylist)
    {
        // Callers in this class assign the playlist field to newPlaylist first, so the matches
        // test compares against that same list. A service list for another playlist makes it
        // return without touching the service. For the same playlist in a different state, the
        // current row comes from the service's index if that row still holds the service's item,
        // otherwise from newPlaylist by item and then by URI; the service's player state is copied
        // too.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service list's row 4 no longer holds the playing item, a
                    // new list that has that item's URI at row 6 gets current row 6; an index that
                    // isn't valid leaves the current row as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Re-reads both modes from preferences and redraws both indicators; used after a new playlist
     * arrives and after the service connects.
     */
    private void updateRepeatIndicatorFromState()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isProgressEnabled()
    {
        return true;
    }

    private static boolean isLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

}
