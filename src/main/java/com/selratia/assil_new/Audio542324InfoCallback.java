/*
 * Copies a track-info result into the activity's fields, clearing its pending task and item, then
 * swaps dialog 3 for dialog 2; title and description always come from the stored item.
 */
package com.selratia.assil_new;

final class Audio542324InfoCallback implements InfoCallback {
	final Audio542324 activity;
	final AudioItem item;

	Audio542324InfoCallback(Audio542324 audioactivity, AudioItem audioitem) {
		this.activity = audioactivity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings rather than null.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
