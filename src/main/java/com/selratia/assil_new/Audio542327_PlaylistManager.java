/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reporting each outcome
 * through local broadcasts and through a status value stored in SharedPreferences. A LOAD intent
 * reads a playlist file and, if it is recent enough, makes it the static current playlist. An
 * EXPAND intent adds tracks from four string-array resources to that current playlist and can then
 * save the result, while a SAVE intent writes the current playlist to a file. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can mark the file or expander in progress
 * as cancelled while the worker thread is busy. Other components follow progress through getStatus
 * and the is... helpers, which read the stored status rather than this instance.
 */
package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Intents reach onHandleIntent one at a time, in arrival order, on a single worker thread, so
 * LOAD, EXPAND and SAVE never overlap within one instance; only onStartCommand and onDestroy run
 * alongside them, on the main thread.
 */
public class Audio542327_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; it mirrors the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the file job in progress so onStartCommand and onDestroy can cancel it; each load and
     * each save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the expander of the latest EXPAND, so a CANCEL can reach it while addTracks and build
     * run.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD in the same
     * instance is reported as CANCELLED_LOADING and every later EXPAND stops before starting.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; a successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Actions are private, so callers build LOAD intents through createLoadIntent.
     */
    private static final String actionPrefix = "com.selratia.assil_new.Audio542327.PlaylistManager.";
    private static final String
            action_LOAD = actionPrefix + "action.LOAD",
            action_EXPAND = actionPrefix + "action.EXPAND",
            action_SAVE = actionPrefix + "action.SAVE",
            action_CANCEL = actionPrefix + "action.CANCEL";

    /**
     * Public so broadcast receivers can read the filename, playlist id and status carried by the
     * broadcasts below.
     */
    public static final String
            extra_FILENAME = "com.selratia.assil_new.PlaylistManager.extra.FILENAME",
            extra_MAX_AGE_MILLISECS = "com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS",
            extra_PLAYLIST_ID = "com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID",
            extra_FILES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID",
            extra_TITLES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID",
            extra_DESCRIPTIONS_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            extra_TRACK_TYPES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            extra_SAVE_AFTER_EXPANDING = "com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            extra_STATUS = "com.selratia.assil_new.PlaylistManager.extra.STATUS";

    /**
     * ERROR always carries STATUS and adds FILENAME or PLAYLIST_ID only when known; NOT_LOADED
     * also carries STATUS.
     */
    private static final String
            broadcast_ERROR = actionPrefix + "broadcast.ERROR",
            broadcast_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED",
            broadcast_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED",
            broadcast_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED",
            broadcast_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Lets receivers build the broadcast action names, for example getActionPrefix() +
     * "broadcast.PLAYLIST_SAVED".
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * The prefix without its trailing dot, "com.selratia.assil_new.Audio542327.PlaylistManager".
     */
    public static final String SHARED_PREF_NAME = actionPrefix.substring(0, actionPrefix.length() - 1);
    /**
     * Key under which setStatus stores the enum constant's name.
     */
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio542327_PlaylistManager() {
        super("Audio542327_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file job is not marked cancelled while the status is SAVING, so a save in progress is
        // left to finish; an expander that is started or running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent would only see it after the current
            // job ends; the flags set here are what the worker thread checks once its job returns.
            if (action_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /* IntentService methods */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name is reported as ERROR_LOADING without calling loadPlaylist.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns: the cancel flag, a cancelled file job, or a
                    // cancelled expander left from an earlier EXPAND in this instance all report
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist leaves the status set by loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the file
                        // reported failure without throwing; the broadcast carries it so receivers
                        // can tell these apart.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(extra_STATUS, status.name());
                            broadcast.putExtra(extra_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(broadcast_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist sees the new playlist; the status stays
                                // FRESH.
                                currentPlaylist = playlist;
                                broadcast.putExtra(extra_FILENAME, filename);
                                broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // All four resource extras are needed: a missing one yields 0, which is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(extra_FILENAME);
                    // Only an empty name turns saving off; with a null name and the flag true,
                    // savePlaylist is still called and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Captured once, so the same value decides both whether to expand and how the
                    // result is reported, and the cancelled broadcast is sent only once.
                    final boolean cancelledBeforeStart = cancelled;
                    if (cancelledBeforeStart) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistBuilder == null) {
                                expandedPlaylist = null;
                            } else {
                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander builder = playlistBuilder;
                                // The builder starts from the current playlist's own lists before
                                // addTracks receives the four resource arrays, in files, titles,
                                // descriptions, trackTypes order.
                                builder.files = playlist.files;
                                builder.descriptions = playlist.descriptions;
                                builder.titles = playlist.titles;
                                builder.trackTypes = playlist.trackTypes;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelledBeforeStart) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and before
                            // the EXPANDED broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(broadcast_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs on the same worker thread right after the broadcast,
                            // so the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // Uses whatever playlist is current when this intent is handled, which may be one
                // an earlier EXPAND produced.
                savePlaylist(currentPlaylist, filename);
            } else if (action_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so a CANCEL during load can set its state.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // nothing was loaded
                } else {
                    final long ageMillisecs = now - playlistFile.timestamp;
                    // A limit of zero or less accepts any age; otherwise the age must lie in
                    // 0..limit. With a one-day limit of 86400000, a file stamped 90000000 ms ago
                    // is STALE and null is returned, and a timestamp later than now also counts as
                    // stale.
                    if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // would otherwise never be distinguished.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Sends its own SAVED or ERROR broadcast, so both the EXPAND and SAVE paths rely on it for
     * reporting.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the EXPAND path calls this directly, after the status has
            // become EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field while the status is SAVING means onDestroy leaves this save
            // alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
            } else {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcast_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(extra_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the stored copy; commit writes synchronously on the worker
     * thread, so the stored value is current before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(SHARED_PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers read the stored value, so they report the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        final Intent loadIntent = new Intent(Audio542327_PlaylistManager.action_LOAD, null, ctx, Audio542327_PlaylistManager.class);
        loadIntent.putExtra(Audio542327_PlaylistManager.extra_FILENAME, filename);
        loadIntent.putExtra(Audio542327_PlaylistManager.extra_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Carries the current status name, so each caller sets the status first; a null filename or id
     * is left out of the broadcast.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcast_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(extra_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(extra_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
