/*
 * Callback run when track info arrives: it clears the activity's pending task and item, copies the
 * item's title and description and the info's artist, album and year into the activity, then shows
 * dialog 2 scrolled to the top.
 */
package com.selratia.assil_new;

final class Audio542319InfoCallback
        implements InfoCallback {
    final Audio542319 activity;
    final AudioItem item;

    Audio542319InfoCallback(Audio542319 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year beside the
        // item's title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }
}
