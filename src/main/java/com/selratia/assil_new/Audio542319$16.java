package com.selratia.assil_new;

final class Audio542319$16 implements MetadataLoadTask.Callback {
    final Audio542319 activity;
    final AudioItem item;

    Audio542319$16(Audio542319 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio542319.access$2900(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message. Any other code leaves metadataErrorMessage as it
        // was.
        switch (i) {
            case -3:
            case -1:
                this.activity.metadataErrorMessage = s;
        }
    }
}
