/*
 * Forwards loaded metadata for one AudioItem to the owner's showTrackInfo; for error codes -1 and
 * -3 it stores the failing uri in lastFailedUrl, and other codes leave that field unchanged.
 */
package com.selratia.assil_new;

final class TrackMetadataListener implements MetadataLoadTask.Callback {

	final Audio542326 owner;
	final AudioItem item;

	TrackMetadataListener(Audio542326 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int error) {
		switch(error) {
		case -1:
			owner.lastFailedUrl = uri;	
		case -3:
			owner.lastFailedUrl = uri;
		case -2:
			break;
		}
	}
}
