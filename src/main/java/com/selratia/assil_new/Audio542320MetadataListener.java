/*
 * Passes loaded metadata for the item given at construction to Audio542320.loadTrackInfo; on error
 * code -3 or -1 it stores the failing uri in lastBadHtml and ignores every other code.
 */
package com.selratia.assil_new;

final class Audio542320MetadataListener implements MetadataLoadTask.Callback {
	final Audio542320 audio;
	final AudioItem item;

	Audio542320MetadataListener(Audio542320 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
		audio.loadTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			this.audio.lastBadHtml = uri;
			break;
		default:
			break;
		}
	}
}
