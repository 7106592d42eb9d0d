package com.selratia.assil_new;

/**
 * Forwards metadata results to Audio542317. On error codes -3 or -1 it keeps the stream's uri in
 * lastHtml. Other errors are ignored.
 */
final class Audio542317MetadataListener implements MetadataLoadTask.Callback
{
    final Audio542317 outer;
    final AudioItem item;

    Audio542317MetadataListener(final Audio542317 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override public final void onLoaded(final TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    @Override public final void onError(final String uri, final int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
        {
            outer.lastHtml = uri;
        }
    }
}
