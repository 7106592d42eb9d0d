/*
 * Takes track info for one AudioItem, closes dialog 3, clears the owner's pending task and item,
 * copies the item's title and description and the info's artist, album and year into the owner
 * (empty strings when info is null), resets the scroll position and shows dialog 2.
 */
package com.selratia.assil_new;

final class TrackInfoCallback implements InfoCallback {
	final Audio542326 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio542326 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
