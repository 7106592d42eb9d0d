package com.selratia.assil_new;

/** Receives a file track's tags; info is null when none could be read. */
public interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
