/*
 * Handles a track-info result by closing dialog 3, clearing the activity's pending task and item,
 * filling the track-info fields and opening dialog 2.
 */
package com.selratia.assil_new;

final class Audio542322InfoCallback implements InfoCallback {

	Audio542322InfoCallback(Audio542322 activity, AudioItem audioitem)
    {
        super();
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. Every field is set before
        // showDialog(2) reads them.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        // Title and description always come from the AudioItem; only artist, album and year depend
        // on the TrackInfo, and become empty strings when it is null.
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Set to an empty string in both branches.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }

    final Audio542322 audio;
    final AudioItem item;
}
