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
	 * Fills the same fields as TrackInfoCallback does for a null info, but requests the playlist
	 * before setting them.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.endWaitForTrackInfo();
		owner.triggerPlaylistRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.addCommentControls();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
