/*
 * Shows dialog 2 for an item with only its title and description, after clearing the pending
 * lookup, removing dialog 3, resetting the scroll position and blanking the artist, album, year
 * and shoutcast fields.
 */
package com.selratia.assil_new;

final class Audio542320TrackInfoReset implements Runnable {
	final Audio542320 audio;
	final AudioItem item;

	Audio542320TrackInfoReset(Audio542320 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoScrollY = 0;

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
