/*
 * Runnable that removes dialog 3, clears the pending task, item and scroll position, and shows
 * dialog 2 for one AudioItem with only its title and description.
 */
package com.selratia.assil_new;

final class Audio542321TrackInfoReset implements Runnable {
    final Audio542321 outer;

    Audio542321TrackInfoReset(Audio542321 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast text are blanked so that no values from an earlier
        // track remain.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final AudioItem item;

}
