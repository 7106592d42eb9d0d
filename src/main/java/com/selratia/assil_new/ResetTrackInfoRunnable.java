/*
 * Runnable that clears the activity's pending metadata task and item and fills its track info
 * fields from the item alone, blanking artist, album, year and shoutcast. It then resets the
 * scroll and swaps dialog 3 for dialog 2.
 */
package com.selratia.assil_new;

final class ResetTrackInfoRunnable implements Runnable {
	final Audio542323 outer;
	final AudioItem item;

	ResetTrackInfoRunnable(Audio542323 paramAudioActivity, AudioItem paramAudioItem) {
		this.outer = paramAudioActivity;
		this.item = paramAudioItem;
	}

	public final void run() {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoScrollY = 0;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
