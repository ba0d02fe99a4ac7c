/*
 * Reads tags from the URL in params[0] off the main thread, handing the retriever to readTags once
 * its source is set.
 */
package com.brivelio.musikdangdutoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a remote (not live) file; null when it cannot be read.
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    public UrlTrackInfoTask(TrackInfoCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map goes with the request; any RuntimeException from setting the
            // source or reading tags becomes the null result the callbacks receive.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on every path, after a successful read as well as after a
            // failure.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
