package com.selratia.assil_new;

final class Audio542321$18 implements Runnable {
    final Audio542321 outer;

    Audio542321$18(Audio542321 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without any track info: every metadata field is blanked and only the item's
        // title and description are shown in dialog 2.
        this.outer.removeDialog(3);
        Audio542321.access$4500(this.outer);
        Audio542321.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio542321.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }


    final AudioItem item;

}
