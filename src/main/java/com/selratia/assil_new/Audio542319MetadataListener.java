package com.selratia.assil_new;

final class Audio542319MetadataListener implements MetadataLoadTask.Callback {
    final Audio542319 activity;
    final AudioItem item;

    Audio542319MetadataListener(Audio542319 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only codes -3 and -1 store the message. Any other code leaves lastBadHtml as it
        // was.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = uri;
        }
    }
}
