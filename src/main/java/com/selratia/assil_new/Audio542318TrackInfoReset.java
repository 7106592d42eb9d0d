package com.selratia.assil_new;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the info callback,
 * prepareTrackInfoDialog runs here before the fields are set.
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

        Audio542318.finishTrackInfoRequest(outer);
        Audio542318.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio542318.updateTrackInfo(outer);

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
