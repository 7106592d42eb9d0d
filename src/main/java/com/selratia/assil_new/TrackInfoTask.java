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

    /** For a file's tags: the callback gets its artist, album and year, or null when none could be read. */
    protected TrackInfoTask(final InfoCallback callback) {
        this(new Listener() {
            @Override
            public void onMetadataLoaded(TrackMetadata tags) {
                callback.onTrackInfo(tags == TrackMetadata.empty() ? null : new TrackInfo(tags.artist, tags.album, tags.year));
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
