package com.selratia.assil_new;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (an asset path under the playlist's folder, a web file, a live
 * stream or an expandable playlist such as an M3U file), its texts, tags and type.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track a screen's R.array.*_track_types names, by their lower-case names. */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An entry that a PlaylistExpander replaces by the tracks it lists. */
        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        static Type parse(String name) {
            return name == null || name.isEmpty() ? FILE : valueOf(name.trim().toUpperCase());
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String composer;
    public String genre;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A web file that can be kept in the download cache; a live stream can not. */
    public boolean isDownloadable() {
        return isWebUrl() && type == Type.FILE;
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
        out.writeString(genre);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            item.genre = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
