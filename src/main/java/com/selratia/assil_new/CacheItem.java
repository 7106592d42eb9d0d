package com.selratia.assil_new;

/** A track's entry in the download cache: its file, its state and whether the file is kept. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The cached file's path; empty while there is none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** A pinned file is a finished download that stays in the cache. */
    public boolean pinned;
    /** Where playback of the track got to, in ms. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
