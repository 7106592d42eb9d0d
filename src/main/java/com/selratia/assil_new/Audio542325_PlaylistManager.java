/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in a volatile status field and
 * copied to private shared preferences by setStatus, so the static getStatus helpers can read it
 * from other components even after the service stops. A successful load or expand replaces the
 * static current playlist, which a later EXPAND or SAVE works on, so a LOAD normally comes first.
 * Cancel intents are handled in onStartCommand on the main thread, which sets a flag and cancels
 * the running loader or expander before the worker next checks them.
 */
package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import android.support.v4.content.LocalBroadcastManager;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542325_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, while extras use EXTRA_PREFIX,
     * which is a different string, so the two sets of constants are not interchangeable.
     */
    private static final String ACTION_PREFIX = "com.selratia.assil_new.Audio542325.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.selratia.assil_new.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the single "STATUS" key written by setStatus
     * and read by getStatus.
     */
    private static final String PREFS_NAME = "com.selratia.assil_new.Audio542325.PlaylistManager";

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ name defined here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Default maximum age in milliseconds of a stored playlist
    private static final long CACHE_TIME = 24 * 60 * 60 * 1000;
    /*
     * Actions this service can perform
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /*
     * Extra data passed to this service
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read with getLongExtra; when absent the load falls back to CACHE_TIME, which is
     * 24*60*60*1000 = 86,400,000 ms and still fits in the int arithmetic used to build it.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays read during EXPAND; a missing extra gives id 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only acted on when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /*
     * Broadcasts that this service may emit
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS carries the
     * status name that tells why.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status at the time of failure and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /*
     * Extra data that is sent with broadcasts
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Per-instance copy that starts as UNKNOWN in every new instance; the persisted copy in
     * preferences outlives the instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call; onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives from one service instance to the next; it is written by
     * setCurrentPlaylist and after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio542325_PlaylistManager() {
        super(Audio542325_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
	public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
     }

    @Override
    public void onDestroy() {
        // Kill any tasks that are still loading or perhaps expanding
        if (this.status != PlaylistStatus.SAVING) {
            // Reached only when the status is not SAVING, so a save in progress keeps its loader;
            // a load is marked CANCELLED so the isCancelled checks in loadPlaylist and
            // onHandleIntent see it.
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect at
        // once instead of waiting behind the request it should stop; the intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (intent != null
                && Audio542325_PlaylistManager.ACTION_CANCEL
                        .equals(intent.getAction())) {
            // Any external request to cancel should set this to true
            this.cancelled = true;
            // Also try to stop the child threads
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation of the
            // loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A caller can pass 0 or less to accept a stored playlist of any age; see
                // loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, CACHE_TIME);
                Playlist newPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist may return null if it was cancelled
                    newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The expander field can remain from an earlier EXPAND handled by this
                    // instance, so its cancelled state also ends this load as CANCELLED_LOADING.
                    if (this.cancelled
                            || (this.loader != null && this.loader
                                    .isCancelled())
                            || (this.expander != null && this.expander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status stays FRESH from loadPlaylist, and currentPlaylist is replaced
                    // before the broadcast goes out so receivers already see the new playlist.
                    if (newPlaylist != null) {
                        // We have a playlist
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                } else {
                    // Error due to filename being null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader reported a failure without throwing.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded part way through.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String oldId = playlist.id;
                    // getStringArray throws Resources.NotFoundException for an id it cannot find,
                    // and nothing here catches it.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs and then fails in savePlaylist with ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true
                            : false;
                    String[] files, titles, descs, types;
                    // A cancel that arrived before expansion began ends it without touching
                    // resources.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it while addTracks runs.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if (this.expander != null) {
                                files = res.getStringArray(fileResId);
                                titles = res.getStringArray(titleResId);
                                descs = res.getStringArray(descResId);
                                types = res.getStringArray(typeResId);
                                this.expander.url = playlist.url;
                                this.expander.title = playlist.title;
                                this.expander.folder = playlist.folder;
                                this.expander.sourceFile = playlist.sourceFile;
                                newPlaylist = this.expander.addTracks(
                                        files, titles, descs, types).build();
                            }
                        }
                    }
                    // Even if we may have extended the playlist, cancel anyway
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // We have a playlist
                    if (newPlaylist != null) {
                        // AudioService is told first, then currentPlaylist is replaced and the
                        // broadcast sent, and the optional save runs last.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService
                                .onPlaylistExpanded(newPlaylist);
                        // Broadcast intent
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // after an expand with save the stored status reflects the save, not
                        // EXPANDED.
                        if (save)
                            savePlaylist(newPlaylist, filename);
                        return;
                    }
                    // The expander produced no playlist, so the id reported is that of the
                    // playlist that was being expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                    return;
                }
                // No current playlist, so the failed id is unknown
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saves whatever currentPlaylist holds now; a null playlist or a null or empty
            // filename ends in ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // The cancel was already applied in onStartCommand before this intent was queued.
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand has done it
            }
        }
    }

    /**
     * Loads the file with a fresh loader and accepts it only if its timestamp is recent enough. It
     * returns null when the loader was cancelled or failed, the playlist is stale, the file is
     * missing or an IOException occurs, setting the matching status in the last three cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                final long curTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return null;
                long age = (curTime - this.loader.timestamp);
                // With maxAge 86,400,000 and a timestamp 1,000 ms before curTime, age is 1,000 and
                // the playlist is FRESH; a timestamp after curTime gives a negative age and counts
                // as STALE unless maxAge is 0 or less.
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    Playlist newPlaylist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                    return newPlaylist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // Reported as NOT_FOUND rather than ERROR_LOADING, and the caller then sends
                // PLAYLIST_NOT_LOADED carrying that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes the playlist through a new loader built from it and broadcasts PLAYLIST_SAVED on
     * success. Every other outcome falls through to the error path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistFile(playlist);
                if (this.loader == null) {
                    return;
                }
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that we saved the playlist successfully
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the caller sends any
     * broadcast, and a receiver that calls getStatus sees it.
     */
    private void setStatus(PlaylistStatus _status) {
        // The status is also stored in the preferences for other components
        this.status = _status;
        SharedPreferences sprefs = this.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sprefs != null) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status any instance wrote, which persists after the service stops until the
     * next setStatus. valueOf throws IllegalArgumentException if the stored name is no longer a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sprefs != null) {
            if (sprefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(sprefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * True while a load or expand is in progress, judged from the persisted status, which may
     * belong to an instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true
                : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true
                : false;
    }

    /**
     * Builds an explicit intent for this service, so only this class handles it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadTaskIntent = new Intent(
                Audio542325_PlaylistManager.ACTION_LOAD,
                (Uri) null,
                context,
                Audio542325_PlaylistManager.class);
        loadTaskIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero accepts a stored playlist of any age
        loadTaskIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadTaskIntent;
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must not
     * assume either is present.
     */
    private void broadcastError(String filename, String playlistId) {
        // Keep returning any current status that may still be applied
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

}
