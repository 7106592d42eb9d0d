/*
 * Runs the audio player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the player's state in the play, pause, seek and title controls. Tracks
 * come from resource arrays. They are either built into a Playlist directly or loaded and expanded
 * by the Audio542326_PlaylistManager service, whose results come back as local broadcasts and are
 * handed to the player through applyLoadedPlaylist. Shuffle and repeat choices live in shared
 * preferences and are read again on each query, so the preferences, the activity's list and the
 * service's list stay aligned. Row context menus open a track info dialog backed by metadata
 * tasks, set tracks as ringtones through a permission flow and SetRingtoneService, share text, and
 * issue cache and playback commands. onStart binds the service and registers receivers, and onStop
 * saves, unbinds and unregisters in reverse.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both the row-click and the context-menu
 * listener of PlaylistAdapter; updateAdapter passes this activity in all three roles.
 */
public class Audio542326 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Static helper shared by every instance; isParentReachable delegates to it with the
     * "material" style name.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Builds the analytics event name by lowercasing "Audio", which yields "audio_event".
     */
    private static String eventName() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track info
     * dialog and its scroll position survive recreation.
     */
    private static final String SIS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /**
     * Holds lastFailedUrl; the key after it holds the pendingItem parcelable, which marks a
     * metadata fetch that was in progress.
     */
    private static final String SIS_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SIS_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SIS_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SIS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SIS_PERMISSION_REQUEST_CODE = "PermissionRequestCode";
    private static final String SIS_PERMISSION_REQUEST_VALUE = "PermissionRequestValue";
    private static final String SIS_STATUS_TEXT = "StatusText";

    /**
     * Row index to start playing, read from the launching intent only on a fresh start, never
     * after recreation.
     */
    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog each
     * time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * PLAYLIST_NAME is the builder path that identifies this list; PLAYLIST_FILENAME is the file
     * the manager service loads and saves it from.
     */
    private static final String PLAYLIST_NAME = "Audio542326/playlist_983673_841869_542326";
    private static final String PLAYLIST_FILENAME = "Audio542326_playlist.json";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; passed as the maximum age of a saved playlist when
     * loading it.
     */
    private static final long MAX_LOAD_MILLISECS = 1000 * 60 * 60 * 24;   // 24 hours

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Mirrors the last text given to setTrackTitle; the receivers and updatePlaybackUi compare it
     * with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private int swatchColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameId; share actions use it for the
     * fallback app name text.
     */
    int stationIndex = -1;
    /**
     * Pending sound request: the permission request code and the row index it applies to, with -1
     * in either meaning none. Both are saved in the bundle so the flow survives a trip to the
     * settings screen.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestValue = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    /**
     * ARGB defaults for the control foreground and the dimmer tint; applyToolbarColors replaces
     * both once a theme or palette color is known.
     */
    private int toolbarColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when the row context menu is built and again when one of its
     * items is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flipped by the blinker runnable; each run shows or hides the current time, producing the
     * flashing display used while paused.
     */
    private boolean blinkVisible = false;
    /**
     * The runnable alternates currentTimeView between visible and invisible and does nothing until
     * that view has been looked up by setCurrentTime.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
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
     * Created with the activity on the main thread; metadata callbacks post to it so dialog work
     * runs there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. After onServiceConnected adopts the service's list, this field
     * and the service can point to the same Playlist object.
     */
    private Playlist playlist;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retained;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager service;
     * it drives the refresh menu item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateAdapter call starts track 0 and then clears
     * the flag.
     */
    private boolean needsPlaylistSync;
    /**
     * Row to play once both the list and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private int rotation = -1;

    /**
     * Text shown in the track info dialog, filled by fillTrackInfo and kept in the bundle across
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched and the task fetching it; showTrackInfo clears both,
     * and cancelling the progress dialog cancels the task.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata came back empty; hasNewUrl compares against it so
     * a second request for the same stream shows empty metadata without another fetch.
     */
    volatile String lastFailedUrl;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set only through cacheConnection. When it is null, the cache actions fall back to starting
     * AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheCallbacks infoLoader;

    /**
     * Static and given the activity so CacheSyncTask can call it. It returns true only with a
     * cache service, a non-empty file name, and a file present at the path the service resolves.
     */
    private static boolean isCachedFileOnDisk(Audio542326 activity, String filename) {
        return activity.cacheService != null
                && filename != null
                && filename.length() > 0
                && new File(activity.cacheService.getFilePath(filename)).exists();
    }

    /**
     * Fills the dialog fields from an item and optional metadata. A null result or one equal by
     * reference to TrackMetadata.empty() yields the item title alone with no stream statistics.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Uses the platform line separator so the dialog text breaks lines the same way on
            // every device.
            String newline = System.getProperty("line.separator");

            String metadataTitle = metadata.getSongTitle();
            // With item title "Morning Show" and song title "Song A", the dialog title becomes
            // "Morning Show", a blank line, then "Song A"; an empty song title leaves just
            // "Morning Show".
            if (metadataTitle.length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadataTitle;
            } else {
                trackInfoTitle = item.title;
            }

            // Builds the stream statistics block line by line: online or offline status from a
            // non-zero streamStatus, current and unique listeners, peak, maximum, then bitrate on
            // the last line with no trailing separator.
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) + newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)) + newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)) + newline;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        // Artist, album and year are always reset to empty here, so onPrepareDialog hides those
        // sections after every fresh lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a freshly loaded list to the player while keeping the playing track selected. It does
     * nothing without a service or a list, and it leaves the service alone when the service is
     * playing some other playlist.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        // Keep the currently playing track selected in the loaded playlist, if possible.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            // Index repair runs only when the service's list does not match the activity's list
            // but is the same playlist as the loaded one; otherwise the loaded list keeps its own
            // index.
            if (!currentPlaylist.matches(playlist)) {
                if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                // If the service's index is -1 or no longer points at the playing item, the item
                // is searched for in the loaded list, first by item and then by URI. For example,
                // if index 3 now holds another track, the search may find the playing item at 5.
                int newIndex = currentPlaylist.getCurrentIndex();
                // Try to find the current track in the new list
                if (newIndex == -1
                        || !AudioItem.areSame(currentPlaylist.getItem(newIndex),
                                audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newIndex = loadedPlaylist.indexOf(currentItem);
                        if (newIndex == -1) {
                            newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                // Only a valid index is applied, so a failed search (-1) keeps whatever current
                // index the loaded list already had.
                if (loadedPlaylist.isValidIndex(newIndex)) {
                    loadedPlaylist.setCurrentIndex(newIndex);
                }
            }
            // Copies the live player state onto the loaded list so the rows and the saved state
            // reflect whether it is playing.
            loadedPlaylist.playerState = audioService.getState();
        }
        // startIndex is reset to 0 alongside every setPlaylist call in this activity.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Registered with LocalBroadcastManager in onStart for state, position, now-playing text,
     * track and error broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service holds a different playlist, so this screen
            // never shows another list's progress.
            if (!isPlayingCurrentPlaylist()) {
                // The player may be playing a different playlist
                return;
            }
            if ("com.selratia.assil_new.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selratia.assil_new.extra.STATE");
                intent.getIntExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a state name that does not match a PlayerState constant,
                // and on a missing extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    // Preparing: show the service's title, switch to the pause button, stop the
                    // blinking, and reset the seek bar and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        startBlink();
                        // Clears the title on stop unless it already shows the no_track text; for
                        // example, an error message left by the ERROR broadcast is replaced by an
                        // empty title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing: updatePlaybackUi refreshes the duration and title and starts
                        // the once-a-second progress updater.
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        startBlink();
                        break;

                    case Paused:
                        // Paused: shows the play button and starts the flashing current time.
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rebinds every row so the list reflects the new player state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selratia.assil_new.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.selratia.assil_new.extra.SEEK_POSITION", 0);
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi takes from getDuration.
                    seekBar.setProgress(seekPosition);

                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeText);
                }
            } else if ("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText =
                        intent.getStringExtra("com.selratia.assil_new.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked when the
                // player is stopped and the title does not already read no_track.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    boolean noTrack = audioService != null && audioService.getState()
                            == AudioService.PlayerState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track));
                    if (noTrack) {
                        titleText = "";
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.selratia.assil_new.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.selratia.assil_new.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Receives the manager service's results for the load, expand and save requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or holds the same playlist as the old one, and in that case the service
                // is given the new list below.
                boolean setter = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences, so the user's stored choice overrides whatever the
                // loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static slot rather than in the broadcast.
                Playlist loadedPlaylist = Audio542326_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The list is shuffled again when the stored mode is SHUFFLE, since the loaded
                    // order may be the resource order.
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Loaded lists are written back through the manager here; the expanded branch
                    // below skips this because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (setter) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();   // updates title
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        // Keep blinking
                        if (blinker != null) {
                            // Restarts the flashing time when the player is paused on this list,
                            // since updatePlaybackUi stops it.
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that nothing was loaded, the list is built from the
                // resource arrays instead, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean setter = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio542326_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        playlist.shuffle();
                    }
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setter) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no list, so a refresh never
                // leaves it running.
                hideRefreshing();
            } else if (!"com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws if the status extra does not match a PlaylistStatus
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Of the error statuses, only a failed expansion changes the UI, by
                        // stopping the refresh spinner.
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (!"com.selratia.assil_new.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selratia.assil_new.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's per-file states with the playlist and the player on a
     * background thread. It returns whether any state changed so that onPostExecute redraws the
     * rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio542326 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean produced by doInBackground.
            boolean delta = ((Boolean) result);

            // A cancelled task or an unchanged cache leaves the adapter alone.
            if (!isCancelled() && delta && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean delta = false;

            // Work happens only when both a playlist and a bound cache service are present.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean pinFiles = CacheSettings.isCacheEnabled();

                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another playlist is playing, currentItem is the empty sentinel, so no
                    // row in this list counts as the current item.
                    boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        // Checked on each item so cancel(true) from onStop ends the loop promptly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;
                        boolean sameItem = item.isSameItem(currentItem);
                        boolean hasItem = activity.cacheService.hasItem(filename);

                        if (hasItem) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                            // A pinned entry is unpinned when caching is disabled or its file is
                            // missing; with caching off, pinFiles is false and every pinned entry
                            // in the list is unpinned.
                            if (cacheItem.pinned) {
                                // Pinned: verify that the backing file is still cached
                                boolean cachedFileOnDisk
                                        = pinFiles && isCachedFileOnDisk(
                                                activity, cacheItem.fileName);
                                if (!cachedFileOnDisk) {
                                    activity.cacheService.setPinned(filename, false);
                                    delta = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Not pinned: pin it if the backing file is still on disk
                                boolean cachedFileOnDisk = pinFiles
                                        && isCachedFileOnDisk(activity, cacheItem.fileName);
                                if (cachedFileOnDisk) {
                                    activity.cacheService.setPinned(filename, true);
                                } else {
                                    activity.cacheService.setItemState(
                                            filename, CacheItem.CacheState.NONE);
                                }
                                delta = true;
                            }

                            // Queued entries start downloading when auto-download is on and the
                            // item is downloadable and not a live stream; starting a download does
                            // not mark a change.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // If not current list or item, mark 'stopped'
                                if (!currentList || !sameItem) {
                                    activity.cacheService.setItemState(
                                            filename, CacheItem.CacheState.STOPPED);
                                    delta = true;
                                }
                            }
                        }

                        // Now check current item
                        if (currentList && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(
                                            filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(
                                            filename, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(
                                        filename, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            delta = true;
                        }
                    }
                } else {
                    // Not playing; all items should be not-current
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;
                        boolean hasItem = activity.cacheService.hasItem(filename);

                        if (hasItem) {
                            CacheItem cacheItem = activity.cacheService
                                    .getCacheItem(filename);

                            if (cacheItem.pinned) {
                                // Pinned: verify that the backing file is still cached
                                boolean cachedFileOnDisk = pinFiles
                                        && isCachedFileOnDisk(activity, cacheItem.fileName);
                                if (cachedFileOnDisk) {
                                    continue;
                                } else {
                                    activity.cacheService.setPinned(filename, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Not pinned: pin it if the backing file is still on disk
                                boolean cachedFileOnDisk
                                        = pinFiles && isCachedFileOnDisk(
                                                activity, cacheItem.fileName);
                                if (cachedFileOnDisk) {
                                    activity.cacheService.setPinned(filename, true);
                                } else {
                                    activity.cacheService.setItemState(
                                            filename, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            delta = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(delta);
        }
    }

    /**
     * Builds the screen in order: inflates the player controls, wires the buttons and the list,
     * restores saved state, reads launch extras, then either starts a playlist request or builds
     * the bundled list, and finally loads the ad and applies colors.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542326_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            // An inflated id of -1 is View.NO_ID, so the inflated root keeps the id from its own
            // layout.
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(-1);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // other buttons only need their listener set.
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

        // Set up the RecyclerView
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppUtils.getAppNameId(this);
        }

        // Restore instance states
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SIS_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString(SIS_LAST_BAD_7_HTML);
            // getParcelable returns null when no fetch was pending, which leaves pendingItem
            // empty.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SIS_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SIS_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SIS_STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved status or error text back into the title view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(SIS_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SIS_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SIS_PLAYLIST_IS_EXPANDABLE);
            // A default of -1 restores the "no pending request" state when the key is absent.
            permissionRequestCode = savedInstanceState.getInt(SIS_PERMISSION_REQUEST_CODE, -1);
            permissionRequestValue = savedInstanceState.getInt(SIS_PERMISSION_REQUEST_VALUE, -1);
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }

        needsPlaylistSync = false;
        // While the manager is already loading or expanding, no new request is started; its result
        // broadcast will fill the list instead.
        if (!Audio542326_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist initialization
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio542326_track_types,
                            R.array.Audio542326_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info dialog and no pending fetch, the load accepts a saved list up
                // to 86,400,000 ms old; otherwise the maximum age passed is 0.
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo)
                        ? MAX_LOAD_MILLISECS : 0;
                loadPlaylist(maxAge);
            } else {
                // Tracks are bundled in the APK
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_NAME;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio542326_track_files,
                        R.array.Audio542326_track_titles,
                        R.array.Audio542326_track_descriptions,
                        R.array.Audio542326_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // Records this activity as the owner of the list.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start, the expandable flag and the refresh item are recomputed even while
            // the manager is busy, because there is no saved bundle to restore them from.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio542326_track_types,
                                R.array.Audio542326_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner at once, or as soon as the menu exists.
            if (Audio542326_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text colors until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Supplies the audio layout to the base class's content setup.
     */
    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // -1 means the colors come from the toolbar theme rather than a palette swatch
    private void applyToolbarColors(int paletteSwatchColor) {
        // Without a swatch, the foreground is the text color of the toolbar theme when one is
        // defined; otherwise the previous color stays.
        if (paletteSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        } else {
            toolbarColor = paletteSwatchColor;
        }
        // controlTint starts equal to the foreground and becomes the theme's secondary text color,
        // which marks shuffle and repeat as inactive.
        controlTint = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), toolbarColor);
        }

        // Play, pause, previous, next, title and both times take the full foreground color, while
        // shuffle and repeat take the dimmer tint.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
             shuffleView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }

    }

    /**
     * A background of -1 leaves the controls' background untouched, and a foreground of -1 falls
     * back to the theme colors in applyToolbarColors.
     */
    @Override protected void onToolbarSwatchReady(int barBgColor, int barFgColor) {
        if (barBgColor != -1) {
            swatchColor = barBgColor;

            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(barFgColor);
    }

    /**
     * Binds the player service unless a bind is already done or in flight, then registers the
     * three local receivers. Each is guarded by a null check so repeated starts never register
     * twice.
     */
    @Override protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playbackIntent = new Intent("com.selratia.assil_new.audio.action.START", null, this,
                    AudioService.class);
            playbackIntent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selratia.assil_new.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selratia.assil_new.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selratia.assil_new.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selratia.assil_new.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selratia.assil_new.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.selratia.assil_new.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selratia.assil_new.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter(
                            "com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.selratia.assil_new.Audio542326.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the current state now; if the service is not yet connected this is the idle
        // no-track view until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is at most 86,400,000 ms old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio542326_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist if it's over a day old
                loadPlaylist(MAX_LOAD_MILLISECS);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the player state each time the screen leaves the
        // foreground.
        savePlaybackState();

        retained = false;
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad again when the base class signals a delayed ad load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops in this order: save the playlist, cancel the cache task, unbind the service,
     * unregister the receivers, drop cached views and hide the spinner.
     */
    @Override protected void onStop() {
        super.onStop();

        // Save the playlist if it's expandable and not already being saved or expanded
        if (playlistExpandable && !Audio542326_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

                // Both flags are cleared so the next onStart binds again.
                if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView and seekBar forces fresh lookups, and a null titleView also lets
        // updatePlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override protected void onDestroy()
    {
        // Cancels any running metadata fetch so its listener cannot post work for this destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch in progress is stored as the pending item itself, so onCreate can show its
        // progress dialog again after recreation.
        if (pendingItem != null) {
            outState.putParcelable(SIS_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SIS_LAST_BAD_7_HTML, lastFailedUrl);   // is nullable
        outState.putBoolean(SIS_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is stored under that key and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SIS_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt(SIS_PERMISSION_REQUEST_CODE, permissionRequestCode);
        outState.putInt(SIS_PERMISSION_REQUEST_VALUE, permissionRequestValue);
        outState.putString(SIS_STATUS_TEXT, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected boolean isParentReachable()
    {
        // Parent navigation is decided by the shared helper using the "material" style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        // Parent activities are listed by class name in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio542326_activity_title);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;   // has a toolbar
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected void onUserLeaveHint()
    {
    }

    /**
     * Connection for AudioService. On connect it takes the service from the binder, refreshes the
     * UI, and reconciles the activity's list with the service's list before running any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; a null result leaves audioService
            // null and skips the playlist sync below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Restarts the flashing time when the service is paused on this list, since
            // updatePlaybackUi stops it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's list without
                // auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play row wins over a sync; both flags are cleared so
                // updateAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrack(0);
                    needsPlaylistSync = false;
                }
            }
            // The icons are refreshed from the stored preferences once the service's modes can be
            // applied.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. It selects the shared cache file first and then merges
     * this screen's own cache file into it, so the order of these two calls matters.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio542326_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoLoader is dropped together with the binding.
            infoLoader = null;
        }
    };

    /**
     * Finishes a metadata fetch and may run on a background task's thread. The pending fields are
     * cleared at once so that cancelling the progress dialog no longer cancels this task, and the
     * dialog changes are posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        // Posted because this may be called from a background thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    fillTrackInfo(item, metadata);

                    // A new lookup always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);
                    // A live stream that returned no metadata has its URI remembered, so the next
                    // info request for it skips the fetch.
                    if (hasNewUrl(item.uri) && item.type.isLiveStream()
                            && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastFailedUrl = item.uri;
                    }
                }
            });
        }
    }

    private boolean hasNewUrl(String url) {
        // A null URL is never treated as new, nor is one equal to the last failed stream.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Builds each managed dialog once. The info view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or by cancel clears the flag so it
                                // is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * Runs on every showDialog call. For the info dialog it fills the text; for the progress
     * dialog it starts the fetch.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has been laid out and the scroll view can reach that offset.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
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
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Picks a fetch method by item kind: live streams query the stream URL, bundled assets
            // read an asset file descriptor, and any other item is read from its URI.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL last returned nothing goes straight to empty metadata
                    // rather than being queried again.
                    if (hasNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                    return;
                }

                pendingItem = item;
                MetadataLoadTask.Listener listener = new MetadataLoadTask.Listener() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                // Asset items are opened through the AssetManager inside the playlist's folder.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" directly.
                        String filename = folder != null && !"".equals(folder)
                                ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]
                            { getAssets().openFd(filename) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }

                FileMetadataTask task = new FileMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted runnable, after this prepare call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * On return from the write-settings screen, a granted setting resumes the storage permission
     * step with the saved code and row; otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestValue);
                }
            } else {
                // CANCELED
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets a playlist row as ringtone, notification or alarm sound. External storage must be
     * mounted, live streams are refused, and ringtones need telephony. The actual work goes to
     * SetRingtoneService with the item, its folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Use a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selratia.assil_new.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type1 = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, type1),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Returns false only on devices that report PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the sound flow. The request code and row are stored first so the asynchronous
     * results can use them. It then shows a rationale, asks the system directly, or acts at once
     * when permission is already granted.
     */
    private void requestStoragePermission(int requestCode, int value) {
        permissionRequestCode = requestCode;
        permissionRequestValue = value;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // OK asks the system using the stored code; Cancel or any other button
                            // drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio542326.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionRequestValue = -1;
                                    break;

                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestValue = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestValue = -1;
                        }
                    });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Result comes back in onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The request code picks the sound type and value is the row index, so ringtone
                // code 1 with row 4 sets track 4 as the ringtone.
                case RINGTONE_PERMISSION_REQUEST_RC:
                    setAsSound(value, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST_RC:
                    setAsSound(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST_RC:
                    setAsSound(value, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending pair is cleared once the action has been started.
            permissionRequestCode = -1;
            permissionRequestValue = -1;
        }
    }

    private void showPermissionDialog(String promptText,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the button id it
        // receives.
        new AlertDialog.Builder(this)
            .setMessage(promptText)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Permission results do not carry the row, so the stored permissionRequestValue supplies it.
     * Unknown codes go to the base class, and the pending pair is cleared in every case.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_RC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST_RC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST_RC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * First step of the sound flow when the app cannot write system settings. OK opens the system
     * screen for this app's package, and onActivityResult continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int value) {
        permissionRequestCode = requestCode;
        permissionRequestValue = value;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData( Uri.parse("package:com.selratia.assil_new") );
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestValue = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionRequestValue = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestValue = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no runtime grant exists, so writing is assumed allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(Audio542326.this)
                : true;
    }

    /**
     * Asks the manager to build the list from the resource arrays. It first publishes an empty
     * list that carries this playlist's path, source, modes and owner, which the manager uses as
     * its current playlist. SAVE_AFTER_EXPANDING has the result written to PLAYLIST_FILENAME, and
     * the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selratia.assil_new.Audio542326.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542326_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio542326_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542326_track_files);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542326_track_titles);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542326_track_descriptions);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542326_track_types);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshing();
    }

    /**
     * Asks the manager to load the saved list if it is no older than the given age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent =
                new Intent("com.selratia.assil_new.Audio542326.PlaylistManager.action.LOAD", null, this,
                        Audio542326_PlaylistManager.class);
        intent
            .putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent
            .putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent =
                new Intent("com.selratia.assil_new.Audio542326.PlaylistManager.action.SAVE", null, this,
                        Audio542326_PlaylistManager.class);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The SAVE intent carries only the file name, so the list to save is published into the
        // manager's static slot before the service starts.
        Audio542326_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter once, with this activity as its three listeners, and afterwards only
     * swaps its list. It restores the scroll position saved by savePlaybackState and then handles
     * a pending auto-play or sync.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio542326);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is stopped, or when
                // it is paused on a different list. For example, a pause on this same list does
                // not start the row, though autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!needsPlaylistSync) {
                // Nothing more to do
                return;
            } else {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            needsPlaylistSync = false;
        }
    }

    /**
     * Negative indexes are ignored; any other row starts playing.
     */
    @Override public final void onItemClick(int index) {
        if (index < 0) {
            return;   // invalid row number
        }
        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list cursor, then sends the service a play command for the row. The service is
     * given this list without auto-play and with startIndex 0. Nothing is sent unless the adapter
     * returns an item and the service is connected.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index)
                : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, Audio542326.this,
                            audioService.getClass());
            intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView lets updatePlaybackUi write the new track's title.
            titleView = null;
            // When not yet bound, the same play intent is used to bind, and the UI refresh then
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its player state; every control
     * that targets the service depends on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Preference keys in the named file below; shuffle is stored under "PLAYLIST_MODE".
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * A named preferences file holds the modes, separate from getPreferences, which holds the list
     * position and player state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.selratia.assil_new.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and to the list, updates the icon, commits the choice
     * synchronously, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Remember the repeat mode for the next time the activity is started
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles this list when SHUFFLE is chosen. The service's list is shuffled only when its
     * order differs from this list's, so a list already in the same order is not shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Remember the shuffle mode for the next time the activity is started
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name defaults to OFF, and Enum.valueOf throws if the stored name matches no mode.
     * The list, the service and OFF are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(STATE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(STATE_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved; RecyclerView.NO_POSITION (-1), as with an empty
        // list, is stored as 0.
        int firstPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    // The player state name and current index are saved only when a list exists.
                    AudioService.PlayerState state = playlist.playerState;
                    editor.putString("playerState", state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when disabled. The refresh item
     * is kept only for expandable lists, and it starts spinning if a refresh was requested before
     * the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu item that matches the stored shuffle mode, choosing off only
                // for SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // An unexpected repeat mode checks the off item.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Set to false for items this switch does not fully consume, so the base class also sees
        // them.
        boolean eventProcessed = true;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, since the new list resets the
                // adapter.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Shuffle items report false after being handled, so the base class still processes
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventProcessed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventProcessed = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat modes change only when a list exists; otherwise the base class handles
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    eventProcessed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    eventProcessed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    eventProcessed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, Audio542326.this,
                                    audioService.getClass()));
                }
                break;

            // Builds share text in order: the service's now-playing title, unless it reads
            // no_track, followed by the item URL when it is a web URL; otherwise the described
            // current row; otherwise "listening to" plus the app name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0
                            && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        AppUtils.getAppName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;
            }

            default:
                eventProcessed = false;
                break;
        }

        return eventProcessed || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing. With album "Live", no composer and genre "Jazz", title "Song"
     * becomes "Song (Live, Jazz)"; a web URL is appended after a space. An item with no title uses
     * its URI, and the whole text is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            // Append any album, composer and genre details after the item's title
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String composer = item.composer;
                String genre = item.genre;

                boolean haveAlbum = false;
                boolean haveComposer = false;
                boolean haveGenre = false;

                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (composer != null && composer.length() > 0) {
                    haveComposer = true;
                }
                if (genre != null && genre.length() > 0) {
                    haveGenre = true;
                }

                if (haveAlbum || haveComposer || haveGenre) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveComposer) {
                            text += ", " + composer;
                        }
                        if (haveGenre) {
                            text += ", " + genre;
                        }
                    } else if (haveComposer) {
                        text += composer;
                        if (haveGenre) {
                            text += ", " + genre;
                        }
                    } else if (haveGenre) {
                        text += genre;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Item ids hold the row index. Group 6 is track info, followed by the ringtone group (only on
     * devices with telephony), notification, alarm and share, each added only when enabled.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches row context actions by menu group, with each item id carrying the row index set
     * when the menu was built.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        boolean eventHandled = false;

        // Item ids hold the row index set in onCreateItemContextMenu. -1 means the menu was not built for
        // a row.
        int index = item.getItemId();
        if (index != -1) {
            // An item in the list was clicked
            int groupId = item.getGroupId();

            switch (groupId) {
                case RINGTONE_MENU_GROUP_ID:
                    // If system settings cannot be written yet, that grant is requested first and
                    // onActivityResult continues to the storage step; otherwise the storage step
                    // runs at once.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_REQUEST_RC, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_RC, index);
                        }
                    }
                    eventHandled = true;
                    break;

                case NOTIFICATION_MENU_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST_RC, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_RC, index);
                        }
                    }
                    eventHandled = true;
                    break;

                case ALARM_MENU_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_REQUEST_RC, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_RC, index);
                        }
                    }
                    eventHandled = true;
                    break;

                case SHARE_MENU_GROUP_ID:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String text = describeItem(playlistItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, stationIndex));
                                }

                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent
                                    .putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    eventHandled = true;
                    break;

                // Stores the row as pendingItem and shows the progress dialog, whose
                // onPrepareDialog starts the metadata fetch.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    eventHandled = true;
                    break;

                default: {
                    switch (groupId) {
                        // Group 11 downloads a track and plays it afterwards. A PLAY intent naming
                        // the row, playlist id, manager prefix and title is wrapped in a
                        // PendingIntent for the cache service. A second PendingIntent lets the
                        // player reload this list from PLAYLIST_FILENAME. RequestCodes.next keeps
                        // the two PendingIntents distinct.
                        case 11: {
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    Playlist playlist1 = playlist;
                                    String title = item1.title;

                                    Intent intent = new Intent("com.selratia.assil_new.audio.action.PLAY", null, this,
                                            AudioService.class);
                                    intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);

                                    if (playlist1 != null) {
                                        intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_ID", playlist1.id);
                                    }

                                    intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio542326_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.selratia.assil_new.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio542326_PlaylistManager.createLoadIntent(this,
                                                    PLAYLIST_FILENAME);
                                    intent.putExtra("com.selratia.assil_new.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    PendingIntent pendingIntent =
                                            PendingIntent.getService(this,
                                                    requestCode, intent, 0);
                                    // With no bound cache service, the download and its auto-play
                                    // intent are sent to AudioCacheService as a DOWNLOAD request.
                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(
                                                    item1.uri,
                                                    false,
                                                    true,
                                                    pendingIntent);
                                        } else {
                                            Intent cacheIntent =
                                                    new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);
                                            cacheIntent.putExtra(
                                                    "com.selratia.assil_new.extra.FROM_URI", item1.uri);
                                            cacheIntent.putExtra(
                                                    "com.selratia.assil_new.extra.AUTOPLAY", true);
                                            cacheIntent
                                                .putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                            startService(cacheIntent);
                                        }

                                        eventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            eventHandled = true;
                            break;
                        }

                        // Group 12 downloads a track without auto-play, through the bound service
                        // or a DOWNLOAD intent.
                        case 12:
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item1.uri);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.selratia.assil_new.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.selratia.assil_new.extra.FROM_URI", item1.uri);
                                        cacheIntent.putExtra(
                                                "com.selratia.assil_new.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            eventHandled = true;
                            break;

                        // Group 13 cancels a download only through a bound cache service.
                        case 13:
                            if (playlist != null && cacheService != null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null) {
                                    cacheService.cancelDownload(item1.uri);
                                }
                            }
                            eventHandled = true;
                            break;

                        // Groups 14 and 15 both start the row exactly as a row tap does.
                        case 14:
                            playTrack(index);

                            eventName();
                            getActivityTitleForAnalytics();

                            eventHandled = true;
                            break;

                        case 15:
                            playTrack(index);

                            eventName();
                            getActivityTitleForAnalytics();

                            eventHandled = true;
                            break;

                        // Group 16 pauses only when the row is the current track of the list the
                        // service holds; for any other row it does nothing.
                        case 16:
                            if (audioService != null && playlist != null) {
                                boolean servicePlaylistMatchesList =
                                        playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean isPlaying =
                                        servicePlaylistMatchesList
                                        && playlist.isCurrentIndex(index);
                                if (isPlaying) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent =
                                            new Intent(audioService.getPauseAction(), null, Audio542326.this,
                                                    audioService.getClass());
                                    startService(intent);
                                }
                            }
                            eventHandled = true;
                            break;

                        // Group 17 stops under the same rule as pause: only for the current track
                        // of the service's list.
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean servicePlaylistMatchesList =
                                        playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean isPlaying =
                                        servicePlaylistMatchesList
                                        && playlist.isCurrentIndex(index);
                                if (isPlaying) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent =
                                            new Intent(audioService.getStopAction(), null, Audio542326.this,
                                                    audioService.getClass());
                                    startService(intent);
                                }
                            }
                            eventHandled = true;
                            break;

                        // Group 18 restarts from 0. For the playing row it seeks the player and
                        // resets the stored cache progress; for any other row it resets the stored
                        // progress alone, and only when a cache service is bound.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean servicePlaylistMatchesList =
                                        playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean isPlaying =
                                        servicePlaylistMatchesList
                                        && playlist.isCurrentIndex(index);
                                boolean needNotify = false;
                                if (isPlaying) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress2(
                                                playlist.getUri(index), 0);
                                    }
                                    needNotify = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress2(
                                            playlist.getUri(index), 0);
                                    needNotify = true;
                                }
                                if (needNotify) {
                                    RecyclerView.Adapter adapter
                                            = recycler.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            eventHandled = true;
                            break;

                        // Group 19 deletes the row's cached file, through the bound service or a
                        // DELETE intent.
                        case 19:
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(index);
                                if (item1 != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCache(item1.uri);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.selratia.assil_new.AudioCache.action.DELETE",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra(
                                                "com.selratia.assil_new.extra.FROM_URI", item1.uri);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                            eventHandled = true;
                            break;

                        default:
                            return super.onContextItemSelected(item);
                    }
                }
            }
        } else {
            // The context menu wasn't for a RecyclerView item
            eventHandled = super.onContextItemSelected(item);
        }

        return eventHandled;
    }

    /**
     * Permission request codes share the values 1 to 3 with the menu group ids but are matched
     * only in the permission callbacks, never against menu groups.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_RC = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_RC = 2;
    private static final int ALARM_PERMISSION_REQUEST_RC = 3;

    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;

    /**
     * Handles the player buttons. Previous and next command the service only when it holds this
     * list; otherwise they move the local cursor and redraw the rows. Shuffle toggles its mode,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts at its current index, or at 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.selratia.assil_new.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selratia.assil_new.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * Redraws the controls from the service. The active branch runs only when the service holds
     * this list. It sets the seek range from the duration and fills the times, with -1 shown as
     * 0:00, and starts the progress updater while playing. Any other case shows the idle no-track
     * state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when the title view is fresh or shows
                    // nothing or no_track, so a status or error text is not overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // update every second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this list; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the player position every second and reposts itself only while the service is playing;
     * it stops once seekBar has been cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // SeekBar clamps a negative progress to its minimum, so an unknown position
                    // shows the start.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);   // 1 second
                }
            }
        }
    };

    /**
     * Replaces the refresh item with a spinning ProgressBar; before the menu exists it records the
     * request so onCreateOptionsMenu can start it.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // The pause button shows only when the caller reports playing and the service holds this
        // list; exactly one of the two buttons is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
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

    // Stops the blinking of the current time and leaves it visible
    private void startBlink() {
        // Does nothing until setCurrentTime has looked up the time view.
        if (blinker == null || currentTimeView == null) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim tint and SHUFFLE recolors it to the full
     * foreground; other values fall back to the dim look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ALL_TRACKS shows it in the full foreground, and ONE_TRACK
     * switches to the repeat-one icon in the full foreground.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int themePrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(themePrimary);
                    repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick taps update one message instead of stacking several
     * toasts.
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
     * Looks up the total time view lazily and keeps it for later calls.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The lookup here also makes currentTimeView available to the blinker and to startBlink.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so later title checks and
        // onSaveInstanceState still see it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

}
