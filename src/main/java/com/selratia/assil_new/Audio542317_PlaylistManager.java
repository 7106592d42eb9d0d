/*
 * An IntentService that loads a playlist from a file, expands the current playlist from four
 * string-array resources, or saves it to a file, and reports each outcome through local
 * broadcasts. Requests run one at a time on its worker thread. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. The playlist last loaded or expanded sits in a static field that
 * EXPAND and SAVE read. A CANCEL intent takes effect at once in onStartCommand on the main thread
 * by flagging the running loader and expander, and the worker checks those flags after its long
 * steps and reports a CANCELLED status instead of a result.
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

public class Audio542317_PlaylistManager extends IntentService
{
    /**
     * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it keeps pointing at the last file object
     * after that work ends.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Created per EXPAND request; cancel() from the main thread asks it to stop, and isCancelled()
     * is checked afterwards on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND handled
     * after it ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the value setStatus last wrote to SharedPreferences; its name is what the error and
     * not-loaded broadcasts carry.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance in the process; replaced on a successful LOAD or EXPAND and by any
     * caller of setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // -----------------------------------------------------------------------------------------------------------------

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // -----------------------------------------------------------------------------------------------------------------

    public Audio542317_PlaylistManager()
    {
        // IntentService gives this name to the worker thread it creates.
        super("Audio542317_PlaylistManager");
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public void onCreate()
    {
        super.onCreate();

        // Every broadcast in this class goes through this, so it must exist before any intent is
        // handled; local broadcasts stay inside the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public void onDestroy()
    {
        // indicate the cancelled state to the playlist file

        if(status != PlaylistStatus.SAVING)
        {
            // Skipped while the status is SAVING, so a save is not marked cancelled; otherwise
            // only a loader still loading or saving gets the CANCELLED state.
            if(loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Only an expander that has started or is still running is cancelled; a finished one is
        // left as it is.
        if(expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // Handled here on the main thread because the worker runs intents one at a time, so a
            // queued CANCEL would only be seen after the work it is meant to stop.
            if("com.selratia.assil_new.Audio542317.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                // indicate the cancelled state to the playlist file

                if(loader != null)
                {
                    // Unlike onDestroy, this marks the loader cancelled even during a save.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                // indicate to the playlist expander that its services are no longer required

                if(expander != null)
                {
                    expander.cancel();
                }

                // stop the service

                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if("com.selratia.assil_new.Audio542317.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME");

                // Defaults to one day (86,400,000 ms) when the extra is absent; a value of 0 or
                // less turns the age check in loadPlaylist off, as createLoadIntent does.
                final long maxAgeMillis = intent.getLongExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // generic error broadcast.
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals (the CANCEL flag, the file object or the
                    // expander) sends the result to the cancelled branch instead of a loaded or
                    // not-loaded broadcast.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                // broadcast that the playlist was loaded successfully

                                final Intent broadcast = new Intent();

                                broadcast.setAction("com.selratia.assil_new.Audio542317.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers can read it through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);

                                broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }

                            // Returning here skips the not-loaded broadcast below.
                            return;
                        }

                        // broadcast a message about the error

                        final Intent broadcast = new Intent();

                        broadcast.setAction("com.selratia.assil_new.Audio542317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(broadcast);
                    }

                    else
                    {
                        // A cancelled load reports through the generic ERROR broadcast, and a
                        // playlist that loadPlaylist did return is dropped.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }

            else if("com.selratia.assil_new.Audio542317.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist last stored by LOAD or EXPAND; without one it
                // ends in ERROR_EXPANDING with an error broadcast that carries neither filename
                // nor id.
                final Playlist original = getCurrentPlaylist();

                if(original != null)
                {
                    Playlist playlist = null;

                    final String originalId = original.id;

                    // Each id defaults to 0, so the caller must supply all four array resources
                    // for getStringArray to find them.
                    final int filesResId = intent.getIntExtra("com.selratia.assil_new.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selratia.assil_new.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selratia.assil_new.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selratia.assil_new.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME");
                    // True only when the extra is set and the filename is not the empty string; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selratia.assil_new.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // create the new playlist object which is ideally an expanded version of the original

                    if(cancelled)
                    {
                        // A cancel received before this point stops the request before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, original.id);

                        return;
                    }

                    else if(original != null)
                    {
                        final Resources resources = getResources();

                        if(resources != null)
                        {
                            // Stored in the field so a CANCEL arriving while tracks are added or
                            // built can reach it.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);

                            if(expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Header fields are copied from the original; its id and name went
                                // in through the constructor.
                                expander.title = original.title;
                                expander.author = original.author;
                                expander.description = original.description;
                                expander.version = original.version;

                                // A null result from build() ends the request with ERROR_EXPANDING
                                // below.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // check whether or not a cancellation request has been made

                    if(expander != null && expander.isCancelled())
                    {
                        // A cancelled expander wins over a built playlist: the result is discarded
                        // and CANCELLED_EXPANDING is reported.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalId);
                    }

                    // otherwise see whether the expansion operation was successful

                    else if(playlist != null)
                    {
                        // EXPANDED is recorded before the AudioService call and the broadcast; a
                        // following save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if(playlist != null)
                        {
                            // broadcast that the playlist was expanded successfully

                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.selratia.assil_new.Audio542317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only after AudioService has been told, so during that call
                            // getCurrentPlaylist still returns the original.
                            setCurrentPlaylist(playlist);

                            broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        if(saveAfterExpanding)
                        {
                            // The save runs on the same worker thread after the expanded broadcast
                            // is queued, so PLAYLIST_EXPANDED goes out before PLAYLIST_SAVED.
                            savePlaylist(playlist, filename);
                        }
                    }

                    // otherwise broadcast a message about the error

                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, originalId);
                    }
                }

                else
                {
                    // broadcast a message about the unknown playlist error

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }

            else if("com.selratia.assil_new.Audio542317.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a missing playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME"));
            }

            else if("com.selratia.assil_new.Audio542317.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        // A new file object for each load is put in the field before loading starts, so a CANCEL
        // arriving during the load can mark it.
        loader = new Playlist.PlaylistFile();

        final Playlist.PlaylistFile currentLoader = loader;

        Playlist playlist = null;

        // attempt to load the playlist from the stored file

        if(currentLoader != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when loading began.
                final long systemTime = System.currentTimeMillis();

                loader.load(this, filename);

                // check whether the file was loaded successfully

                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // check playlist age

                    final long age = systemTime - loader.timestamp;

                    // With the default limit of 86,400,000, a timestamp 90,000,000 ms before
                    // systemTime gives an age over the limit and so STALE. A timestamp in the
                    // future gives a negative age, also STALE. A STALE file yields null, and the
                    // caller then sends PLAYLIST_NOT_LOADED.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Called before onHandleIntent's cancel check, so AudioService is told
                        // about a fresh playlist even when the load is later reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

                else if(!loader.isCancelled())
                {
                    // A cancelled load leaves the status at LOADING here; onHandleIntent then
                    // records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch(final FileNotFoundException fnfe)
            {
                // the file for the playlist could not be found

                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch(final IOException ioe)
            {
                // Any other IOException is logged and reported as ERROR_LOADING;
                // FileNotFoundException must be caught first because it is a subclass.
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Any path that does not return after a successful save falls through to ERROR_SAVING and
        // an error broadcast with the filename, which may be null or empty.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field so a CANCEL can reach the file during the save; onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if(loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                // SAVED is recorded before the broadcast, so a receiver that polls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();

                broadcast.setAction("com.selratia.assil_new.Audio542317.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(broadcast);

                return;
            }

            catch(final IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first for this instance's broadcasts. commit() then writes
        // synchronously on the calling thread, so getStatus in another component sees the value
        // once this returns.
        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences("com.selratia.assil_new.Audio542317.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // Returned when no status has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences("com.selratia.assil_new.Audio542317.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS"))
        {
            // Renaming or removing a PlaylistStatus constant makes valueOf throw for a name stored
            // earlier.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    // -----------------------------------------------------------------------------------------------------------------

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // -----------------------------------------------------------------------------------------------------------------

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading too, so this is true during either step that builds a
        // playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // -----------------------------------------------------------------------------------------------------------------

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // -----------------------------------------------------------------------------------------------------------------

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Explicit intent for this service; the max age of 0 turns the staleness check off, so a
        // file of any age loads.
        final Intent intent = new Intent("com.selratia.assil_new.Audio542317.PlaylistManager.action.LOAD", null, context, Audio542317_PlaylistManager.class);

        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selratia.assil_new.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void broadcastError(final String filename, final String playlistId)
    {
        // One ERROR action covers failures and cancellations alike. Receivers tell them apart by
        // the STATUS extra, and FILENAME and PLAYLIST_ID are added only when non-null.
        final Intent broadcast = new Intent();

        broadcast.setAction("com.selratia.assil_new.Audio542317.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
        {
            broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null)
        {
            broadcast.putExtra("com.selratia.assil_new.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    // -----------------------------------------------------------------------------------------------------------------

    public static String getActionPrefix()
    {
        // Every action and broadcast name in this class begins with this prefix; the extra keys
        // use a different one.
        return "com.selratia.assil_new.Audio542317.PlaylistManager.";
    }

    // -----------------------------------------------------------------------------------------------------------------
}
