/*
 * Result object passed from a TrackInfoTask to its callbacks: live-stream counters in the int
 * fields, file tags in metadata, and a description read through getDescription.
 */
package com.brivelio.musikdangdutoffline;

// Stream statistics for a track, or the tags of a file in metadata.
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    // 0 means offline.
    public int online;
    public int listeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    // Null when no tags were read.
    public TrackMetadata metadata;
    String description;

    // Shared, so callers compare it by reference.
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never returns null: an unset description reads as an empty string.
     */
    public String getDescription() {
        return description != null ? description : "";
    }
}
