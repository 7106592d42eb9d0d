package com.selratia.assil_new;

import android.os.AsyncTask;

/**
 * Finds out about a track in the background and hands the result to its listener on the UI
 * thread. A cancelled task tells its listener nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
