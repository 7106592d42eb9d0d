/*
 * Forwards the metadata loaded for one AudioItem to showTrackInfo on the Audio542321 it holds.
 */
package com.selratia.assil_new;

final class Audio542321MetadataListener implements MetadataLoadTask.Callback {
    final Audio542321 outer;

    Audio542321MetadataListener(Audio542321 audio, final AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 store the uri in lastErrorHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastErrorHtml = uri;
        }
    }


    final AudioItem item;

}
