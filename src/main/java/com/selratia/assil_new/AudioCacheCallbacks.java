/*
 * Operations a screen calls on the download cache, most keyed by a track uri: starting, cancelling
 * and deleting downloads, querying entries and file paths, pinning and setting state, and loading
 * or selecting a named cache file.
 */
package com.selratia.assil_new;

import android.app.PendingIntent;

/** What a screen can ask of the download cache (AudioCacheService). */
public interface AudioCacheCallbacks {

    boolean download(String uri);

    boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean hasFile(String uri);

    void setPinned(String uri, boolean pinned);

    void setItemState(String uri, CacheItem.CacheState state);

    String getFilePath(String uri);

    void loadAndMerge(String fileName);

    void selectCacheFile(String fileName);
}
