/*
 * Callback for a finished metadata lookup on one AudioItem of an Audio539161 activity. It writes
 * title, artist, album and description, plus the activity's trackYear and trackShoutcast fields,
 * then rebuilds the message and opens dialog 2. A null metadata result leaves artist, album and
 * year blank instead of failing.
 */
package com.brivelio.musikdangdutoffline;

final class Audio539161_MetadataCallback implements DialogCallback {
    final Audio539161 audio;
    final AudioItem item;

    Audio539161_MetadataCallback(Audio539161 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // Show track info
        audio.removeDialog(3);
        audio.watchForMediaPlayerInitialized();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            // Use the track metadata
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            // No metadata available
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackYear = "";
        }
        // Shoutcast info is always cleared for a track item.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Called only after all track fields are assigned.
        audio.setTrackInfoMessage();
        // The flag and playerReady are set before dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.playerReady();
        audio.showDialog(2);
    }
}
