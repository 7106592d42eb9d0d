/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records
 * progress through setStatus, which keeps the status in a volatile field and in shared preferences
 * named by PREFIX, so other components can read it through getStatus and the is* helpers. Results
 * and failures go out as local broadcasts carrying the filename, the playlist id or the status
 * name. A successful load or expand becomes the static current playlist that EXPAND and SAVE then
 * read, so a LOAD or setCurrentPlaylist must come first.
 */
package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves playlists.
 */
public class Audio542326_PlaylistManager extends IntentService {
    /**
     * Includes the name of the package, therefore it is unique.
     */
    private static final String PREFIX = "com.selratia.assil_new.Audio542326.PlaylistManager";

    /**
     * Prefix of the extras; unlike {@link #PREFIX} it does not contain "Audio542326".
     */
    private static final String EXTRA_PREFIX = "com.selratia.assil_new.PlaylistManager";

    // actions
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // broadcasts
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without cancellation, for example a missing or
     * stale file; its PARAM_STATUS holds the status name that loadPlaylist left.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

    // broadcast params (also used for intent params)
    public static final String PARAM_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String PARAM_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    // intent params (for params not already included in broadcasts)
    public static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Read by LOAD: zero or a negative value turns off the age check, and an absent extra means
     * one day.
     */
    public static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Has no effect when PARAM_FILENAME is the empty string.
     */
    public static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the file object of the load or save in progress; it is volatile because onStartCommand
     * and onDestroy flag it from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD and EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; onDestroy reads it so that it leaves a running
     * save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist is kept here, so that child threads can access it safely.
     */
    private static Playlist currentPlaylist;


    /**
     * The name is given to the worker thread that the IntentService creates.
     */
    public Audio542326_PlaylistManager() {
        super("Audio542326_PlaylistManager");
    }

    /**
     * @param playlist The loaded or expanded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast in this class goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // do not allow to cancel when saving
        if (status != PlaylistStatus.SAVING) {
            // A load or save in progress is flagged as cancelled unless the recorded status is
            // SAVING, so a save that has begun can finish; an expander that has started or is
            // running is cancelled in either case.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread as each intent arrives, before the intent is queued for
            // onHandleIntent, so a CANCEL can reach a job that is already running on the worker
            // thread.
            final String action = intent.getAction();
            final String canceling = ACTION_CANCEL;
            if (canceling.equals(action)) {
                // Flags the current loader and expander and asks the service to stop; the CANCEL
                // intent is still passed on to the queue, where onHandleIntent does nothing with
                // it.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // one day by default
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through
                // BROADCAST_ERROR.
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is checked only after loadPlaylist returns, because CANCEL can
                    // arrive while it runs; a playlist that was read is then discarded.
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // check if the loader or expander has been cancelled in between threads
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loaded == null) {
                        // Reached for a missing, stale or unreadable file; status holds the reason
                        // that loadPlaylist set, such as NOT_FOUND or STALE.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(PARAM_STATUS, status.name());
                        broadcast.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist that later
                            // EXPAND and SAVE intents read.
                            currentPlaylist = loaded;
                            broadcast.putExtra(PARAM_FILENAME, filename);
                            broadcast.putExtra(PARAM_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole job works on one playlist even if the
                // static field is replaced while it runs.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String id = current.id;
                    final int filesResID = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descrsResID = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PARAM_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saving = !"".equals(filename) &&
                            intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // Cancellation is checked before any resources are read, and the job returns
                    // at once without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descrs = res.getStringArray(descrsResID);
                                final String[] types = res.getStringArray(typesResID);

                                // associate current playlist params
                                expander.title = current.title;
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.category = current.category;

                                expanded = expander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // check if the thread has been cancelled in between
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null) {
                        // AudioService is told before the broadcast and before the optional save,
                        // so a later save failure changes only the status and not the expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded tracks.
                            currentPlaylist = expanded;
                            broadcast.putExtra(PARAM_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // so EXPANDED does not stay stored.
                        if (saving) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is current when the intent is handled; a missing
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist current = currentPlaylist;
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(current, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // This has already been handled in onStartCommand()
            }
        }
    }

    /**
     * Loads filename into a new PlaylistFile, which is kept in loader so it can be cancelled from
     * outside. A playlist is returned only when the load neither failed nor was cancelled and the
     * file is young enough. Otherwise the method returns null, with status set to STALE, NOT_FOUND
     * or ERROR_LOADING, or left at LOADING after a failure or cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist.PlaylistFile l = loader = new Playlist.PlaylistFile();
        Playlist loaded = null;

        if (l != null) {
            try {
                // The time is taken before reading, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check for max age
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000, a timestamp 3600000 ms before now is
                    // FRESH and one 90000000 ms before now is STALE; a timestamp in the future
                    // gives a negative age and also counts as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loaded = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and decides which broadcast to send.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Writes pl to filename through a new PlaylistFile and broadcasts BROADCAST_PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and a BROADCAST_ERROR carrying the filename.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean saved = false;
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loader so that a CANCEL can flag it; onDestroy skips it while the status is
            // SAVING.
            loader = new Playlist.PlaylistFile(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status in the field and under the key STATUS in shared preferences. commit writes
     * synchronously, which keeps the stored value in step with the field; every caller here runs
     * on the worker thread.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        // change shared preferences
        android.content.SharedPreferences prefs =
                getSharedPreferences(PREFIX, 0);
        if (prefs != null) {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been written; otherwise it returns the last stored name,
     * which stays in preferences after the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper act) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs =
                act.getSharedPreferences(PREFIX, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper act) {
        return getStatus(act) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper act) {
        PlaylistStatus status = getStatus(act);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper act) {
        PlaylistStatus status = getStatus(act);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the age check so a saved playlist
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542326_PlaylistManager.class);
        intent.putExtra(Audio542326_PlaylistManager.PARAM_FILENAME, filename);
        intent.putExtra(Audio542326_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Ends with a dot so callers can match every action and broadcast name, since each one is
     * PREFIX followed by a dot.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    /**
     * Sends the current status name, which callers set first to say what failed; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_STATUS, status.name());
        if (filename != null) broadcast.putExtra(PARAM_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

}
