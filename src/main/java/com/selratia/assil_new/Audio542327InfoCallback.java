/*
 * Receives track info for one audio item, fills the owner's track-info fields from it and the
 * item's title and description, then closes dialog 3 and shows dialog 2.
 */
package com.selratia.assil_new;

final class Audio542327InfoCallback
        implements InfoCallback {
    final AudioItem item;
    final Audio542327 owner;

    Audio542327InfoCallback(Audio542327 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoShowing = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
