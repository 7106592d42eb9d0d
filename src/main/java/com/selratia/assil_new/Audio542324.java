/*
 * Runs a screen that lists one playlist of audio tracks and drives a bound AudioService through a
 * player bar, per-track context menus and options-menu actions. onCreate either builds the
 * playlist from resource arrays or asks Audio542324_PlaylistManager to load or expand it in the
 * background; the manager answers with local broadcasts that replace the playlist field and pass
 * it to the service. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters, so updates arrive only while the screen is started. Shuffle and repeat
 * modes persist in shared preferences. Setting a track as a system sound goes through a permission
 * flow that parks the request in two fields.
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
import android.content.res.Resources;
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
 * Serves as the click listener for the player-bar buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so all three kinds of callback work on the same playlist and
 * audioService fields.
 */
public class Audio542324 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the helper accepts this activity under the
        // "material" key; the helper is a static instance shared by every Audio542324 object.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        // Parent activity class names come from the activity_000_classes string-array resource,
        // not from code, so changing the parent chain means editing that array.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView. It is replaced by a new object when the manager
     * broadcasts a loaded or expanded list, or when the connected service already holds the same
     * playlist, so callers must re-read the field rather than keep a copy.
     */
    private Playlist playlist;

    // Cached player state - restored when activity is shut down and returned to.
    private String statusText;

    // Request codes for permissions.
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code and track index parked while a rationale dialog or the system settings screen
     * is up; -1 in either means nothing is pending. Both are written to the instance state, so
     * recreation keeps a request alive.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Context menu group ids.
    private static final int GROUPID_RINGTONE = 1;
    /**
     * A context menu item's group id names the action, and its item id carries the track index, so
     * onContextItemSelected switches on the group and uses the item id as the playlist index.
     */
    private static final int GROUPID_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_PLAY_AND_CACHE = 11;
    private static final int GROUPID_DOWNLOAD = 12;
    private static final int GROUPID_MARK_FOR_CACHING = 13;
    private static final int GROUPID_PLAY = 14;
    private static final int GROUPID_PLAY_STREAM = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_RESET_POSITION = 18;
    private static final int GROUPID_DELETE_CACHED_FILE = 19;

    /**
     * Set when the refresh spinner is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu shows the spinner once it has found the item. It survives recreation
     * through the instance state.
     */
    private boolean progressPending;
    /**
     * True when the playlist is expandable; decides in onCreateOptionsMenu whether the refresh
     * item is kept or removed.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item from the most recently built options menu, or null when it was removed;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshItem;

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Player-bar background color. It stays 0 until onToolbarSwatchReady receives a value other
     * than -1.
     */
    private int swatchColor;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * These four flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Config properties.
    int appIndex = -1;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * One Toast is reused by showToast, so a fast series of mode changes replaces the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // Colors to indicate a track is selected or not.
    private int selectedColor = 0xdfffffff;
    /**
     * Both start equal and are overwritten by applyColors. selectedColor tints active controls,
     * and unselectedColor tints the shuffle and repeat indicators while their mode is off.
     */
    private int unselectedColor = 0xdfffffff;

    //=====================================

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection for AudioCacheService. The binder is a ServiceBinder whose serviceRef yields the
     * service instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)cacheServiceBinder.serviceRef.get();
            cacheBound = true;

            // Selects audio_cache.dat first, then calls loadAndMerge with this activity's own
            // cache file name, in that order.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio542324_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the callback reference, but audioCacheService keeps its
            // last value; the rest of the class tests audioCacheService for null, not cacheBound.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    private AudioCacheCallbacks cacheBinder;

    //=====================================

    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
     * runs. onStart tests both so one start binds at most once, and onStop unbinds when either is
     * set so that a pending bind is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * In-process broadcast bus used for every receiver in this class; it is set in onCreate,
     * before onStart registers anything through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Service connections.
    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connection the bar is redrawn first, then the service's playlist is reconciled with
        // this screen's list, then any pending auto-play runs, and finally the mode icons are
        // refreshed.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // serviceRef.get() can yield null, so audioService may still be null after this; the
            // checks below allow for that.
            ServiceBinder playerBinder = (ServiceBinder)binder;
            audioService = (AudioService)playerBinder.serviceRef.get();
            serviceBound = true;

            // Paused playback of this same playlist shows the current time blinking, as the Paused
            // state broadcast does.
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            // Three cases: the service has no tracks, so it adopts this list; it holds the same
            // playlist, so this screen adopts the service's object and both read one list; or it
            // holds a different list, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    // Initialize the AudioService playlist from
                    // the main UI playlist.
                    audioService.setPlaylist(playlist);
                    // Hands the list over with start index 0 and auto-play off; any playback is
                    // requested separately below through playTrackAt.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playlist2)) {
                        // Take over the AudioService playlist.
                        playlist = playlist2;
                        // Sharing the service's object means the index and state the service
                        // changes are seen directly by this screen; the adapter is pointed at it
                        // below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // And since we've changed the Playlist, force the adapter
                        // to refresh the list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }

                // And play it if requested.
                if (autoPlayTrack >= 0) {
                    // An AutoPlayTrack index from the launching intent takes priority over
                    // playFirstPending; both are cleared once acted on, so a later reconnect does
                    // not start the track again.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending ) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Redrawn last because the playlist field may have been replaced above.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Receiver for messages sent by AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service holds a different playlist, so playback of
         * another list never changes this player bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service has to send a valid
                // PlayerState name with each STATE_CHANGED.
                AudioService.PlayerState stateVal = AudioService.PlayerState.valueOf(stateName);
                switch (stateVal) {
                    // Preparing shows the Pause button, ends any blink and resets the bar and time
                    // to zero before the new track's position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingVisibility(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows Play, and clears the title unless it already
                    // shows the no-track text, which is then kept.
                    case Stopped:
                        resetProgress();
                        // Show the Play button.
                        setPlayingVisibility(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws the bar through updatePlayerUi, which also starts the
                    // once-a-second progress loop.
                    case Playing:
                        // Update the seek bar.
                        updatePlayerUi();
                        setPlayingVisibility(true);
                        stopBlink();
                        break;
                    // Paused shows Play and starts the blinking time label.
                    case Paused:
                        // Update the Pause button.
                        setPlayingVisibility(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update the adapter to reflect Playing / Paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the adapter can show each row's
                // playing or paused status.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the seek bar, whose maximum was set from the
                    // service duration, and into the time label; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track string. A non-empty text is blanked
                // when the player is stopped and the label currently shows something other than
                // the no-track string.
                String nowPlayingText = intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                // Update the text label.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        // Don't set the track title when it's not loading a track.
                        AudioService.PlayerState state = audioService.getState();
                        // Example: the label shows a finished track's title and the player is
                        // Stopped, so a new text arriving now is replaced with an empty string; if
                        // the label showed the no-track text, the new text is shown.
                        if (state == AudioService.PlayerState.Stopped &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.selratia.assil_new.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the track title; a missing extra leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it and onStop unregisters
     * it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for messages sent by AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Receiver for messages sent by SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selratia.assil_new.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered and cleared together with the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the outcome of background load, expand and save requests; the new list is read from
     * the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds the old one, so a service on another playlist is left alone below.
                boolean audioServiceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, so the user's stored choice overrides whatever the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542324_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Shuffle reorders the freshly loaded list; a sequential list keeps the order
                    // it was loaded in.
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    // Service sync comes before the adapter refresh so the loaded list already
                    // carries the service's current index and state when it is displayed.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    // Writes the list back through the manager; savePlaylist first makes this list
                    // the manager's current playlist.
                    savePlaylist();

                    // When the service had no list or held the old one, it is pointed at the new
                    // list with start index 0; syncServicePlaylist may already have done this.
                    if (audioServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the list is expanded from the resource arrays
                // instead, which also shows the refresh spinner.
                expandPlaylist();
            }
            else if ("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, but nothing is saved here, since
                // expandPlaylist asked the manager to save after expanding; the spinner is hidden
                // at the end.
                boolean audioServiceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio542324_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (audioServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no list, so the spinner never stays up after
                // an expansion reply.
                hideRefreshProgress();

            }
            else if ("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (null != statusStr) {
                    // valueOf throws on a status name that PlaylistStatus does not contain.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only an expansion failure needs UI work: it ends the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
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

    /**
     * Registered and cleared together with the other receivers in onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    //=====================================

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * trackTitleView and seekBar are set to null in onStop and looked up again on demand; the time
     * labels and buttons stay cached for the life of the activity.
     */
    private TextView trackTitleView;

    /**
     * Polls the service once a second while it plays. Each run copies the position into the bar
     * and label and reposts itself only while playing, so the loop ends by itself after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // A null seekBar, as after onStop, ends the loop because nothing is reposted.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1 as given, which the
                    // widget clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Posted on the seek bar view, so the next run happens on the main thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // BlinkController provides the blinking current time, toggling
    // its visibility at regular intervals.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible to the time label and then flips it, so successive ticks
        // alternate between visible and invisible; with no label yet, the flag is not flipped.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity object is constructed on the main thread, so runnables posted to
     * it may touch views; showTrackInfo and the metadata error paths post through it.
     */
    private final Handler handler = new Handler();

    // Track to play once the service is bound.
    private int autoPlayTrack = -1;
    /**
     * When true, refreshAdapter or the service connection plays track 0 once both the playlist and
     * the service exist; it is cleared after use.
     */
    private boolean playFirstPending;

    //=====================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542324_activity_title);
    }

     @Override
     protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //=====================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542324_activity_title);

        // Inflate the player controls included in the layout.
        // Set the ViewStub's layout resource ID...
        ViewStub playerLayoutStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerLayoutStub != null) {
            // NO_ID keeps the id declared by the inflated layout's root instead of renaming it.
            playerLayoutStub.setLayoutResource(R.layout.music_controls);
            playerLayoutStub.setInflatedId(View.NO_ID);
            View inflated = playerLayoutStub.inflate();
            if (inflated == null) {
                // Hide the ViewStub.
                playerLayoutStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet; setPlayingVisibility uses the same lazy
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
        // Every player-bar button routes to onClick, which tells them apart by view id; a button
        // missing from the layout is simply not wired.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // Initialize the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change, which suits a
        // list whose contents are swapped wholesale.
        boolean hasFixedSize = true;
        recyclerView.setHasFixedSize(hasFixedSize);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the app name index is used for the fallback share text.
        if (appIndex == -1) {
            appIndex = AppUtils.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog contents, spinner and refresh flags and any parked
        // permission request; the keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata lookup that was under way counts as restoring track info, which below
            // makes the playlist load ignore the saved file's age.
            if (gettingTrackItem != null) {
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
            if (statusText != null) {
                // setTrackTitle also writes statusText, so the restored label is saved again on
                // the next onSaveInstanceState.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not start
        // the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the list later.
        if (!Audio542324_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is requested from the manager's saved file; otherwise the list is
            // built right here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio542324_track_types,
                    R.array.Audio542324_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If maxAgeMsecs is zero, the list is loaded regardless of its age.
                long maxAgeMsecs = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                // With no dialog being restored the age limit is 24 * 60 * 60 * 1000 = 86,400,000
                // ms; a PLAYLIST_NOT_LOADED reply makes the receiver expand the list instead.
                loadPlaylist(maxAgeMsecs);
            }
            else {
                // Uses the same path, source, modes and owner class as expandPlaylist, so both
                // routes describe the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio542324/playlist_983673_841869_542324";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio542324_track_files,
                    R.array.Audio542324_track_titles, R.array.Audio542324_track_descriptions,
                    R.array.Audio542324_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                // The built list is shown at once through refreshAdapter, since no manager
                // broadcast follows on this route.
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start still works out expandability and the
            // refresh action; after recreation those flags came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio542324_track_types, R.array.Audio542324_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio542324_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        //-----------------------------------------------------------

        // Set the volume controls to affect music/media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the toolbar theme's text color.
        applyColors(-1);
    }

    // Colors the player controls; -1 selects the toolbar theme's color.
    private void applyColors(int selectedColor) {
        // With -1 and no toolbar theme attribute, selectedColor keeps its previous value.
        if (selectedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.selectedColor = selectedColor;
        }
        // unselectedColor starts equal to selectedColor and becomes the theme's secondary text
        // color when a toolbar theme exists.
        unselectedColor = this.selectedColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            unselectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.selectedColor);
        }

        // Colorize the player control icons.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon in the given color while keeping the drawable's own alpha, so
            // the shape stays and only the color changes.
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.selectedColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.selectedColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Shuffle and repeat start in the inactive color; updateShuffleIcon and
            // updateRepeatIcon switch them to selectedColor when their mode is on.
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.selectedColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // -1 means no swatch: the bar background stays as it is, but the controls are still
        // recolored from defaultColor, and a defaultColor of -1 again falls back to the toolbar
        // theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyColors(defaultColor);
    }

    private static String getEventName() {
        // Lower-casing the fixed "Audio" label gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a preference changed on another screen applies when this one
        // comes back.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. BIND_AUTO_CREATE creates the service if it is not running,
        // and the START action and player type 0 travel in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selratia.assil_new.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so a second onStart
        // before onStop registers nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.broadcast.STATE_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            filter.addAction("com.selratia.assil_new.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selratia.assil_new.Audio542324.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If no service reference exists yet, this shows the idle bar until onServiceConnected
        // redraws it.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status expands again and a SAVED status
        // reloads with the one-day limit; other statuses leave the current list in place.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio542324_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 still fits in an int before it is widened to
                // long for loadPlaylist.
                long maxAgeMsecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMsecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position on every pause, so the next refreshAdapter scrolls back to it.
        saveListState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only while
        // a configuration change is being handled.
        configRetained = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio542324_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist so that it doesn't need to be reloaded on restart.
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next isCancelled check, and onPostExecute is
        // not called for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether connected or still binding, so a bind still in progress is released too;
        // both flags are reset for the next onStart.
        if (serviceBound || serviceBinding) {
            this.unbindService(playerConnection);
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
        // Dropping these two cached views ends the progress loop and makes the next updatePlayerUi
        // and setTrackTitle look them up fresh.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a menu rebuilt later does not show the spinner on its
        // own.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {

        // If track info was still being loaded, cancel it.
        if (trackInfoTask != null) {
            // Cancelling stops a pending metadata result from opening the info dialog on a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        // The service keeps running independently; this only drops the reference.
        audioService = null;

        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);

        // The pending metadata item is saved only while a lookup runs; onCreate treats its
        // presence as a track-info restore.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh and expandability flags and the parked permission request are saved
        // so onCreate can continue exactly where the screen stopped.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    //=====================================

    private void expandPlaylist() {
        // Use PlaylistManager to expand the playlist in the background.
        Intent intent = new Intent("com.selratia.assil_new.Audio542324.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542324_PlaylistManager.class);

        // Seeds the manager with a list built without tracks but carrying the path, modes and
        // owner class, before the service starts; the manager's current playlist is what its
        // EXPAND handling works on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio542324/playlist_983673_841869_542324";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio542324_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids are passed, not the arrays themselves; the manager reads the arrays.
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542324_track_files);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542324_track_titles);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542324_track_descriptions);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542324_track_types);

        // The same file name is used by loadPlaylist and savePlaylist, and SAVE_AFTER_EXPANDING
        // asks the manager to write the expanded list to it.
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542324_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner shows now and is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING reply,
        // or by onStop.
        showRefreshProgress();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context and both listeners;
        // later calls swap the playlist into the existing adapter.
        boolean forceRefresh = recyclerView.getAdapter() == null;
        if (forceRefresh) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio542324);
            recyclerView.setAdapter(adapter);

        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file where saveListState stores LIST_INDEX;
        // the saved row is scrolled to, or row 0 if nothing was saved.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play needs both a playlist and the service; this method and
        // onServiceConnected each try, so whichever runs second starts the track.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: the track plays when the service is stopped, or paused
                // on another playlist. A service that is playing, or paused on this list, keeps
                // going and the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !isThis) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstPending) {
                    return;
                }
                boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThis) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index first, then gives the whole list to the service and sends a
     * play intent carrying the index. A null item from the adapter, or no service, stops the
     * request after the index has moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached label makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not bound, the same intent is used to bind; the bar is then
            // redrawn from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes, separate from getPreferences, which
     * holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.selratia.assil_new.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the screen's list, redraws the icon and persists the
     * mode name, then shows the toast if non-empty text was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Persist the mode so it is read at startup.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list, redraws the icon, persists the
     * name and shows the toast if non-empty text was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the screen's list each time; choosing SEQUENTIAL only
            // sets the mode and leaves the order to Playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // A service list whose order already matches the screen's list is not shuffled again; any
        // other service list gets its own shuffle.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = playlist != null ? audioServicePlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    // Re-shuffle the list.
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the persisted repeat mode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String modeStr = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws on an unknown stored name, so only enum names may be written under
            // REPEAT_MODE; setRepeatMode writes name().
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        // The fallbacks apply only when there is no preferences object, because a stored or
        // default name always yields a mode.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the persisted shuffle mode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String modeStr = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as for repeat: only enum names may be stored under PLAYLIST_MODE, which
            // setShuffleMode writes with name().
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);

        }
        // Reached only without a preferences object; then the list's mode, the service's mode or
        // SEQUENTIAL is used, in that order.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // The platform doesn't store the scroll position.
    private void saveListState() {

        // Example: if the first fully visible row is 7, LIST_INDEX becomes 7; when no row is fully
        // visible the result -1 is stored as 0.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        // Also records the list's player state name and current index under
                        // playerState and currentTrack.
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

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while the refresh action is wanted, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Highlight the proper checkbox.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = submenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, leaves the repeat-off item checked.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = submenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {


            // Saves the scroll position before the new expansion replaces the adapter's list.
            case R.id.refresh:
                // Force re-expansion of the current Playlist.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle items leave handled false, so the superclass also receives them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; without one they go
                // to the superclass and no mode is set.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Sends the service's stop action; the item counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            // The text is built from the service's now-playing text plus a web track's URL;
            // failing that, from the list's current item; failing both, a generic line with the
            // app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    // Also share the URL of a remote track.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;

        }
        // Items handled here are not passed on; any other item goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Key for the first visible row in getPreferences; saveListState writes it and refreshAdapter
     * reads it.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * True while the info dialog is up; cleared by its OK button or by cancelling, and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    //=====================================

    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity the task reads; doInBackground dereferences it without a check, so it must
         * be set before execute.
         */
        Audio542324 activity;

        /**
         * Walks the playlist off the main thread and reconciles each track's cache entry with the
         * files on disk and with what the service plays; returns whether any entry changed so
         * onPostExecute can redraw the rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentAudioItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int audioCount = activity.playlist.size();
                    // The loop also ends early once cancel has been called.
                    for (int i = 0; i < audioCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameItem(currentAudioItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Remove from cache if it's no longer wanted, or if the file
                                // was deleted by some external method.
                                if (cacheItem.pinned) {
                                    // With caching disabled a pinned entry counts as having no
                                    // file and is unpinned.
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Resume queued downloads; playback states of other tracks are stopped.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry restarts its download only when auto-download is
                                // on and the track is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !currentItem)) {
                                    // Example: an entry left in PLAYING or STREAMING while the
                                    // service has moved to another track or list is marked
                                    // STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The track the service is on becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is skipped
                            // without setting the change flag.
                            if (playingThis && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Remove from cache if it's no longer wanted, or if the file
                    // was deleted by some external method.
                    int audioCount = activity.playlist.size();
                    // Without a service only the file checks run; entries needing no change hit
                    // continue, so only real updates set the flag.
                    for (int i = 0; i < audioCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                    } else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the rows as they are.
            boolean cacheChanged = (Boolean)result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Running metadata lookup; cancelled from onDestroy and from the progress dialog's cancel
     * listener.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; set by the context menu before the progress dialog opens,
     * read in onPrepareDialog and saved across recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * URI of the last track whose metadata came back empty; hasChangedHtml compares against it so
     * the same live stream is not queried again.
     */
    volatile String lastHtml;

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with an empty file name; otherwise tests the path the
        // service maps the name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Only acts when the time label exists, and forces it visible so stopping never leaves it
        // hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The bar is looked up if onStop dropped it; the time label is reset even when no bar is
        // found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the loaded playlist to the AudioService, keeping the current track
    // when the service is playing the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist loadedAudioPlaylist = audioService.getPlaylist();
            if (loadedAudioPlaylist != null) {
                // When the service list already matches the screen's list, only the player state
                // is copied. Otherwise the loaded list must be the same playlist as the service's,
                // or the service is left untouched.
                if (!loadedAudioPlaylist.matches(playlist)) {
                    if (!loadedAudioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Prefers the service list's current index. If that is -1 or points at another
                    // item than the one playing, the playing item is searched in the loaded list,
                    // first as an item and then by URI; e.g. service index 3 but the track now at
                    // 5 gives index 5.
                    int index = loadedAudioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loadedAudioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioPlayingItem = audioService.getCurrentItem();
                        if (audioPlayingItem != null) {
                            index = loadedPlaylist.indexOf(audioPlayingItem);
                            if (index == -1) {
                                // Fall back to searching just by URL.
                                index = loadedPlaylist.indexOfUri(audioPlayingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that stays -1 fails isValidIndex, so the loaded list keeps its own
                    // current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's state, so the rows show the right
                // playing or paused status.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showRefreshProgress() {
        if (refreshItem != null) {
            // A ProgressBar as the action view replaces the refresh icon until hideRefreshProgress
            // restores it.
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressPending = false;
        } else {
            // Delay showing the refresh progress until the item
            // can be obtained.
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Rebuilds the bar from the service. While the service holds this playlist it sets range,
     * position, times and title and listens for drags; otherwise it resets everything to the idle
     * no-track state.
     */
    private void updatePlayerUi() {
        // Looked up on each call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so positions from the service map straight onto
                    // the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the label is not cached yet or shows no text
                    // or the no-track text, so text set by a broadcast, such as an error, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // -1 means the duration is unknown, so the total shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTime(totalTime);
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // If playing, schedule a callback that updates the
                    // progress bar every second.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater keeps reposting
                        // itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service holds this
                        // playlist; the time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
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
                // Shows Pause while playing and Play otherwise.
                setPlayingVisibility(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so none keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // An expandable playlist is loaded, expanded and saved in the background by PlaylistManager.
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    private void loadPlaylist(long maxAgeMsecs) {
        // Asks the manager to load the saved JSON file no older than maxAgeMsecs; the reply
        // arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.selratia.assil_new.Audio542324.PlaylistManager.action.LOAD", null, this, Audio542324_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542324_playlist.json");
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selratia.assil_new.Audio542324.PlaylistManager.action.SAVE", null, this, Audio542324_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", "Audio542324_playlist.json");
        // The manager saves its current playlist, so this list is set as current before the
        // service starts.
        Audio542324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayingVisibility(boolean playing) {
        // Pause shows only when playing and the service holds this playlist, otherwise Play shows;
        // when both buttons exist exactly one is visible.
        boolean show = playing && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Means the service holds this playlist, not that audio is playing: a paused or stopped
        // service on the same list also counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; any other mode falls
            // into SEQUENTIAL, which resets both drawable and tint.
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Each mode sets both drawable and tint; a mode not listed falls into the OFF case.
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
                    // with selectedColor.
                    imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            // The toast is created once with empty text and later only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //=====================================

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // The adapter passes the row index as itemId; it is reused as every menu item's id so
        // onContextItemSelected knows the track.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem mediaItem = playlist.getItem(itemId);
            if (mediaItem != null) {
                menu.setHeaderTitle(mediaItem.title);
                // Track info is offered only when the row's item exists; otherwise a generic
                // header is used.
                menu.add(GROUPID_TRACK_INFO, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (isPhoneCapable()) {
                    menu.add(GROUPID_RINGTONE, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(GROUPID_NOTIFICATION_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUPID_ALARM_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUPID_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // -1 means no track id, so the item is left to the superclass.
        if (itemId != -1) {

            switch (item.getGroupId()) {
                case GROUPID_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // From API level M on, writing system sounds needs the write-settings
                        // grant; without it the request first goes through
                        // requestWriteSettingsPermission, which resumes it after the settings
                        // screen.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                }

                case GROUPID_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                }

                case GROUPID_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                }

                // Shares a line about the chosen track; a missing item or playlist shows an error
                // toast instead.
                case GROUPID_SHARE: {
                    Intent sendIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                String message = nowPlayingText;
                                if (nowPlayingText.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Builds a PendingIntent that later plays the track through AudioService, carrying
                // the playlist id and a second PendingIntent that reloads the list, and gives it
                // to the cache service to run after downloading; without a bound cache service the
                // same goes in a DOWNLOAD intent.
                case GROUPID_PLAY_AND_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // RequestCodes.next gives the play and the reload PendingIntents
                            // separate request codes.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.selratia.assil_new.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX", Audio542324_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio542324_PlaylistManager.createLoadIntent(this, "Audio542324_playlist.json");
                            intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queues a download of a downloadable, non-live track, through the bound cache
                // service or, failing that, a DOWNLOAD intent with auto-play off.
                case GROUPID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Calls cancelDownload for the track's URI on the bound cache service; without a
                // bound service nothing happens.
                case GROUPID_MARK_FOR_CACHING: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both play groups start the track through playTrackAt.
                case GROUPID_PLAY:
                case GROUPID_PLAY_STREAM: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Deletes the track's cached file, through the bound service or a DELETE intent.
                case GROUPID_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.selratia.assil_new.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selratia.assil_new.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Pauses only when the row is the current track of the playlist the service holds.
                case GROUPID_PAUSE: {
                    if (audioService != null && playlist != null) {
                        Playlist curPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(curPlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                case GROUPID_STOP: {
                    if (audioService != null && playlist != null) {
                        Playlist curPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(curPlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                }
                // The current track is rewound in the player and its stored position zeroed; any
                // other track only has its stored position zeroed, which needs the cache service.
                case GROUPID_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        Playlist curPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(curPlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Reset the stored position to 0.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            handled = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                handled = true;
                            }
                        }
                        // Rows are redrawn only when a position was actually reset.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Opens the progress dialog; onPrepareDialog then starts the lookup for
                // gettingTrackItem.
                case GROUPID_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(itemId);
                        if (mediaItem != null) {
                            gettingTrackItem = mediaItem;
                            showDialog(DIALOG_ID_GET_METADATA);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        // Every group handled here returns true, even when a guard skipped the action.
        return true;
    }

    /**
     * Parks the request, then either asks for storage write access, with a rationale dialog when
     * the platform suggests one, or, when access is already granted, sets the sound at once and
     * clears the parked request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio542324.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the parked request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String prompt = getString(
                        R.string.file_save_permission_request);
                showRationaleDialog(prompt, clickListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Maps each request code to its RingtoneManager type; an unknown code does nothing but
            // still clears the parked fields.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_SET_ALARM_SOUND: {
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showRationaleDialog(String prompt,
                                     DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on the button id; back or a tap outside
        // goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The parked track index is used because the result carries only the request code; an
        // empty result array counts as denied.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, setRingtone can proceed.
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, setRingtone can proceed.
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, setRingtone can proceed.
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The parked request is cleared whatever the outcome, including for codes passed to the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the write-settings screen opened from requestWriteSettingsPermission;
     * onActivityResult matches on it.
     */
    final int REQUEST_OVERLAY_PERMISSION = 50;

    /**
     * Parks the request and explains the need; OK opens this package's write-settings screen, and
     * onActivityResult resumes the parked request on return.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.selratia.assil_new"));
                        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String prompt = getString(
                R.string.write_settings_permission_request);
        showRationaleDialog(prompt, clickListener, cancelListener);

    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API level M there is no runtime check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Receives the lookup result; clears the task fields at once, then on the main thread swaps
     * the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata mediaResult) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio542324.DIALOG_ID_GET_METADATA);
                    setTrackInfo(audioItem, mediaResult);
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    // An empty result records the URI in lastHtml, so asking again for the same
                    // live stream skips the lookup and shows empty data.
                    if ((mediaResult == null || mediaResult == TrackMetadata.empty()) && hasChangedHtml(audioItem.uri)) {
                        lastHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, TrackMetadata mediaResult) {
        // TrackMetadata.empty() is compared by identity, so only null or the object empty()
        // returns counts as no result.
        if (mediaResult != null && mediaResult != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            String name = mediaResult.getSongTitle();
            if (name.length() > 0) {
                // Example: item title "Live" and song title "Tune" give "Live", two line
                // separators, then "Tune"; an empty song title leaves just "Live".
                trackInfoTitle = audioItem.title + separator + separator + name;
            } else {
                trackInfoTitle = audioItem.title;
            }

            // One line each for online state, current and unique listeners, peak, maximum and
            // bitrate; a streamStatus of 0 shows offline.
            trackInfoShoutcast =
                    getString(mediaResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, mediaResult.currentListeners, mediaResult.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, mediaResult.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, mediaResult.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, mediaResult.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on every call, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean hasChangedHtml(String html) {
        // A null URI never counts as changed.
        boolean changed = html != null && !html.equals(lastHtml);
        return changed;
    }

    /**
     * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one.
     */
    protected static final int DIALOG_ID_TRACK_INFO = 2;
    protected static final int DIALOG_ID_GET_METADATA = 3;

    /**
     * Content view of the info dialog, kept so onPrepareDialog and onSaveInstanceState can reach
     * its fields and scroll view.
     */
    private View trackInfoView;
    /**
     * Text for each section of the info dialog; saved and restored with the instance state so a
     * recreated dialog shows the same content.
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
        switch (id) {
            // Only the empty view is created here; its text is filled each time in
            // onPrepareDialog.
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio542324.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio542324.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_ID_GET_METADATA: {
                // An indeterminate spinner; cancelling it aborts the lookup and removes the dialog
                // so it is built fresh next time.
                ProgressDialog progressDialog = new ProgressDialog(Audio542324.this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_ID_GET_METADATA);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Each section follows one pattern: shown with its heading and line when its text
                // is non-empty, hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the no-title label instead of an empty field.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            String label = getString(R.string.track_has_no_title);
                            textView.setText(label);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out,
                            // restoring the saved offset.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            case DIALOG_ID_GET_METADATA: {
                // The lookup starts here each time the progress dialog is prepared, choosing a
                // task by track kind: live stream, bundled asset or other file.
                final AudioItem mediaItem = gettingTrackItem;
                if (mediaItem != null) {
                    boolean streaming = mediaItem.type.isLiveStream();
                    if (streaming) {
                        // A stream whose last lookup came back empty is not queried again; empty
                        // info is shown straight away.
                        if (hasChangedHtml(mediaItem.uri)) {
                            gettingTrackItem = mediaItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata result) {
                                    showTrackInfo(mediaItem, result);
                                }
                            };
                            MetadataLoadTask streamTask = new MetadataLoadTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{mediaItem.uri});
                        }
                        else {
                            TrackMetadata mediaResult = TrackMetadata.empty();
                            showTrackInfo(mediaItem, mediaResult);
                        }
                    } else {
                        gettingTrackItem = mediaItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata result) {
                                showTrackInfo(mediaItem, result);
                            }
                        };
                        // Asset names are made relative to the playlist's folder when it has one,
                        // e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
                        if (mediaItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = mediaItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // the catch below turns into an error toast.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // On failure the task fields are cleared first, then the dialog is
                                // removed and a toast posted on the main thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Audio542324.DIALOG_ID_GET_METADATA);
                                            String msg = getString(R.string.error_could_not_get_selected_item);
                                            Toast.makeText(Audio542324.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{mediaItem.uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to look up, so the dialog is removed with
                    // an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Audio542324.DIALOG_ID_GET_METADATA);
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio542324.this, msg, Toast.LENGTH_LONG).show();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Resumes the parked request only if write access is now granted and both parked values
        // are set; on denial the request is dropped.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // Defaults to true when no TelephonyManager is available.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // This is a Wi-Fi-only device or other non-phone device.
            result = false;
        }
        return result;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone-capable device; each failure shows its own toast, and
     * success hands the item, folder and type to SetRingtoneService.
     */
    private void setAudioAs(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem mediaItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (mediaItem != null) {
                    boolean isLiveStream = mediaItem.type.isLiveStream();
                    if (!isLiveStream ) {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Audio542324.this, SetRingtoneService.class);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", mediaItem);
                            String folder = playlist.folder;
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else {
                        // getTypeLabel throws for any type other than the three RingtoneManager
                        // types used here.
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(Audio542324.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio542324.this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio542324.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(Audio542324.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, appends the URI for web tracks,
     * falls back to the bare URI without a title, and wraps the result in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "T", no artist, album "B", year "Y" gives "T (B, Y)"; a title
                // with none of the three gives just "T".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = trackTitle;
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            nowPlayingText += album;
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = trackTitle;
                }

                if (audioItem.isWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        String result = getString(R.string.listening_to, nowPlayingText);
        return result;
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id; a null view does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the list to the service and asks it to play the list's current index,
                // or 0 without a list.
                if (audioService != null) {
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
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and Next go to the service only while it holds this playlist; otherwise
                // they just move the list's current index and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                switch (repeatMode) {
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

    private void setTotalTime(String text) {
        // The label is found once and cached; a missing label leaves the text unset.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the label cannot be found, since it is what gets saved
        // and compared elsewhere.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

}
