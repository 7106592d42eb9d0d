/*
 * Turns a track-info result into dialog 2 of Audio542318: it removes dialog 3 and clears
 * pendingLoader and pendingAudioItem. It then fills the track-info fields from the item's title
 * and description and the info's artist, album and year, and opens the dialog scrolled to the top.
 */
package com.selratia.assil_new;

final class Audio542318InfoCallback implements InfoCallback
{
    final Audio542318 outer;
    final AudioItem item;

    Audio542318InfoCallback(final Audio542318 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);

        outer.pendingLoader = null;
        outer.pendingAudioItem = null;

        outer.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year blank.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }

        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;

        outer.trackInfoScrollY = 0;

        outer.showDialog(2);
    }
}
