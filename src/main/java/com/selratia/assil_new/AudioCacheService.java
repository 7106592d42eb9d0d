/*
 * Runs as an Android service that keeps a map from remote audio URIs to locally cached files and
 * coordinates four helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by starting them with intents and handling their local broadcasts. Each
 * helper result updates item states in cacheMap, which marks the map as changed and is
 * re-announced as an AudioCache broadcast within the app process. Every new download takes a hold
 * on foreground mode through activeDownloads, and each completion, cancel or error releases one.
 * When the count reaches zero, the current map is saved if it changed and the notification is
 * removed. Maps are kept in a static registry keyed by cache file name, so switching files,
 * loading, merging and saving exchange maps by name.
 */
package com.selratia.assil_new;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selratia.assil_new.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Name of the cache file whose map is held in cacheMap; empty until a file is selected or
     * loaded. FileDownloaderReceiver compares each broadcast's AUDIO_CACHE_FILENAME with it to
     * decide whether a download belongs to this service's current file.
     */
    private String currentFileName = "";
    /**
     * File to load once the pending save has finished. The saver receiver checks it after every
     * save outcome, and startLoader and the LOADED handler reset it to empty once that name has
     * been loaded.
     */
    private String nextFileName = "";

    /**
     * Name passed to the most recent startLoader call that has not yet finished. Loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results for other names are ignored, and startLoader will not start
     * a second load for the same name while it is set.
     */
    private String loadingFileName;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager. onCreate registers it only when the field is null, and onDestroy
     * unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The active map for currentFileName. It is replaced by switchCacheFile and by the merge path
     * of the loader receiver, and set to null in onDestroy. Every replacement must reattach
     * mapListener and statusListener, or state changes stop producing broadcasts.
     */
    AudioCacheMap cacheMap;
    /**
     * Time in milliseconds of the last item state change, load or merge. hasUnsavedChanges
     * compares it with lastSavedTime.
     */
    private long lastChangeTime;

    /**
     * Name of the file the saver is currently writing, or empty. Saver results for any other name
     * are dropped, and startSaver will not start a second save for this name until a result clears
     * it.
     */
    private String pendingSaveFile;
    private long lastSavedTime;
    /**
     * Set when the saver intent is sent and copied into lastSavedTime only on a SAVED result.
     * After a cancelled or failed save the map therefore still counts as changed.
     */
    private long pendingSaveStartTime;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional outside listener. statusListener forwards every state change to it after
     * broadcasting, and skips it while it is null.
     */
    private StatusListener listener;

    private NotificationManager notificationManager;
    /**
     * Built lazily on first use and then reused for the foreground notification and every progress
     * update, so settings made on it carry over between notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs this service has handed to the downloader or seen start downloading, whose result has
     * not arrived yet. The field is set back to null every time the set becomes empty, so every
     * reader must accept null; isQueued does.
     */
    private Set<String> queuedUris;
    /**
     * Number of download holds on foreground mode. It is increased once for each downloadFile call
     * that is not already queued and decreased for each finished, cancelled or failed queued
     * download. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Process-wide registry of maps keyed by cache file name, shared by all instances of this
     * service. putCacheMap creates it as a ConcurrentHashMap on first use, and getCacheMap returns
     * null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives the outcome of deletions carried out by AudioCacheMap. Success becomes a DELETED
     * broadcast, and failure becomes an ERROR broadcast whose message includes the local path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String localPath, boolean result) {
            if (result) {
                broadcastDeleted(uri, localPath);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    /**
     * Attached to whichever map is current. Every state change stamps lastChangeTime, which makes
     * the next saveIfChanged write the map. It then broadcasts STATUS_CHANGE, carrying the enum
     * constant's name in STATUS and the key in FILE, before calling the outside listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.selratia.assil_new.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.selratia.assil_new.extra.STATUS", newState.name());
            i.putExtra("com.selratia.assil_new.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(fileName, newState);
            }
        }
    };

    /**
     * The map is created before onCreate runs, so cacheMap is non-null from construction until
     * onDestroy. Its status listener is only attached in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one used by getNotificationBuilder, or the download notification has no channel
        // there. Low importance with no light, vibration, badge or lock-screen display keeps the
        // progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY_MAP sentinel is replaced with a fresh map, so state
        // changes below never go to the sentinel. The status listener is then attached to
        // whichever map is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each filter lists every action its receiver's onReceive tests for and includes
        // CATEGORY_DEFAULT, which is the category every helper broadcast is expected to carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selratia.assil_new.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selratia.assil_new.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selratia.assil_new.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selratia.assil_new.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selratia.assil_new.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selratia.assil_new.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from empty rather than null means no save is pending. A SAVED result
                // carrying a null name never matches it.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selratia.assil_new.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selratia.assil_new.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selratia.assil_new.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from empty means no load is pending, so the first startLoader call for
                // any non-empty name goes through.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selratia.assil_new.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selratia.assil_new.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selratia.assil_new.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles the results of SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
     * downloads tagged with another cache file. The hold counter is only touched for URIs still in
     * queuedUris, which keeps the decrement paired with the increment made when the download was
     * requested.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.assil_new.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.selratia.assil_new.extra.PATH");
                    // The autoplay PendingIntent travels in the result's extras. If it has been
                    // cancelled meanwhile, sending throws CanceledException, which is ignored so
                    // the rest of the result is still handled.
                    boolean mustAutoplay = intent.getBooleanExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                    if (mustAutoplay) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Empty
                            }
                        }
                    }
                    // A queued URI is removed and its hold released after DOWNLOADED is broadcast.
                    // A URI that is not queued gets the broadcast without a decrement, because no
                    // hold was recorded for it here.
                    if (isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads--;
                        // Example: with two queued downloads activeDownloads is 2; the first SAVED
                        // drops it to 1 and the service stays in the foreground, and the second
                        // drops it to 0, saves a changed map and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.selratia.assil_new.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.selratia.assil_new.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.KEY");
                if (uri != null && uri.length() > 0 && isQueued(uri)) {
                    if (queuedUris != null) {
                        queuedUris.remove(uri);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only one of the action tests below can match a given broadcast. sameCacheFile means the
     * download was started while the current cache file was active, and then the URI is processed
     * even when the current map has no item for it. Otherwise only URIs already present in the map
     * are updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.selratia.assil_new.extra.AUDIO_CACHE_FILENAME");
            boolean sameCacheFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.selratia.assil_new.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A download reported as started is added to queuedUris even if this service
                    // did not queue it. Its later result will then release a hold, and the clamp
                    // at zero absorbs any extra decrement.
                    if (sameCacheFile || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.selratia.assil_new.extra.TO_PATH");
                        cacheMap.setState(uri, CacheState.DOWNLOADING);
                        addQueued(uri);
                        Intent i = new Intent();
                        i.setAction("com.selratia.assil_new.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.selratia.assil_new.extra.FROM_URI", uri);
                        i.putExtra("com.selratia.assil_new.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.selratia.assil_new.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameCacheFile || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.selratia.assil_new.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED. Both calls go
                        // through the map, so statusListener stamps the change and broadcasts it.
                        cacheMap.setPinned(uri, true);
                        cacheMap.setState(uri, CacheState.DOWNLOADED);
                        boolean mustAutoplay = intent.getBooleanExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
                        if (mustAutoplay) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Empty
                                }
                            }
                        }
                        // Computed before the URI is removed from queuedUris, because isQueued
                        // would return false afterwards and the hold would never be released.
                        boolean stopDownloading = sameCacheFile || isQueued(uri);
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        if (stopDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is forwarded to AudioCacheUpdater,
                    // so that file's stored map can record it. The copy keeps all of the original
                    // extras and sets the file name, KEY and PATH. This forwarding happens even
                    // when the current map also tracked the URI above.
                    if (!sameCacheFile) {
                        String toPath = intent.getStringExtra("com.selratia.assil_new.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                uri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent i = new Intent("com.selratia.assil_new.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.selratia.assil_new.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            i.putExtra("com.selratia.assil_new.extra.KEY", uri);
                            i.putExtra("com.selratia.assil_new.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            if ("com.selratia.assil_new.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameCacheFile || cacheMap.hasItem(uri)) {
                        long progress = intent.getLongExtra("com.selratia.assil_new.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.selratia.assil_new.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String path = intent.getStringExtra("com.selratia.assil_new.extra.TO_PATH");
                        if (path != null) {
                            // The notification text is the part of TO_PATH after the last '/', or
                            // after the last '\' when there is no '/'. For example,
                            // "/files/audio/a.mp3" gives "a.mp3", and a path with neither
                            // separator is used whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = path.substring(pos + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        // The notification id is the same one passed to startForeground, so each
                        // update replaces the foreground notification instead of adding a new one.
                        // The shared builder keeps this text until the next call sets another.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                        );
                    }
                }
            }
            if ("com.selratia.assil_new.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameCacheFile || cacheMap.hasItem(uri)) {
                        // The state is set to CANCELLED only for tracked URIs, but the hold is
                        // released for any broadcast tagged with the current file even when the
                        // URI is not queued. The clamp in releaseDownloadHold keeps the count from
                        // going below zero.
                        cacheMap.setState(uri, CacheState.CANCELLED);
                    }
                    if (sameCacheFile || isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        releaseDownloadHold();
                    }
                }
            }
            if ("com.selratia.assil_new.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.selratia.assil_new.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The downloader's error text is sent in the FILE extra of the ERROR
                    // broadcast. Without one, broadcastError sends an empty FILE value.
                    if (sameCacheFile || cacheMap.hasItem(uri)) {
                        cacheMap.setState(uri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.selratia.assil_new.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.selratia.assil_new.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.selratia.assil_new.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                    }

                    if (sameCacheFile || isQueued(uri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(uri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        releaseDownloadHold();
                    }
                }
            }
        }
    }

    /**
     * All three outcomes apply only to the save named in pendingSaveFile. Each of them clears
     * pendingSaveFile before starting any load waiting in nextFileName, so a queued load always
     * follows the end of the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.assil_new.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
                // Results for a different name are ignored. This includes a result that arrives
                // after onDestroy has cleared pendingSaveFile, or one for an earlier save whose
                // name was replaced by a later startSaver call.
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    // lastSavedTime is the time the save started, not when the result arrives. A
                    // change made while the saver was running therefore stays unsaved, because
                    // its lastChangeTime is later than this value.
                    lastSavedTime = pendingSaveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.selratia.assil_new.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.selratia.assil_new.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(i);
                    pendingSaveFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.selratia.assil_new.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastCancelled(fileName);
                    pendingSaveFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.selratia.assil_new.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE tells apart loads started by loadAndMerge, which fold another file's map
     * into the current one, from ordinary loads started by startLoader for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selratia.assil_new.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selratia.assil_new.extra.MERGE_AND_DELETE", false);
                    // Merge mode takes the map loaded for fileName from the registry, merges the
                    // current map into it and makes it the current map under currentFileName. It
                    // then deletes the source file, flags its name as not found and drops its
                    // registry entry. If the registry has no map for the name, nothing changes and
                    // no LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap m = getCacheMap(fileName);
                            if (m != null) {
                                m.deleteListener = mapListener;
                                m.statusListener = statusListener;
                                if (m != cacheMap && cacheMap != null) {
                                    m.mergeFrom(cacheMap);
                                }
                                cacheMap = m;
                                // Registering the merged map under currentFileName means the next
                                // save of the current file writes the merged entries. With an
                                // empty currentFileName, putCacheMap ignores the call.
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background, and its
                                // result is ignored.
                                File f = getFileStreamPath(fileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // The persisted flag makes loadAndMerge skip this name from now
                                // on, even if deleting the file fails.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // An ordinary load is applied only while its file is still the current
                        // one. If the registry has no map for the name, switchCacheFile calls
                        // startLoader, and that call is skipped while loadingFileName still equals
                        // the name. This is why loadingFileName is cleared only afterwards.
                        if (fileName.equals(currentFileName)) {
                            switchCacheFile(fileName, true);
                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.selratia.assil_new.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.selratia.assil_new.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selratia.assil_new.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.selratia.assil_new.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selratia.assil_new.extra.MERGE_AND_DELETE", false);
                // Merge-mode loader errors are dropped without setting the not-found flag, so a
                // later loadAndMerge call for the same name will try again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action, and the action strings are compared directly.
        // START and SET_ITEM only start the service. Returning START_NOT_STICKY means the system
        // does not restart the service after killing it.
        String action = intent.getAction();

        if (action.equals("com.selratia.assil_new.AudioCache.action.START")) {
            // Do nothing...
        } else if (action.equals("com.selratia.assil_new.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
            // Without a FILENAME extra, the save targets currentFileName. With ONLY_IF_CHANGED the
            // save is skipped unless hasUnsavedChanges reports a change newer than the last
            // completed save.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.selratia.assil_new.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.selratia.assil_new.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selratia.assil_new.extra.FILENAME");
            // Without a FILENAME extra, the load targets currentFileName. startLoader ignores an
            // empty name and a name that is already loading.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.selratia.assil_new.AudioCache.action.SET_ITEM")) {
            // Do nothing...
        } else if (action.equals("com.selratia.assil_new.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.selratia.assil_new.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selratia.assil_new.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selratia.assil_new.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.selratia.assil_new.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.selratia.assil_new.extra.FROM_URI");
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current file only when a change is newer than the start of the last completed
     * save. It is called whenever the download holds reach zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The map is registered under the file name before the saver starts, because the saver intent
     * carries only the name. Example: a second save of "a" while "a" is pending is dropped; a save
     * of "b" replaces pendingSaveFile, and the later result for "a" is then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveFile)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            i.putExtra("com.selratia.assil_new.extra.FILENAME", fileName);
            pendingSaveFile = fileName;
            pendingSaveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
    }

    /**
     * The loader is started as an ordinary service, not a foreground one. loadingFileName is set
     * before the start, so the loader receiver will accept that name's results.
     */
    void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.selratia.assil_new.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(i);
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * A null map removes the name from the registry, and an empty or null name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name and before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Reads the not-found flag from the "AudioCacheService" preferences under "notfound_" plus the
     * name. It starts a merge-mode load only for unflagged names other than the current file; the
     * loader receiver's merge path handles the result.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                i.putExtra("com.selratia.assil_new.extra.FILENAME", fileName);
                i.putExtra("com.selratia.assil_new.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * An in-memory copy from the registry is preferred. Without one, a fresh empty map is
     * registered and a load is started to fill it. With preserveCacheMap, the outgoing map's
     * entries are merged into the registry copy. currentFileName is always updated last, in both
     * cases.
     */
    private void switchCacheFile(String newFileName, boolean preserveCacheMap) {
        AudioCacheMap newMap = getCacheMap(newFileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(newFileName, cacheMap);
            startLoader(newFileName);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusListener;
            if (preserveCacheMap && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = newFileName;
    }

    /**
     * The outgoing map stays registered under its old name while the save runs, and cacheMap is
     * replaced immediately, without waiting for the SAVED result.
     */
    public final void selectCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // If the file is already selected, don't do anything:
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save map to RAM:
                    putCacheMap(currentFileName, cacheMap);
                    // Start AudioCacheSaver to save the map to file:
                    this.saveFile(currentFileName);
                    // switchCacheFile will first try to get a RAM copy:
                    switchCacheFile(fileName, false);
                } else {
                    // If there was no previous file, don't merge the RAM map:
                    switchCacheFile(fileName, true);
                }
            } else {
                // If there was no current map at all:
                switchCacheFile(fileName, false);
            }
        }
    }

    /**
     * Example: a change at 1000 and a save started at 1200 give lastSavedTime 1200 once SAVED
     * arrives, so the result is false. A change at 1300 then makes it true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The set is created on demand because it is reset to null whenever it empties. Adding a URI
     * that is already present has no effect.
     */
    private void addQueued(String uri) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<>();
        }
        queuedUris.add(uri);
    }

    final boolean isQueued(String uri) {
        return queuedUris != null && uri != null && queuedUris.contains(uri);
    }

    /**
     * Decrements the hold count and, on reaching zero, clamps it, saves a changed map and calls
     * stopForeground(true), which also removes the notification. Every download path that ends
     * without a downloader result calls this once to balance the increment in downloadFile.
     */
    private void releaseDownloadHold() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Starts a download without overwrite or autoplay. It returns the same result as downloadFile.
     */
    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * The builder uses the "audio_cache" channel created in onCreate. Because it is shared, each
     * caller sets the content text it needs; downloadFile resets it to empty before going into the
     * foreground.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * activeDownloads and the foreground state are raised for every URI that is not already
     * queued. This happens before the cache, URI and settings checks; when nothing is queued, they
     * are released again.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A queued URI returns true without taking another hold, so repeat requests do not inflate
        // activeDownloads.
        if (isQueued(uri)) {
            // Already queued.
            return true;
        } else {
            Notification  notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // A file recorded in the map is reused only if it still exists on disk. If the
                // recorded file is gone, the request falls through and the file is downloaded
                // again under a newly created path.
                if (!overwrite && cacheMap.hasFile(uri)) {
                    // If the file is already cached, broadcast ALREADY_IN_CACHE.
                    String currentPath = cacheMap.getFilePath(uri);
                    File file = new File(currentPath);
                    if (file.exists()) {
                        cacheMap.setState(uri, CacheState.READY);
                        Intent i = new Intent();
                        i.setAction("com.selratia.assil_new.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.selratia.assil_new.extra.FROM_URI", uri);
                        i.putExtra("com.selratia.assil_new.extra.TO_PATH", currentPath);
                        localBroadcastManager.sendBroadcast(i);
                        releaseDownloadHold();
                        return true;
                    }
                }
                // When caching is disabled the state is left untouched and control reaches the
                // release at the end, which returns false. When enabled, the directory is created
                // and a fresh target path is stored in the map before the downloader is started.
                if (CacheSettings.isCacheEnabled()) {
                    cacheMap.setState(uri, CacheState.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    String toPath = cacheMap.createFileName(uri);
                    cacheMap.setFilePath(uri, toPath);

                    Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
                    i.putExtra("com.selratia.assil_new.extra.FROM_URI", uri);
                    i.putExtra("com.selratia.assil_new.extra.TO_PATH", cacheMap.getFilePath(uri));
                    i.putExtra("com.selratia.assil_new.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.selratia.assil_new.extra.AUTOPLAY", autoplay);
                    i.putExtra("com.selratia.assil_new.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.selratia.assil_new.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra("com.selratia.assil_new.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader never overwrites an existing file.
                    i.putExtra("com.selratia.assil_new.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra("com.selratia.assil_new.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(i);
                    // The hold taken above stays in place until a downloader or updater result for
                    // this URI releases it.
                    addQueued(uri);
                    return true;
                }
            }
        }
        // Reached when there is no map, the URI is empty, or caching is disabled. The hold taken
        // above is released at once.
        releaseDownloadHold();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items produce a cancel request. The hold is released later, when
     * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheState state = cacheMap.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent i = new Intent("com.selratia.assil_new.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.selratia.assil_new.extra.FROM_URI", uri);
                i.putExtra("com.selratia.assil_new.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.selratia.assil_new.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    /**
     * Returns true once the request is accepted, before the file is actually deleted; the outcome
     * arrives later as a DELETED or ERROR broadcast. If the file is already gone, the item is
     * unpinned and set to READY without a broadcast. It also returns true when the recorded path
     * is empty, even though nothing is changed.
     */
    public final boolean deleteCache(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.hasFile(uri)) {
            final String filePath = cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setPinned(uri, false);
                                cacheMap.setState(uri, CacheState.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    cacheMap.setPinned(uri, false);
                    cacheMap.setState(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, for example after onDestroy. Otherwise it
     * returns whatever the map returns for the URI.
     */
    public final CacheItem getCacheItem(String uri) {
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getCacheItem(uri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These accessors delegate to the current map. When cacheMap is null they return false or an
     * empty string, or do nothing.
     */
    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    public final boolean hasFile(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(uri);
        }
        return false;
    }

    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    public final void setProgress2(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemState(String uri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final String getFilePath(String uri) {
        String filePath = "";
        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(uri);
        }
        return filePath;
    }

    /**
     * The receivers are unregistered first so no helper result arrives during teardown. Clearing
     * pendingSaveFile lets the final saveIfChanged start a save even if one was pending, and it
     * must run before cacheMap is set to null. Detaching the listeners stops the map, which stays
     * in the registry, from calling into this service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind call gets a new binder object that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * Returning true makes the platform call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * All of these helpers send through localBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process that include that category get the events.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selratia.assil_new.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratia.assil_new.extra.FROM_URI", fromUri);
        i.putExtra("com.selratia.assil_new.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.selratia.assil_new.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratia.assil_new.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.selratia.assil_new.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratia.assil_new.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.selratia.assil_new.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratia.assil_new.extra.FROM_URI", fromUri);
        i.putExtra("com.selratia.assil_new.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an empty FILE value and no ERROR_MESSAGE extra, so receivers get no detail about the
     * failure.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.selratia.assil_new.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratia.assil_new.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Puts the tag, a URI at both call sites, in FILE and the readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String tag, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.selratia.assil_new.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.selratia.assil_new.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.selratia.assil_new.extra.FILE", tag);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Writes the flag that loadAndMerge checks. apply() saves it in the background, and an empty
     * or null name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
}
