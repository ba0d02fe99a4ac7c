/*
 * Plain holder for the three tags readTags fills; any of them may be null.
 */
package com.brivelio.musikdangdutoffline;

// Tags read from a track file.
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
