package com.selratia.assil_new;

/**
 * Shows dialog 2 with only the item's own title and description, clearing artist, album, year and
 * shoutcast to empty strings.
 */
final class ResetTrackInfoRunnable implements Runnable {
	final Audio542323 outer;
	final AudioItem item;

	ResetTrackInfoRunnable(Audio542323 paramAudioActivity, AudioItem paramAudioItem) {
		this.outer = paramAudioActivity;
		this.item = paramAudioItem;
	}

	public final void run() {
		this.outer.removeDialog(3);
		Audio542323.access$4500(this.outer);
		Audio542323.access$4700(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio542323.access$4300(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
