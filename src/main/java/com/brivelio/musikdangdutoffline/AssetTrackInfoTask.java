/*
 * Background task that reads the tags of an asset through MediaMetadataRetriever and hands the
 * retriever to readTags from the TrackInfoTask base.
 */
package com.brivelio.musikdangdutoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a bundled file; null when it cannot be read.
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used; its offset and length limit reading to this asset's
        // slice of the package file.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both the retriever and the descriptor are closed on every path, so the caller must
            // not use the descriptor again.
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
