package com.selratia.assil_new;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's entries by track uri, as one cache file holds them. Its methods may be
 * called from the services' worker threads as well as the main thread.
 */
public class AudioCacheMap {

    /** Told when the map deletes a file itself: a duplicate download dropped by mergeFrom. */
    public interface DeleteListener {
        void onDeleteResult(String uri, String localPath, boolean result);
    }

    /** Stands for "no map"; compared by reference. */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** Whether a file is recorded for the uri. */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.fileName;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).fileName = path;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** The entry for the uri, or null when there is none. */
    public synchronized CacheItem getCacheItem(String uri) {
        return items.get(uri);
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The folder the downloads go to. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selratia.assil_new/files/audio_cache")
                .getAbsolutePath();
    }

    /** The path a download of the uri is saved under: its file name, made unique by the uri's hash. */
    public String createFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in the other map's entries; they replace this map's, except that an entry without a
     * file does not replace one with a file. Where both had downloaded the
     * same uri to different files, this map's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, String> dropped = new HashMap<>();
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem mine = items.get(entry.getKey());
                    if (mine != null && mine.fileName.length() > 0 && entry.getValue().fileName.length() == 0) {
                        continue;
                    }
                    if (mine != null && mine.fileName.length() > 0 && !mine.fileName.equals(entry.getValue().fileName)) {
                        dropped.put(entry.getKey(), mine.fileName);
                    }
                    items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
        }
        for (Map.Entry<String, String> file : dropped.entrySet()) {
            boolean deleted = new File(file.getValue()).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(file.getKey(), file.getValue(), deleted);
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.pinned = item.pinned;
        copy.progress = item.progress;
        return copy;
    }

    /** Writes the map as JSON to the app's file of that name. */
    public synchronized void save(Context context, String fileName) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("uri", entry.getKey()).put("file", item.fileName)
                        .put("state", item.state.name()).put("pinned", item.pinned).put("progress", item.progress));
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads the app's file of that name; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String fileName, DeleteListener deleteListener) throws IOException {
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        try (InputStream in = context.openFileInput(fileName)) {
            JSONArray entries = new JSONArray(Playlist.readAll(in));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.item(entry.getString("uri"));
                item.fileName = entry.getString("file");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.progress = entry.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + " is not a cache file", e);
        }
        return map;
    }
}
