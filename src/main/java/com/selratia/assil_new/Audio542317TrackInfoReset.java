package com.selratia.assil_new;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the info callback,
 * prepareTrackInfoDialog runs here before the fields are set.
 */
final class Audio542317TrackInfoReset implements Runnable
{
    final Audio542317 outer;
    final AudioItem item;

    Audio542317TrackInfoReset(final Audio542317 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public final void run()
    {
        outer.removeDialog(3);

        Audio542317.finishTrackInfoRequest(outer);
        Audio542317.prepareTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio542317.updateTrackInfo(outer);

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
