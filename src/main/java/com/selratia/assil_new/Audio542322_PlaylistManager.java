/*
 * Runs playlist work for the audio player on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist. Each action records its progress in a status field that setStatus also persists to
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Results
 * go out as local broadcasts whose action tells success or failure. A successful load or expand
 * replaces the process-wide currentPlaylist, which later expand and save requests read. A CANCEL
 * intent is caught in onStartCommand so it can flag work the worker thread is still running.
 */
package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542322_PlaylistManager
        extends IntentService {
    /**
     * Action and broadcast names share the prefix that getActionPrefix returns; the EXTRA_ keys
     * below use a shorter prefix without the Audio542322 segment.
     */
    static final String ACTION_CANCEL = "com.selratia.assil_new.Audio542322.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.selratia.assil_new.Audio542322.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.selratia.assil_new.Audio542322.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.selratia.assil_new.Audio542322.PlaylistManager.action.SAVE";
    static final String BROADCAST_ERROR = "com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.selratia.assil_new.Audio542322.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.selratia.assil_new.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.selratia.assil_new.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance; ACTION_EXPAND and ACTION_SAVE operate on
     * whatever playlist it holds, and a successful load or expand overwrites it.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread in onHandleIntent and read or changed from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio542322_PlaylistManager() {
        super("Audio542322_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING; only loads and running
        // expansions are cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time, so a CANCEL queued behind a long load would
        // arrive too late; checking it here, before super queues it, flags the running loader or
        // expander at once. The queued copy later reaches onHandleIntent, which does nothing for
        // it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the age limit is one day (86,400,000 ms); createLoadIntent passes
                // 0, which loadPlaylist treats as no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked even when a playlist came back, so a cancel wins
                    // over a finished load; by then loadPlaylist may already have passed the
                    // playlist to AudioService.onPlaylistLoaded.
                    if ((cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                    // Reached when loadPlaylist returned null; EXTRA_STATUS carries the status it
                    // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                // Null or empty filename: nothing is read, and the error broadcast carries
                // ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist; if nothing has been loaded, expansion fails
                // with ERROR_EXPANDING and an error broadcast without ids.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String originalId = original.id;
                    // All four ids default to 0; Resources.getStringArray throws
                    // Resources.NotFoundException for an id it doesn't know, and nothing in this
                    // method catches it, so callers must supply each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist;
                    // A null filename also passes this test, so the save flag is honoured and
                    // savePlaylist then reports ERROR_SAVING; an empty filename turns the save
                    // off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    expandedPlaylist = null;
                    // Only a cancel flagged before this point is caught by this test; the
                    // expander's own cancelled state is checked after the build.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        expandedPlaylist = null;
                        if (resources != null) {
                            // The expander starts from the original's id and name and is stored in
                            // the field before the arrays are read, so a CANCEL or onDestroy on
                            // the main thread can reach it while it builds.
                            this.playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.currentIndex = original.currentIndex;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;
                                expander.startPosition = original.startPosition;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Uses originalId, captured before the build, so the error carries the id of the
                    // playlist being expanded.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, and currentPlaylist is swapped in before
                        // sending, so receivers that call getCurrentPlaylist see the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread, so its SAVING, SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action));
        } else {
            return;
        }
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is
     * fresh; otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // Time is taken before load, so age is measured from the start of the read rather
                // than its end.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled()) {
                    if (!this.playlistLoader.hasFailed()) {
                        long age = now - this.playlistLoader.timestamp;
                        // A limit of 0 or below skips the check. With a one-day limit, a file
                        // stamped 100,000 ms before now has age 100,000 and is fresh; a timestamp
                        // later than now gives a negative age and counts as stale.
                        if (maxAgeMillisecs > 0L && ((age < 0L) || (age > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = this.playlistLoader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty file name, or an
     * IOException from save all fall through to ERROR_SAVING and an error broadcast with the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if ((playlist != null) && (file != null) && (!"".equals(file))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, file);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so getStatus called right after
        // this returns sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.selratia.assil_new.Audio542322.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until setStatus has run once; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selratia.assil_new.Audio542322.PlaylistManager", 0);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 disables the staleness check, so a load started from here accepts a file of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542322_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is read from the field, so callers set the failure status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return "com.selratia.assil_new.Audio542322.PlaylistManager.";
    }
}
