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

/**
 * IntentService that loads, expands and saves the shared playlist. Intents are handled one at a
 * time on a worker thread, and each step's status is written to SharedPreferences so other
 * components can read it.
 */
public class Audio542322_PlaylistManager
        extends IntentService {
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
     * Shared by every caller in the process. It is replaced only after a successful load or
     * expand.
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
     * Volatile because the main thread writes these in onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread.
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
        // While the status is SAVING, the file operation is left to run, so a save is not cut
        // short by the service stopping.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // Runs on the main thread, so a cancel takes effect while a queued intent is still being
        // handled. The flag stays set for this instance, so later queued intents also see it.
        if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction()))) {
            cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and it reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String str = paramIntent.getAction();
            if (ACTION_LOAD.equals(str)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent. A value of 0 or
                // less disables the age check in loadPlaylist.
                long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist localPlaylist = loadPlaylist(filename, l);
                    // Checked after the load returns, so a cancel that arrives mid-load reports
                    // CANCELLED_LOADING even if the file was read.
                    if ((cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (localPlaylist != null) {
                        if (localPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory("android.intent.category.DEFAULT");
                            // Set before broadcasting so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = localPlaylist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                        return;
                    }
                    // The EXTRA_STATUS value tells receivers why: for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra(EXTRA_STATUS, this.status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(localIntent);
                    return;
                }
                // A null or empty filename ends up here.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(str)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist1 = currentPlaylist;
                if (localPlaylist1 != null) {
                    String str1 = localPlaylist1.id;
                    // All four ids should be supplied. 0 is never a valid resource id, and
                    // getStringArray throws NotFoundException for it.
                    int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String str5 = paramIntent.getStringExtra(EXTRA_FILENAME);
                    boolean bool = false;
                    Playlist localPlaylist2;
                    // A null filename still reads the flag, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(str5)) {
                        bool = paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    localPlaylist2 = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist1.id);
                        return;
                    } else if (localPlaylist1 != null) {
                        Resources localResources = getResources();
                        localPlaylist2 = null;
                        if (localResources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
                            if (this.playlistExpander != null) {
                                String[] arrayOfString1 = localResources.getStringArray(filesResId);
                                String[] arrayOfString2 = localResources.getStringArray(titlesResId);
                                String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
                                String[] arrayOfString4 = localResources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander localPlaylistBuilder = this.playlistExpander;
                                // Carries the playback position and modes over so expansion does
                                // not reset them.
                                localPlaylistBuilder.currentIndex = localPlaylist1.currentIndex;
                                localPlaylistBuilder.shuffleMode = localPlaylist1.shuffleMode;
                                localPlaylistBuilder.repeatMode = localPlaylist1.repeatMode;
                                localPlaylistBuilder.startPosition = localPlaylist1.startPosition;
                                localPlaylist2 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                            }
                        }
                    }

                    // Uses str1, captured before the build, so the error carries the id of the
                    // playlist being expanded.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str1);
                        return;
                    }

                    if (localPlaylist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(localPlaylist2);
                        if (localPlaylist2 != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = localPlaylist2;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                        if (bool) {
                            savePlaylist(localPlaylist2, str5);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str1);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(str)) {
                // Set before saving so onDestroy leaves the file operation running.
                setStatus(PlaylistStatus.SAVING);
                String str3 = paramIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, str3);
                return;
            }
            if (ACTION_CANCEL.equals(str));
        } else {
            return;
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Cancelled or
     * failed loads leave the status unchanged.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        Playlist localPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                long l1 = System.currentTimeMillis();
                this.playlistLoader.load(this, paramString);
                if (!this.playlistLoader.isCancelled()) {
                    if (!this.playlistLoader.hasFailed()) {
                        // Age of the saved file, for example now 100000000 minus saved 10000000
                        // gives 90000000. That exceeds a 86400000 limit, so the file is STALE. A
                        // negative age (saved "in the future") is also stale.
                        long l2 = l1 - this.playlistLoader.timestamp;
                        if (paramLong > 0L && ((l2 < 0L) || (l2 > paramLong))) {
                            setStatus(PlaylistStatus.STALE);
                            localPlaylist = null;
                        } else {
                            localPlaylist = this.playlistLoader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // Called only for fresh playlists, before the caller publishes it.
                            AudioService.onPlaylistLoaded(localPlaylist);
                        }
                    }
                }
            } catch (FileNotFoundException localFileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
                localPlaylist = null;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                localPlaylist = null;
            }
        }
        return localPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with a
     * broadcast, as an IOException does.
     */
    private void savePlaylist(Playlist paramPlaylist, String file) {
        if ((paramPlaylist != null) && (file != null) && (!"".equals(file))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistFile(paramPlaylist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory("android.intent.category.DEFAULT");
                localIntent.putExtra(EXTRA_FILENAME, file);
                this.broadcastManager.sendBroadcast(localIntent);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * commit() writes synchronously, so getStatus reads the new value as soon as this returns.
     * Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.selratia.assil_new.Audio542322.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws if the stored name is not a
     * current PlaylistStatus constant, so renaming constants breaks old preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.selratia.assil_new.Audio542322.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            localPlaylistStatus = PlaylistStatus.valueOf(str);
        }
        return localPlaylistStatus;
    }

    /**
     * These read the persisted status, which keeps its last value after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio542322_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        // Max age 0 turns off the staleness check, so any readable file is accepted.
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    /**
     * Either argument may be null. The extra is then omitted, so receivers must not assume a
     * filename or playlist id is present.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (paramString1 != null) {
            localIntent.putExtra(EXTRA_FILENAME, paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants only. The EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.selratia.assil_new.Audio542322.PlaylistManager.";
    }
}
