package com.selratia.assil_new;

/**
 * What a TrackInfoTask found out about a track: the tags of a file, or the status of a live stream
 * as its SHOUTcast-style status page gives it.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** Non-zero while the stream's source is on the air. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for "nothing could be found"; compared by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song the stream plays now, or a file's title tag; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
