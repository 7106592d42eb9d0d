package com.selratia.assil_new;

/** Told when a cache entry changes state. */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState newState);
}
