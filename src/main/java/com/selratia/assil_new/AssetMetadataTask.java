package com.selratia.assil_new;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags (title, artist, album, year) of an asset track. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    public AssetMetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileMetadataTask.tags(retriever);
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            FileMetadataTask.release(retriever);
        }
    }
}
