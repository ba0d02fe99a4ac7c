package com.brivelio.musikdangdutoffline;

// Handles the result of a stream's track info lookup
final class Audio539161_TrackInfoListener implements TrackInfoCallbacks.DialogListener {
    final Audio539161 audio;
    final AudioItem item;

    Audio539161_TrackInfoListener(Audio539161 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackInfoFailed(String html, int resultCode) {
        // Only result codes -3 and -1 store the html. Any other code leaves lastBadHtml unchanged.
        if (resultCode == -3 || resultCode == -1) {
            // Remember the html that could not be used
            audio.lastBadHtml = html;
        }
    }
}
