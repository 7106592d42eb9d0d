package com.selratia.assil_new;

final class TrackInfoRunnable implements Runnable {
	final Audio542326 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio542326 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Fills the same fields as TrackInfoCallback does for a null info, but resets the dialog's
	 * scroll position before setting them.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
