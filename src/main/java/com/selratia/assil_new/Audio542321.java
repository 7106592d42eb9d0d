/*
 * Screen that lists one audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls plus a seek bar. The
 * playlist is either built at once from string-array resources or, when those resources allow
 * expansion, loaded and expanded by Audio542321_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. Service state reaches the controls through
 * AudioServiceReceiver broadcasts and the one-second progressUpdater, while shuffle and repeat
 * choices persist in a shared preferences file and are pushed to both the screen's and the
 * service's playlist. Long-pressing a row opens a context menu for a track info dialog, sharing,
 * and setting the track as ringtone, notification or alarm sound after a two-stage permission
 * flow. Receivers are registered and the service bound in onStart, and both are undone in onStop.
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
import android.graphics.Color;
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
 * Acts as the click listener for the music control buttons and as the adapter's item-click and
 * context-menu listener, so the PlaylistAdapter created in refreshPlaylistAdapter reports row taps
 * and long presses straight back to this activity.
 */
public class Audio542321 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Delegates to the shared static helper with the "material" key to decide whether
     * up-navigation has a parent screen to return to.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Parent screen class names come from the activity_000_classes string array, so adding or
     * removing a parent means changing that resource rather than this code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The type and title strings feed the base class's analytics; the title uses the same string
     * resource that onCreate puts in the toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542321_activity_title);
    }

    /**
     * Flags read by the base activity: no custom window colour handling, a toolbar is shown, and
     * this is a list screen rather than a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Resource id of the app name used in share text; -1 means not yet resolved, and onCreate
     * fills it from AppUtils.getAppNameId before any share can happen.
     */
    int sourceId = -1;

    /**
     * When true, track 0 starts once both the playlist and the service are available; onCreate
     * sets it to false, and refreshPlaylistAdapter and onServiceConnected clear it after acting on
     * it.
     */
    private boolean autoPlayFirst;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the screen shows. It can be replaced by the playlist manager's current list or by
     * the service's own instance when onServiceConnected finds they are the same playlist, so code
     * must read this field each time instead of keeping a copy.
     */
    private Playlist playlist;

    /**
     * refreshMenuItem is the toolbar refresh action, null until onCreateOptionsMenu runs or when
     * refresh is hidden; refreshPending records that a spinner was asked for before the menu
     * existed; needRefresh decides whether the refresh action is shown at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * Each receiver is created and registered in onStart only while null and set back to null
     * after unregistering in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * True when the track resources allow expansion by the playlist manager; it switches onCreate,
     * onRestart and onStop between the manager path and the static resource playlist, and is kept
     * in the saved state across recreation.
     */
    private boolean playlistExpandable;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Permission flow state: the request code (RINGTONE_SET, NOTIFICATION_SOUND_SET or
     * ALARM_SOUND_SET) and playlist index waiting for a grant, both -1 when nothing is pending.
     * Both are saved in the instance state so the flow survives recreation while the system
     * settings screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both playlist and service
     * first.
     */
    private int autoPlayTrack = -1;
    private static boolean sEnabled = true;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Supplies audio_main as the layout; onCreate relies on the ids it defines, such as recycler,
     * music_controls and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542321_activity_title);

        // The controls are optional: every lookup below is null-checked, so a layout without the
        // stub or without a given button still loads.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();					// when inflated, the ViewStub's layoutResource is replaced with the specified layout resource
            if (view == null) {							//  but inflated music_controls layout has the ID music_controls, so we can still reference that ID in our code
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because updatePlayButtons toggles their
        // visibility on every state change; the other buttons only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton iButton = (ImageButton)findViewById(R.id.prev);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton)findViewById(R.id.next);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
        // contents, so item changes do not force the list view itself to be measured again.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // sourceId is resolved once per instance; it is only -1 until this point.
        if (sourceId == -1)
        {
            sourceId = AppUtils.getAppNameId(this);
        }

        boolean resumedTrackInfo = false;
        // Restores the values written by onSaveInstanceState, so the key strings here must match
        // those exactly, including "LastBad7Html". A saved pending track item counts as a track
        // info dialog in progress, which later forces a fresh playlist load with maximum age 0.
        if (savedInstanceState != null)
        {
            resumedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resumedTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                resumedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved status text straight away avoids an empty title while the service
            // is still connecting after recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingItemIndex", -1);
        }
        // The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity after
        // rotation does not play the requested track a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }
        autoPlayFirst = false;

        // When the manager is idle, the playlist is either loaded from its saved file or built
        // directly from resources; when it is busy, no new request is sent because the manager
        // will broadcast its result to PlaylistManagerReceiver.
        if (!Audio542321_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542321_track_types, R.array.Audio542321_track_files);
            if (this.playlistExpandable)
            {
                needRefresh = true;
                // maxAge is 0 when a track info dialog is showing or being restored, otherwise
                // 24*60*60*1000 = 86,400,000 ms; the value goes to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || resumedTrackInfo) ? 0 : (24*60*60*1000);		// 24 hours
                loadPlaylist(maxAge);
            }
            else
            {
                // Static path: the builder reads the four parallel track arrays, takes shuffle and
                // repeat modes from preferences and records this class as owner; the playlist is
                // ready immediately, so the adapter is filled here instead of waiting for a
                // broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio542321/playlist_983673_841869_542321";
                builder = builder.addTracks(this, R.array.Audio542321_track_files,
                        R.array.Audio542321_track_titles,
                        R.array.Audio542321_track_descriptions,
                        R.array.Audio542321_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh launch recomputes expandability here; after recreation the saved
            // PlaylistIsExpandable value is kept, and a busy manager only gets the spinner
            // started.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio542321_track_types, R.array.Audio542321_track_files);
                needRefresh = this.playlistExpandable;
            }
            // playlist manager will send back appropriate message
            if (Audio542321_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }


        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper.loadAd fills contentAdLayout here, and onDelayedAdLoad repeats the same call
        // into the same layout later.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display =  ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // Passing Color.WHITE makes applyToolbarColors take the tints from the toolbar theme
        // rather than using white itself.
        applyToolbarColors(Color.WHITE);
    }


    /**
     * Derives two tints and applies them to the controls. With Color.WHITE as input the active
     * tint is the themed toolbar text colour, provided the toolbar_theme attribute resolves to a
     * theme; any other input is used as the active tint directly. The inactive tint is the theme's
     * secondary text colour derived from the active one, or equal to the active tint when no theme
     * resolves. Play, pause, prev, next and the time and title texts get the active tint; shuffle
     * and repeat get the inactive tint.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == Color.WHITE) {
            int theme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                activeTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        } else {
            activeTintColor = textColor;
        }
        inactiveTintColor = activeTintColor;
        int theme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeTintColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTintColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTintColor);
    }

    /**
     * Background colour of the music controls taken from the toolbar swatch, so the controls strip
     * matches the toolbar.
     */
    private int controlsBackgroundColor;

    /**
     * A toolbar colour of -1 leaves the controls background as it was, but the text colour is
     * still applied. applyToolbarColors paints shuffle and repeat with the inactive tint whatever
     * the mode, and the next updateShuffleIndicator or updateRepeatIndicator call repaints them
     * for the current mode.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Returns the lowercase activity type followed by "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////
    //	Audio Service
    ///////////////////////////////////////////////////////////////////////////

    private int activeTintColor = -536870913;
    /**
     * Both tints start at the same fixed value and are replaced by applyToolbarColors in onCreate
     * and again in onToolbarSwatchReady.
     */
    private int inactiveTintColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is requested and stays set until onStop, so onStart does
     * not bind a second time; serviceBound turns true once playerConnection connects. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * audioCacheService is null until cacheConnection connects, so each use checks it, and several
     * context menu actions fall back to sending an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheCallbacks cacheListener;

    /**
     * Connection for the player service; the binder is a ServiceBinder whose serviceRef gives the
     * AudioService instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference obtained here may be null, which is why everything below tests
            // audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so a paused track of this list starts the time
            // blink right away.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }
            // Make sure that we are holding the right playlist
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist receives this screen's list without
                // autoplay. If the service already holds the same playlist, the service's instance
                // replaces the local one so both share current index and player state, and the
                // adapter is switched to it. A different non-empty service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // update the playlist adapter if the services playlist has changed
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // if the request said to play track, play it...
                if (autoPlayTrack >= 0) {
                    // Autoplay runs only after the playlist check, so the index refers to the list
                    // the service now holds; both flags are cleared so a later reconnection does
                    // not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed from the stored preferences now that the tints are applied
            // and the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: it selects the shared audio_cache.dat file and merges this
     * screen's own Audio542321_cache.dat into it. On disconnect the listener reference is dropped
     * together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio542321_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start, so a change made elsewhere takes
        // effect when the user returns to this screen.
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // The START action with PLAYER_TYPE 0 and BIND_AUTO_CREATE creates the service if it is
        // not running; the result arrives in playerConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.assil_new.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track and error broadcasts through
        // LocalBroadcastManager, so only broadcasts sent inside this app reach
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Results from SetRingtoneService after a ringtone, notification or alarm sound has been
        // set or has failed.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Results of the LOAD, EXPAND and SAVE requests this screen sends to the playlist manager,
        // plus its error report.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // On a first start the service is not connected yet, so this shows the no-track state;
        // onServiceConnected calls it again once the service is available.
        updatePlaybackUi();
    }

    /**
     * After returning from the stopped state, an expandable playlist is re-synced with the
     * manager: an EXPANDED status triggers a new expansion, and a SAVED status reloads the saved
     * file with a maximum age of 24 hours (86,400,000 ms). Any other status keeps the current
     * list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio542321_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);		// 24 hours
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
     * Saves the scroll position and current track whenever the screen loses focus, so
     * refreshPlaylistAdapter can scroll back after recreation or a playlist reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Reloads the ad into the same layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onStop() {

        super.onStop();
        // A manager already saving or expanding keeps its own current playlist; savePlaylist would
        // replace that via setCurrentPlaylist, so no save is sent then.
        if (this.playlistExpandable && !Audio542321_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache reconciliation task reads activity fields, so it is cancelled here before the
        // service connection goes away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection has completed or is still pending, since bindService
        // registered playerConnection in both cases.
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

        // View references are dropped so setTrackTitle and updatePlaybackUi look them up again
        // after the next start, and progressUpdater stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info lookup so its callback does not open a dialog for a destroyed
     * activity; clearing pendingTrackItem here does not affect the copy already written to the
     * saved instance state.
     */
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

    private boolean retainingInstance;
    private int lastRotation = -1;

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset of the track info dialog
     * is captured only while the dialog is showing; otherwise no offset is written and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putInt("PendingRequestCode", this.pendingRequestCode);
        savedInstanceState.putInt("PendingItemIndex", this.pendingItemIndex);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the resource tracks: a playlist built without tracks but
     * with the same path, modes and owner becomes the manager's current playlist, the four track
     * array ids and the JSON file name travel in the intent, and SAVE_AFTER_EXPANDING is set to
     * true. The spinner started here runs until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.assil_new.Audio542321.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542321_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same path string as the static playlist built in onCreate, so both routes
        // describe the same list.
        builder.path = "Audio542321/playlist_983673_841869_542321";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio542321_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542321_track_files);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542321_track_titles);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542321_track_descriptions);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542321_track_types);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542321_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise points the existing one at the current playlist;
     * then restores the saved scroll position and handles a pending autoplay request. The adapter
     * receives this activity as context, click listener and context menu listener.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542321));
        }
        else {
            // assumes an adapter already set up
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // listIndex was written by savePlaylistPosition; 0 is used when nothing was stored yet.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Autoplay starts a track only when the service is stopped, or paused on a different
        // playlist, so a track of this list that is already playing or paused is not restarted.
        // For example autoPlayTrack 3 with the service paused on this same list plays nothing and
        // only clears the request. When the playlist or service is missing, the requests stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            // if the request said to play track, play it...
            if (this.autoPlayTrack >= 0) {
                boolean ismatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ismatch)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean ismatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ismatch)) {
                    playTrack(0);
                }
            } else
                return;
            autoPlayFirst = false;
        }
    }

    /**
     * Row taps play the tapped position; negative positions, such as RecyclerView.NO_POSITION
     * (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Playback mode, replaced in onStart by the stored player type preference.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Plays a position in this screen's playlist: the index is set on the local list first, the
     * adapter's item at that position serves as the validity check, and then the whole list is
     * handed to the service before a play intent with TRACK_INDEX is sent. Nothing is started when
     * the adapter has no item there or the service is not connected yet.
     */
    private void playTrack(int position) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;
                // Without a live binding the same play intent is used to bind again; with one the
                // controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own preferences that hold the scroll position and current track.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.selratia.assil_new.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference, stored by enum name so getRepeatMode can parse it back.
     * commit writes synchronously, so a getRepeatMode call right afterwards already sees the new
     * value. A non-empty toast text is shown at the end.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatModeId, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatModeId);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatModeId;
        updateRepeatIndicator(repeatModeId);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatModeId.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the shuffle mode on the local and the service playlists. Switching to SHUFFLE
     * reshuffles the local list, while the service list is reshuffled only when hasSameOrder
     * reports a different order from the local list or there is no local list. Returning to
     * SEQUENTIAL changes only the mode field here. The choice is committed to PLAYLIST_MODE by
     * enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleModeId, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleModeId;
            if (shuffleModeId == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleModeId;
            if (shuffleModeId == Playlist.ShuffleMode.SHUFFLE && ((this.playlist == null) || !svcPlaylist.hasSameOrder(this.playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleModeId);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleModeId.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when none is stored, and parses it with
     * valueOf, so only names written by setRepeatMode belong in that key. The fallbacks to the
     * playlist, then the service, then OFF are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatModeId = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            repeatModeId = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatModeId == null) {
            if (this.playlist != null)
                repeatModeId = this.playlist.repeatMode;
            else if (audioService != null)
                repeatModeId = audioService.getRepeatMode();
            else
                repeatModeId = Playlist.RepeatMode.OFF;
        }
        return repeatModeId;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as default and the key PREF_KEY_SHUFFLE_MODE;
     * the fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleModeId = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            shuffleModeId = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleModeId == null) {
            if (this.playlist != null)
                shuffleModeId = this.playlist.shuffleMode;
            else if (audioService != null)
                shuffleModeId = audioService.getShuffleMode();
            else
                shuffleModeId = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleModeId;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list or a row taller than the screen, so 0 is stored instead. The player state
     * name and current track index are written alongside when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu: the share action is forced into the toolbar (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) or removed, and the refresh action is kept only when
     * needRefresh is set. A refresh that was requested before the menu existed starts its spinner
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so changes
     * made with the indicator buttons show up. Any repeat mode without its own entry checks the
     * Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        int id;
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleModeId = getShuffleMode();
                id = ((shuffleModeId == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatModeId = getRepeatMode();
                switch (repeatModeId) {
                    case OFF:		id = R.id.repeat_mode_off;		break;
                    case ONE_TRACK:	id = R.id.repeat_mode_single;	break;
                    case ALL_TRACKS:id = R.id.repeat_mode_all;		break;
                    default:		id = R.id.repeat_mode_off;		break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId())
        {
            // Shuffle choices leave handled false, so the base class also receives the item after
            // the mode has been applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat choices take effect only when a playlist exists; otherwise the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // This entry only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first because expansion replaces the list and
            // refreshPlaylistAdapter then scrolls back to listIndex.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service: its now-playing text, unless it is the no-track
            // placeholder, inside the listening_to string, followed by the item's URI when that is
            // a web URL. Without a service track the playlist's current item is used through
            // buildShareText, and as a last resort the app name fills the listening_to string.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isWebUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Track info state: showingTrackInfo is true while the info dialog is open, pendingTrackItem
     * is the item whose metadata is being fetched, trackInfoTask is the running lookup, and
     * lastErrorHtml holds the URI of the last live stream whose lookup failed. lastErrorHtml is
     * volatile so a write made on any thread is visible to the UI thread that reads it.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastErrorHtml;

    /**
     * True only when the service is connected and holds the same playlist as this screen; most UI
     * updates and service broadcasts are ignored otherwise, so playback of another list does not
     * show on these controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fills the long-press menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and the item id carries the playlist index,
     * which onContextItemSelected reads back. The ringtone entry appears only when isPhone reports
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu cm, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                cm.setHeaderTitle(item.title);
                cm.add(6, index, 0, R.string.audio_context_menu_track_info);	// getGroupID, getItemID, getOrder
            }
            else {
                cm.setHeaderTitle(R.string.audio_context_menu_title);		// shouldn't happen, but just in case
            }

            if (canSetRingtone && isPhone())
                cm.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotificationSound)
                cm.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarmSound)
                cm.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                cm.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // request codes for the permission flows
    private static final int RINGTONE_SET = 1;
    /**
     * These request codes also serve as the pending action: they go to requestPermissions and are
     * switched on in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_SOUND_SET = 2;
    private static final int ALARM_SOUND_SET = 3;

    /**
     * Dispatches on the group id; an item id of -1 is not a playlist row and goes to the base
     * class, as do unknown groups. The index is not range-checked here, instead the
     * playlist.getItem results are null-checked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        String shareText;
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int type = item.getGroupId();
        switch (type) {
            // Setting a sound first needs the system write-settings permission; without it the
            // user is sent to the settings screen and the flow resumes in onActivityResult.
            case 1:		// ringtone
                if (canSetRingtone) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(RINGTONE_SET, index);
                    else
                        requestWriteSettingsPermission(RINGTONE_SET, index);
                }
                break;
            case 2:		// notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(NOTIFICATION_SOUND_SET, index);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_SET, index);
                }
                break;
            case 3:		// alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(ALARM_SOUND_SET, index);
                    else
                        requestWriteSettingsPermission(ALARM_SOUND_SET, index);
                }
                break;
            // Sharing one row uses buildShareText for that item, or the app name when the text
            // comes out empty, and reports a missing item or playlist with a toast.
            case 4:	// share
                if (canShare) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = buildShareText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(shareIntent);
                        } else
                            Toast.makeText(this, com.selratia.assil_new.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Track info opens the progress dialog; onPrepareDialog then starts the metadata
            // lookup for pendingTrackItem.
            case 6:		// track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Play after download chains two PendingIntents: a service PendingIntent that loads
            // the saved playlist file is stored inside a PLAY intent, and that PLAY intent becomes
            // the PendingIntent the cache side fires after the download. Each uses its own request
            // code from RequestCodes.next(), so the platform treats them as distinct
            // PendingIntents. Live streams and items that are not downloadable are skipped.
            case 11:	// play after download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent afterIntent;
                        int afterRequest = RequestCodes.next();
                        Playlist autoPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.selratia.assil_new.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
                        intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                        if (autoPlaylist != null)
                            intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", autoPlaylist.id);
                        intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX", Audio542321_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                        Intent loadIntent = Audio542321_PlaylistManager.createLoadIntent(this, "Audio542321_playlist.json");
                        afterIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT", afterIntent);
                        afterIntent = PendingIntent.getService(this, afterRequest, intent, 0);
                        // With the cache service bound the download starts directly; otherwise the
                        // same request goes to AudioCacheService as a DOWNLOAD intent with
                        // AUTOPLAY true and the PendingIntent attached.
                        if (afterIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri, false, true, afterIntent);
                            else {
                                intent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                                intent.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", afterIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, com.selratia.assil_new.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Plain download without autoplay, with the same choice between the bound service and
            // a DOWNLOAD intent.
            case 12:	// download

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is done.
            case 13:	// stop downloading
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:	// play
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15:	// play cached
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and reset act only when the row is the current track of the playlist the
            // service holds, so a long press on another row cannot pause or stop what is playing.
            case 16:	// pause
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:	// stop
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Reset rewinds the service when the row is current and zeroes the stored progress
            // through setProgress2 whenever the cache service is bound; either change redraws all
            // rows.
            case 18:	// reset
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        current = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        current = true;
                    }
                    if (current) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy of the row, directly through the bound service or with a
            // DELETE intent.
            case 19:	// cancel download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(item2.uri);
                        else {
                            Intent intent = new Intent("com.selratia.assil_new.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selratia.assil_new.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Second stage of the flow, checking WRITE_EXTERNAL_STORAGE. Without it the request code and
     * index are stored, an explanation dialog is shown when the platform asks for one, and the
     * permission request carries the request code so onRequestPermissionsResult can pick the sound
     * type. With it the sound is set at once and the pending state cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only OK continues to the permission request; Cancel, any other button or
                // dismissing the dialog drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio542321.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state.
            switch (requestCode) {
                case RINGTONE_SET:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_SET:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_SET:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog; the same listener receives both buttons and tells them apart by
     * the which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Uses the pendingItemIndex stored before the request, not anything from the result. An empty
     * grantResults array, which the platform delivers when the request is interrupted, counts as a
     * denial. The pending state is cleared for every request code, including codes passed on to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SET: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_SET: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_SET: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * First stage of the flow: stores the pending action, then asks the user and opens the system
     * write-settings screen for this package with request code 50, which onActivityResult watches
     * for.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selratia.assil_new"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio542321.this.pendingRequestCode = -1;
                                Audio542321.this.pendingItemIndex = -1;
                                break;
                            default:
                                Audio542321.this.pendingRequestCode = -1;
                                Audio542321.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio542321.this.pendingRequestCode = -1;
                        Audio542321.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * From API 23 (M) the write-settings permission is granted per app in system settings and
     * checked with Settings.System.canWrite; on earlier versions true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    /**
     * Switches for the context menu entries and the share action, all on here; they are checked
     * both when the menu is built and when a choice is handled.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Dialog ids for the showDialog API: 3 is the progress dialog while metadata loads, 2 the info
     * dialog itself.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Keys in the AudioActivity preferences file; the shuffle mode is stored under PLAYLIST_MODE.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Called when a stream metadata lookup finishes, or with empty metadata when there is none;
     * the dialog work is posted to handler, which runs on the UI thread. Artist, album and year
     * are cleared because only stream details and the item's own description are shown on this
     * path.
     */
    void showTrackInfo(final AudioItem playlistItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() { public void run() {

                removeDialog(DIALOG_GET_TRACK_INFO);

                // The empty marker is compared by identity. With metadata, item title "Live" and
                // song title "Track A" give "Live", a blank line, then "Track A", and the stream
                // status lines list online state, listeners, peak, maximum and bitrate.
                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    String streamName = trackMetadata.getSongTitle();
                    if (streamName.length() > 0)
                        trackInfoTitle = playlistItem.title + lineSeparator + lineSeparator + streamName;
                    else
                        trackInfoTitle = playlistItem.title;
                    trackInfoShoutcast = getString(trackMetadata.streamStatus != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                }
                else {
                    trackInfoTitle = playlistItem.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = playlistItem.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                isNewTrackInfo(playlistItem.uri);
            }});
    }

    /**
     * The inflated content of the info dialog, set when onCreateDialog builds it and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True unless the URI equals the one recorded in lastErrorHtml after a failed lookup, so a
     * failing stream is shown without metadata instead of being queried again; a null URI never
     * counts as new.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return (uri != null && !uri.equals(lastErrorHtml));
    }

    /**
     * Texts shown in the info dialog, filled by showTrackInfo or the file metadata callback and
     * kept in the saved state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so onCreateDialog builds a fresh one next time.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            // Both OK and cancelling clear showingTrackInfo, so a later recreation does not
            // restore the dialog state.
            case DIALOG_TRACK_INFO:
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null))
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it fills the title and shows each of
     * the artist, album, year, stream status and description sections, with heading and divider,
     * only when its text is non-empty. For the progress dialog it starts the metadata lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows the track_has_no_title text instead of hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }
                View lblView = trackInfoView.findViewById(R.id.artist_heading);
                View hrView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (lblView != null) lblView.setVisibility(View.VISIBLE);
                    if (hrView != null) hrView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (lblView != null) lblView.setVisibility(View.GONE);
                    if (hrView != null) hrView.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


                lblView = trackInfoView.findViewById(R.id.album_heading);
                hrView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (lblView != null) lblView.setVisibility(View.VISIBLE);
                    if (hrView != null) hrView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (lblView != null) lblView.setVisibility(View.GONE);
                    if (hrView != null) hrView.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }



                lblView = trackInfoView.findViewById(R.id.year_heading);
                hrView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (lblView != null) lblView.setVisibility(View.VISIBLE);
                    if (hrView != null) hrView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (lblView != null) lblView.setVisibility(View.GONE);
                    if (hrView != null) hrView.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


                lblView = trackInfoView.findViewById(R.id.shoutcast_heading);
                hrView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (lblView != null) lblView.setVisibility(View.VISIBLE);
                    if (hrView != null) hrView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (lblView != null) lblView.setVisibility(View.GONE);
                    if (hrView != null) hrView.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                lblView = trackInfoView.findViewById(R.id.description_heading);
                hrView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (lblView != null) lblView.setVisibility(View.VISIBLE);
                    if (hrView != null) hrView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable, after the
                        // dialog has laid out its text, since scrollTo on an unmeasured view has
                        // no content to scroll through.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (lblView != null) lblView.setVisibility(View.GONE);
                    if (hrView != null) hrView.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Live streams use MetadataLoadTask unless a previous lookup of the same URI failed,
            // while other tracks use the asset or file metadata tasks. The item is held in a final
            // local because pendingTrackItem is cleared before or during the callbacks.
            final AudioItem playlistItem = pendingTrackItem;
            if (playlistItem != null)
            {
                if (playlistItem.type.isLiveStream()) {
                    if (isNewTrackInfo(playlistItem.uri)) {
                        pendingTrackItem = playlistItem;
                        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.Callback() {
                            public void onError(String uri, int errorCode) {
                                // remember the failing stream so it is not queried again
                                lastErrorHtml = playlistItem.uri;
                            }

                            public void onLoaded(TrackMetadata trackMetadata) {
                                showTrackInfo(playlistItem, trackMetadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(playlistItem.uri);
                    }
                    else {
                        showTrackInfo(playlistItem, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = playlistItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        // A null or empty result still opens the info dialog with the item's own
                        // title and description.
                        public void onMetadataLoaded(final TrackMetadata metadata) {
                            final AudioItem audioItem = playlistItem;
                            if (metadata == null || metadata == TrackMetadata.empty()) {
                                showTrackInfo(audioItem, TrackMetadata.empty());
                                return;
                            }
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() { public void run() {
                                    // Fills the dialog fields from the file's tags; the item title
                                    // stands in when the tags have no song title, and the stream
                                    // status section stays hidden.
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    trackInfoTitle = metadata.getSongTitle();
                                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                        trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }});
                        }
                    };
                    // Asset tracks live under the playlist's folder inside the app's assets: for
                    // folder "music" and uri "a.mp3" the path opened is "music/a.mp3". openFd
                    // throws an IOException for a missing asset, in which case the progress dialog
                    // is removed and the info dialog opens without metadata.
                    if (playlistItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackFolder = (playlist != null) ? playlist.folder : null;
                            String trackPath = playlistItem.uri;			// filename
                            if (trackFolder != null && !"".equals(trackFolder))
                                trackPath = trackFolder + "/" + trackPath;
                            task.execute(getAssets().openFd(trackPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable() { public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    showTrackInfo(playlistItem, TrackMetadata.empty());
                                }});
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(playlistItem.uri);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // simply removed.
                if (handler != null)
                    handler.post(new Runnable() { public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }});
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. The result code is ignored
     * because canWriteSettings is asked again; if allowed and an action is pending, the flow moves
     * on to the storage permission stage, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the device as a phone when it has a telephony radio of any type; a null
     * TelephonyManager is also treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService. It
     * refuses with a message when external storage is not mounted, the playlist is missing, the
     * index is invalid, the item is a live stream, or a ringtone is asked for on a device without
     * telephony.
     */
    private void setRingtone(int index, int type) {

        AudioItem item;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio542321.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio542321.this, com.selratia.assil_new.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio542321.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.selratia.assil_new.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio542321.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name of a RingtoneManager type for error messages; any other type throws
     * IllegalArgumentException, so callers must pass one of these three types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:			return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:		return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:			return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, then appends the URI for
     * web items, all inside the listening_to string. For example title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". An item without a title uses its URI, or an
     * empty string, and a null item gives the listening_to text with an empty title.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String songYear = item.year;
                boolean artistFlag = (artistName != null && artistName.length() > 0);
                boolean albumFlag = (albumTitle != null && albumTitle.length() > 0);
                boolean yearFlag = (songYear != null && songYear.length() > 0);
                if (artistFlag || albumFlag || yearFlag) {
                    title += " (";
                    if (artistFlag) {
                        title += artistName;
                        if (albumFlag)
                            title += ", " + albumTitle;
                        if (yearFlag)
                            title += ", " + songYear;
                    } else if (albumFlag) {
                        title += albumTitle;
                        if (yearFlag)
                            title += ", " + songYear;
                    } else if (yearFlag) {
                        title += songYear;
                    }
                    title += ")";
                }
                if (item.isWebUrl()) {
                    String uri = item.uri;
                    if (title.length() > 0)
                        title += " ";
                    title += uri;
                }
            } else {
                title = item.uri;
                if (title == null || title.length() <= 0)
                    title = "";
            }
        }
        return getString(R.string.listening_to, title);
    }


    /**
     * Play hands this screen's list to the service and plays its current index, or 0 without a
     * list. Prev and next go through the service only when it holds this list; otherwise they just
     * move the local current index and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int buttonId = view.getId();

            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, com.selratia.assil_new.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // state in a toast.
                Playlist.ShuffleMode shuffleModeId = getShuffleMode();
                if (shuffleModeId == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (buttonId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode repeatModeId = getRepeatMode();
                switch (repeatModeId) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring all of them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                // The STATE extra is the name of an AudioService.PlayerState constant; valueOf
                // throws on a null or unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing resets progress to 0:00 and already shows the pause button before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing runs updatePlaybackUi again, which sets the seek bar range and
                    // schedules progressUpdater.
                    case Playing:
                        updatePlaybackUi();	// start the progress updater, too
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    // Stopped resets progress and clears the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row reflects the new service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is attached; onStop sets it
                // to null.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no-track placeholder; a text arriving
                // while the service is stopped is blanked unless the title already shows the
                // placeholder.
                String nowPlayingText = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if (!"com.selratia.assil_new.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selratia.assil_new.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR changes the screen, showing its message as
                // the title; TRACK_CHANGED is not acted on.
                String message = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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
            if ("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selratia.assil_new.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // hands the freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // Gives the service the newly loaded playlist while keeping the playing track. When the
        // service's list does not match the old local one but is the same playlist as the new one,
        // the current index is carried over: the service list's index if it still points at the
        // playing item, otherwise the playing item's position in the new list, searched by item
        // and then by URI. For example service index 4 holding another item, with the playing item
        // at 7 in the new list, sets index 7. A service list of another playlist is left
        // untouched.
        if (audioService != null && currentPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.matches(playlist)) {			// audioService has a custom playlist
                    if (!svcPlaylist.isSamePlaylist(currentPlaylist))
                        return;
                    int position = svcPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(svcPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            position = currentPlaylist.indexOf(serviceItem);
                            if (position == -1)
                                position = currentPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            position = -1;
                    }
                    if (currentPlaylist.isValidIndex(position))
                        currentPlaylist.setCurrentIndex(position);
                }
                // The player state is copied so the new list reports the same state as the
                // service.
                currentPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            PlaylistStatus playlistStatus;
            Playlist.RepeatMode repeatModeId;
            Playlist.ShuffleMode shuffleModeId;
            boolean isPlaying = false;
            if ("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is computed before the local playlist is replaced: true when the
                // service has no list or already holds this screen's list, and only then is the
                // new list forced onto the service again below.
                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatModeId = getRepeatMode();
                shuffleModeId = getShuffleMode();
                Playlist currentPlaylist = Audio542321_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's list becomes the screen's list with the stored modes applied;
                    // in shuffle mode the freshly loaded order is shuffled.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatModeId;
                    playlist.shuffleMode = shuffleModeId;
                    if (shuffleModeId == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (isPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;		// start up the service, but don't start playback
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            } else if ("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatModeId = getRepeatMode();
                shuffleModeId = getShuffleMode();

                Playlist currentPlaylist = Audio542321_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatModeId;
                    playlist.shuffleMode = shuffleModeId;
                    if (shuffleModeId == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;		// start up the service, but don't start playback
                    }
                }
                // The spinner stops even when the manager has no playlist to offer.
                stopRefreshAnimation();
            } else if ("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selratia.assil_new.Audio542321.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; only an expansion error changes the
                // screen, by stopping the spinner.
                status = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (status != null) {
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the refresh icon with a ProgressBar; before the menu exists it only sets
     * refreshPending, which onCreateOptionsMenu acts on and onSaveInstanceState carries across
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Restores the refresh icon and clears any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Views looked up on first use by their setters; statusText is the last title shown and
     * survives recreation through the saved state.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Created together with the activity on the UI thread, so Runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Resyncs all controls with the service. Without a seek bar nothing is done; when the service
     * is missing or holds another list everything resets to 0:00 and the no-track title. Otherwise
     * the seek bar range becomes the track duration, position and times are filled in, the title
     * is refreshed only when it shows nothing useful, and progressUpdater is scheduled one second
     * later while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);						// hide the pause button
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            // -1 means the service has no position yet, which is shown as 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1)
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only for this screen's list; setProgress calls from the code
        // arrive with fromUser false and are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // empty
            }
        });
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load Audio542321_playlist.json, passing the maximum acceptable age; the
     * outcome comes back as one of the broadcasts registered in onStart.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selratia.assil_new.Audio542321.PlaylistManager.action.LOAD", null, this, Audio542321_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542321_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist does not travel in the intent; it is handed over as the manager's static
     * current playlist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.assil_new.Audio542321.PlaylistManager.action.SAVE", null, this, Audio542321_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542321_playlist.json");
        Audio542321_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // runs on the UI thread
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingList = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingList) {
                playButton.setVisibility(View.GONE);
            } else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run toggles the current time between visible and invisible; the controller is started
     * on pause, and resetTimeBlink stops it and leaves the time visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private CacheStateTask cacheTask;

    /**
     * True only with a bound cache service and a non-empty name whose cache file path exists on
     * disk.
     */
    private boolean isCachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache records of every playlist item with the files on
     * disk and with the service's playback state, returning whether anything changed so
     * onPostExecute can redraw the rows once. The loops check isCancelled per item, since onStop
     * cancels the task.
     */
    final class CacheStateTask extends AsyncTask<Void,Void,Boolean> {
        Audio542321 activity;

        @Override
        protected final Boolean doInBackground(Void... inputs) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepMedia = CacheSettings.isCacheEnabled();
                boolean cacheMedia = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean current;
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem servicePlaylistItem = playingThisList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int index, count = activity.playlist.size();
                    AudioItem playlistItem;
                    for (index = 0; index < count && !isCancelled(); index++) {
                        playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            current = playlistItem.isSameItem(servicePlaylistItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when keeping media is disabled or
                                    // its file is gone.
                                    if (!(keepMedia && activity.isCachedFileExists(cacheItem.fileName))) {		// no longer downloaded
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned if its file is still
                                    // present, otherwise reset to NONE.
                                    if (keepMedia && activity.isCachedFileExists(cacheItem.fileName))		// still downloaded -- pin it
                                        activity.audioCacheService.setPinned(uri, true);
                                    else	// no longer downloaded
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // A QUEUED entry starts downloading when automatic download is on;
                                // a PLAYING or STREAMING mark on anything but the service's
                                // current item of this list becomes STOPPED.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (cacheMedia && itemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        activity.audioCacheService.download(playlistItem.uri);
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !current)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its state unchanged.
                            if (playingThisList && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run; playback marks are left
                    // as they are.
                    AudioItem playlistItem;
                    int index, count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (keepMedia && activity.isCachedFileExists(cacheItem.fileName)) {
                                        // still downloaded
                                    }	else {	// no longer downloaded
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepMedia && activity.isCachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setPinned(uri, true);
                                    else	// no longer downloaded
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * SHUFFLE gets the active tint; any other mode resets the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleModeId) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleModeId) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));	// reset it to regular shuffle icon
                    imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));	// reset it to regular shuffle icon
                    imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint; OFF and anything else use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatModeId) {
        // set the repeat mode indicator
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatModeId) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));	// reset it to regular repeat icon
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));	// show the repeat single song icon
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));	// reset it to regular repeat icon
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));	// reset it to regular repeat icon
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Toast statusToast = null;

    /**
     * Reuses one Toast so quick mode changes replace the message instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * Records the text in statusText even when no title view exists, because the state checks and
     * the saved instance state read statusText.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    private void resetTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the position every second and reschedules itself only while the service is playing, so
     * it stops by itself after pause or stop, and also once onStop clears seekBar. A -1 position
     * goes to setProgress, which clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
