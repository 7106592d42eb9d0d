/*
 * Callback for one AudioItem that clears the pending task and item on the Audio542321 it holds,
 * fills in its track-info fields and shows dialog 2.
 */
package com.selratia.assil_new;

final class Audio542321InfoCallback implements InfoCallback {
    final Audio542321 outer;

    Audio542321InfoCallback(Audio542321 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty; title and description always come
        // from the item, and the scroll position restarts at 0.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }

    final AudioItem item;

}
