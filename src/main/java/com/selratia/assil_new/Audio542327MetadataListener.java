/*
 * Passes loaded metadata for one audio item on to the owner's showTrackInfo; on an error it stores
 * the URI as the owner's lastErrorHtml, but only for the two listed codes.
 */
package com.selratia.assil_new;

final class Audio542327MetadataListener
        implements MetadataLoadTask.Callback {
    final Audio542327 owner;
    final AudioItem item;

    Audio542327MetadataListener(Audio542327 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // keep the uri only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            owner.lastErrorHtml = uri;
        }
    }
}
