/*
 * Base for receivers of track-info results: a TrackInfoTask calls the one-argument onPostExecute,
 * which forwards the result with the item given at construction to the two-argument overload that
 * subclasses override.
 */
package com.brivelio.musikdangdutoffline;

// Receives the result of a TrackInfoTask on the main thread.
public abstract class TrackInfoCallbacks {
    protected final AudioItem item;

    /**
     * Leaves item null, so the two-argument overload then receives a null item.
     */
    public TrackInfoCallbacks() {
        this(null);
    }

    public TrackInfoCallbacks(AudioItem item) {
        this.item = item;
    }

    public void onPostExecute(TrackInfo info) {
        onPostExecute(item, info);
    }

    /**
     * Does nothing unless overridden.
     */
    public void onPostExecute(AudioItem item, TrackInfo info) {
    }

    public interface DialogListener {
        void onTrackInfoLoaded(TrackInfo info);

        // DialogInterface.BUTTON_POSITIVE and BUTTON_NEUTRAL remember result as the last bad stream.
        void onTrackInfoFailed(String result, int button);
    }
}
