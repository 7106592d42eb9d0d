package com.selratia.assil_new;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService keeps in RAM for a cache file name to that file, and
 * answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    static final String FILENAME = "com.selratia.assil_new.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this);
    }

    /** A service started with startForegroundService shows the cache's notification while it works. */
    static void runInForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.selratia.assil_new.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FILENAME, fileName));
    }
}
