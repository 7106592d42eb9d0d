/*
 * Callback bound to one activity and one item. Loaded metadata goes with the item to
 * showTrackInfo. An error with code -3 or -1 stores its uri in lastHtml, replacing any earlier
 * value.
 */
package com.selratia.assil_new;

final class Audio542324MetadataListener implements MetadataLoadTask.Callback {
	final Audio542324 activity;
	final AudioItem item;

	Audio542324MetadataListener(Audio542324 audioactivity, AudioItem audioitem) {
		this.activity = audioactivity;
		this.item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata mediaresult) {
		activity.showTrackInfo(item, mediaresult);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only codes -3 and -1 keep the message; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastHtml = uri;
		}
	}
}
