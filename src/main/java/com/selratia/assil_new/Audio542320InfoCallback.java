/*
 * Fills Audio542320's track-info fields from a TrackInfo result for the given item, clears the
 * pending lookup, removes dialog 3 and then shows dialog 2.
 */
package com.selratia.assil_new;

final class Audio542320InfoCallback implements InfoCallback {
	final Audio542320 audio;
	final AudioItem item;

	Audio542320InfoCallback(Audio542320 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;

		// A null info sets artist, album and year to empty strings instead of keeping values left
		// from an earlier track.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoScrollY = 0;
		this.audio.showDialog(2);
	}
}
