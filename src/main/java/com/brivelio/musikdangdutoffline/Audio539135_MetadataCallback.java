/*
 * Callback for a finished metadata lookup on one AudioItem, working on an Audio539106 activity. It
 * fills the activity's trackInfo fields from the item and from the metadata when present, builds
 * the message and opens dialog 2.
 */
package com.brivelio.musikdangdutoffline;

final class Audio539135_MetadataCallback
	implements DialogCallback
{
	final Audio539106 audio;
	final AudioItem item;

	Audio539135_MetadataCallback(final Audio539106 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void onResult(TrackMetadata result)
	{
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		audio.removeDialog(3);
		audio.watchForMediaPlayerInitialized();

    	audio.trackInfoTitle = item.title;
    	// A null result still opens dialog 2, with artist, album and year left blank.
    	if (result != null)
    	{
    		audio.trackInfoArtist = result.artist;
        	audio.trackInfoAlbum = result.album;
        	audio.trackInfoYear = result.year;
    	}
    	else
    	{
    		audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
    	}
    	// Always blank for an item, so no shoutcast value is carried over from an earlier lookup.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	
		// Runs only once all six fields hold this item's values.
		audio.setTrackInfoMessage();
		// The flag is set before showDialog(2).
		audio.showingTrackInfo = true;
		audio.playerReady();
		audio.showDialog(2);
	}
}
