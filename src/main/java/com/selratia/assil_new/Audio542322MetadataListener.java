/*
 * Forwards loaded metadata to the activity's showMetadata; on error it records the uri in
 * lastBadUrl only for codes -3 and -1 and ignores others.
 */
package com.selratia.assil_new;

final class Audio542322MetadataListener implements MetadataLoadTask.Callback {
	final Audio542322 audio;
	
	final AudioItem item;
	
	Audio542322MetadataListener(Audio542322 activity, AudioItem audioitem) {
		super();
		audio = activity;
		item = audioitem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata mediaresult) {
		audio.showMetadata(item, mediaresult);
	}
	
	@Override
	public final void onError(String uri, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			audio.lastBadUrl = uri;
		}
	}
}
