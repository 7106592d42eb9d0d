package com.selratia.assil_new;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the info callback, the
 * dialog's scroll position is reset here before the fields are set.
 */
final class Audio542318TrackInfoReset implements Runnable
{
    final Audio542318 outer;
    final AudioItem item;

    Audio542318TrackInfoReset(final Audio542318 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public final void run()
    {
        outer.removeDialog(3);

        outer.pendingLoader = null;
        outer.pendingAudioItem = null;
        outer.trackInfoScrollY = 0;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
