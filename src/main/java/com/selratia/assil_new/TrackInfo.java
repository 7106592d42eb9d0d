package com.selratia.assil_new;

/** The tags of a file track that its info dialog shows. */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
