/*
 * Runnable that shows dialog 2 with only the item's own data: it removes dialog 3, clears the
 * pending task and item, resets the scroll, takes title and description from the item and blanks
 * the artist, album, year and shoutcast fields.
 */
package com.selratia.assil_new;

final class Audio542319TrackInfoReset
        implements Runnable {
    final Audio542319 activity;
    final AudioItem item;

    Audio542319TrackInfoReset(Audio542319 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
