/*
 * Base AsyncTask for loading track information: a subclass does the reading in doInBackground, and
 * the result, which may be null, is handed on the main thread to the TrackInfoCallbacks given at
 * construction. readTags is the shared step that turns a retriever with its data source set into a
 * TrackInfo.
 */
package com.brivelio.musikdangdutoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    private final TrackInfoCallbacks callbacks;

    public TrackInfoTask(TrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callbacks.onPostExecute(result);
    }

    // Artist, album and year from a retriever that has its data source; TrackInfo.empty() when
    // the file has none of them.
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any single tag is enough for a new TrackInfo; a file with only a year gives metadata
        // whose artist and album are null.
        if (metadata.artist == null && metadata.album == null && metadata.year == null) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        info.metadata = metadata;
        return info;
    }
}
