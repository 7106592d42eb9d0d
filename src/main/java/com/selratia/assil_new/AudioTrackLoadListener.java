/*
 * Callback for a metadata load that passes the loaded metadata and its item to the activity's
 * showTrackInfo.
 */
package com.selratia.assil_new;

final class AudioTrackLoadListener
        implements MetadataLoadTask.Callback {
    final Audio542323 outer;
    final AudioItem item;

    AudioTrackLoadListener(Audio542323 paramAudioActivity, AudioItem paramAudioItem) {
        this.outer = paramAudioActivity;
        this.item = paramAudioItem;
    }

    public final void onLoaded(TrackMetadata paramTrackMetadata) {
        this.outer.showTrackInfo(this.item, paramTrackMetadata);
    }

    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 record the uri in lastBadHtml; any other code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = uri;
        }
    }
}
