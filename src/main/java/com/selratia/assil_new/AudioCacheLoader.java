package com.selratia.assil_new;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, puts it in RAM under the file's name for AudioCacheService, and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the file name and MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {

    private static final String MERGE_AND_DELETE = "com.selratia.assil_new.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName, null));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.selratia.assil_new.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.FILENAME, fileName)
                        .putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false)));
    }
}
