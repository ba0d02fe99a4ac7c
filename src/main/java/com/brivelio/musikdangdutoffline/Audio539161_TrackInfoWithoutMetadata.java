/*
 * Runnable that opens dialog 2 for an item without metadata: it closes dialog 3, blanks artist,
 * album, trackYear and trackShoutcast, copies the title and description, and rebuilds the message.
 */
package com.brivelio.musikdangdutoffline;

final class Audio539161_TrackInfoWithoutMetadata implements Runnable {
    final Audio539161 audio;
    final AudioItem item;

    Audio539161_TrackInfoWithoutMetadata(Audio539161 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.watchForMediaPlayerInitialized();
        // Runs before the fields are set, unlike in the metadata callback.
        audio.playerReady();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.setTrackInfoMessage();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
