/*
 * Runnable that closes dialog 3, clears the activity's pending trackInfoTask and gettingTrackItem,
 * and opens dialog 2 showing only this item's title and description.
 */
package com.selratia.assil_new;

final class Audio542324TrackInfoReset implements Runnable {
	final Audio542324 activity;
	final AudioItem item;

	Audio542324TrackInfoReset(Audio542324 audioactivity, AudioItem audioitem) {
		this.activity = audioactivity;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		// Used when no track info is fetched: every field except title and description is blanked.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
activity.gettingTrackItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The flag is set before showDialog(2), so the dialog is created while it is already true.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
