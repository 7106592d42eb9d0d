/*
 * Reads a track's title, artist, album and year with MediaMetadataRetriever on a background
 * thread, taking http and https addresses as web sources and anything else as a local path.
 * Missing tags come back as empty strings, and a source that cannot be read gives
 * TrackMetadata.empty().
 */
package com.selratia.assil_new;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags (title, artist, album, year) of a track from its file path or web URL. */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(Listener listener) {
        super(listener);
    }

    public FileMetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses use the overload that takes request headers, here an empty map; every
            // other string is opened as a file path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    static TrackMetadata tags(MediaMetadataRetriever retriever) {
        TrackMetadata tags = new TrackMetadata();
        tags.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        // songTitle mirrors title so that readers of either field see the file's title.
        tags.songTitle = tags.title;
        tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back null and is stored as "", so no field is null.
        return value == null ? "" : value;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
