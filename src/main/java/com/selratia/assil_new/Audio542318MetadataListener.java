package com.selratia.assil_new;

/**
 * Forwards metadata results to Audio542318. On error codes -3 or -1 it keeps the stream's uri in
 * lastBadHtml. Other errors are ignored.
 */
final class Audio542318MetadataListener implements MetadataLoadTask.Callback
{
    final Audio542318 outer;
    final AudioItem item;

    Audio542318MetadataListener(final Audio542318 outer, final AudioItem item)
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
            outer.lastBadHtml = uri;
        }
    }
}
