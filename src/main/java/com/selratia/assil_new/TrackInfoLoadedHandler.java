/*
 * InfoCallback that, once track info arrives, clears the activity's pending task and item, fills
 * its track info fields and shows dialog 2 in place of dialog 3.
 */
package com.selratia.assil_new;

final class TrackInfoLoadedHandler implements InfoCallback {
	final Audio542323 outer;
	final AudioItem item;

	TrackInfoLoadedHandler(Audio542323 paramAudioActivity, AudioItem paramAudioItem) {
		this.outer = paramAudioActivity;
		this.item = paramAudioItem;
	}

	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with blank artist, album and year but the item's
		// own title and description.
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast text is always blanked here, whatever the result holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoScrollY = 0;
		this.outer.showDialog(2);
	}
}
