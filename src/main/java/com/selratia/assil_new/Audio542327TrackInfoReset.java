package com.selratia.assil_new;

final class Audio542327TrackInfoReset
        implements Runnable {
    final AudioItem item;
    final Audio542327 owner;

    Audio542327TrackInfoReset(Audio542327 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description, with every other field blank. Unlike the
        // info callback, the scroll position is reset before the fields are set.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
