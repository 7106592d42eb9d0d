/*
 * Background IntentService that loads, expands and saves the shared current playlist, one queued
 * request at a time on its worker thread. onHandleIntent dispatches on the intent action. A load
 * reads a playlist file through a PlaylistFile and rejects it when too old. An expand builds a
 * larger playlist from the current one plus four string-array resources, and a save writes the
 * current playlist to a file. Each step records a PlaylistStatus in a field and in shared
 * preferences, so the static is* helpers can report progress without a service instance, and
 * outcomes go out as local broadcasts carrying the filename, playlist id or status name.
 */
package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542318_PlaylistManager extends IntentService {

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shared by every instance and by the static accessors; onHandleIntent replaces it only after
     * a successful load or expand, and the save and expand paths read it as their source.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Loader and expander of the running job; volatile because the worker thread creates them
     * while onStartCommand and onDestroy on the main thread cancel them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked by the load and expand paths; once set it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Latest status of this instance, mirrored to shared preferences by setStatus; error and
     * not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio542318_PlaylistManager() {
        super("Audio542318_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked cancelled unless the status is SAVING, so a
        // save under way is not marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can flag the running
        // load or expand while onHandleIntent is still busy with it; the cancel intent still goes
        // to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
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

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a file may be up to one day old; createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = null;

                newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // Any of these counts as cancellation, including a cancelled loader.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status set by loadPlaylist, for example STALE or NOT_FOUND, goes out as the
                // status extra so receivers can tell an old file from a missing or broken one.
                if (newPlaylist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (newPlaylist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so a receiver that
                    // calls getCurrentPlaylist sees the new one.
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = getCurrentPlaylist();
                String oldPlaylistId = null;

                // Expanding needs a current playlist to grow; without one the job ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id defaults to 0 when absent, and 0 names no resource, so callers must pass
                // all four array ids.
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the flag says, but a missing
                // filename keeps the flag: flag true with an empty name gives no save, while flag
                // true with no name reaches savePlaylist and ends in ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(newFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // A cancel that arrived before this job started ends it here, reporting the old
                // playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filenamesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The builder starts from the old playlist's folder, path and count
                            // before the resource entries are built.
                            expander.folder = oldPlaylist.folder;
                            expander.path = oldPlaylist.path;
                            expander.count = oldPlaylist.count;
                            // The shared current playlist is not touched here; it changes only
                            // after the cancel and null checks below pass.
                            newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled from the main thread during the build wins over its
                // result, even when build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // AudioService hears of the new playlist before currentPlaylist is swapped and the
                // expanded broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // The save runs after the expanded broadcast, so status moves from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, newFilename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the file through a new PlaylistFile kept in loader so a cancel can reach it, and
     * returns a playlist only when the file is fresh enough; each null return sets a status
     * explaining why, except a cancelled load, which keeps LOADING.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMilliSecs) {
        final Playlist playlist;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the read so time spent loading does not count toward the file's
                // age.
                final long timeStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without setting a new status.
                if (loader.isCancelled()) {
                    return null;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                final long fileLastModified = loader.timestamp;

                // age is measured from the time the load was started
                final long age = timeStart - fileLastModified;

                // With a one-day limit of 86,400,000 ms, a file written 90,000,000 ms before the
                // start has that age and is STALE; a timestamp after the start gives a negative
                // age and is STALE too. A limit of 0 or less skips the check.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the loaded playlist here, before onHandleIntent
                    // makes it current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            return playlist;
        }
        return null;
    }

    /**
     * Writes a playlist through a new PlaylistFile kept in loader and broadcasts PLAYLIST_SAVED on
     * success; a null playlist, a null or empty filename or an IOException all fall through to
     * ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            // Set again because the expand path arrives here with status EXPANDED, and onDestroy
            // checks for SAVING to leave a running save alone.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds this instance's broadcasts, and commit writes the name synchronously so
     * getStatus, which reads only preferences, agrees as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences sp = getSharedPreferences(PREFS_CLASS, 0);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFS_STATUS, newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; valueOf throws if the stored text is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = c.getSharedPreferences(PREFS_CLASS, 0);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Adds the filename and playlist id extras only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String sourceFilename, String sourcePlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (sourceFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, sourceFilename);
        }
        if (sourcePlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service with the age limit set to 0, so the file loads
        // however old it is.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio542318_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private static final String pkg = "com.selratia.assil_new.";

    /**
     * Name of the shared preferences file that holds the persisted status.
     */
    private static final String PREFS_CLASS = pkg + "Audio542318.PlaylistManager";

    private static final String ACTION_PREFIX = pkg + "Audio542318.PlaylistManager" + ".";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast" + ".";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Built without the Audio542318 segment, so extra keys do not share the action prefix.
     */
    private static final String EXTRA_PREFIX = pkg + "PlaylistManager" + ".";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String PREFS_STATUS = "STATUS";

    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
}
