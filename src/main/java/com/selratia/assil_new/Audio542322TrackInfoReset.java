/*
 * Shows the track-info dialog without fetched data: it closes dialog 3, clears the pending task
 * and item, and leaves the activity in the same state as Audio542322InfoCallback given a null
 * TrackInfo.
 */
package com.selratia.assil_new;

final class Audio542322TrackInfoReset implements Runnable {
	final Audio542322 audio;

	final AudioItem item;
	
	Audio542322TrackInfoReset(Audio542322 activity, AudioItem audioitem) {
		super();
		audio = activity;
		item = audioitem;
	}
	
	@Override
	public final void run() {
	        audio.removeDialog(3);
	        audio.pendingTask = null;
	        audio.pendingItem = null;
	        audio.trackInfoScrollY = 0;
	        audio.trackInfoTitle = item.title;
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.showingTrackInfo = true;
	        audio.showDialog(2);
	    }
}
