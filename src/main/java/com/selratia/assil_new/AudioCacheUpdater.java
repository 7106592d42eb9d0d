package com.selratia.assil_new;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for a cache file that is not the current one: the file's
 * map (from RAM, else from the file) gets the path, pinned and DOWNLOADED for the uri, and is
 * saved. Answers SAVED (with PATH and the autoplay extras) or ERROR, each with the uri as KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.selratia.assil_new.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.selratia.assil_new.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent answer = new Intent("com.selratia.assil_new.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, null);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(uri, path);
            map.setPinned(uri, true);
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            answer = new Intent("com.selratia.assil_new.AudioCacheUpdater.broadcast.SAVED").putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", intent.<PendingIntent>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                answer.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", uri));
    }
}
