/*
 * Runnable for showing an item's info with no metadata lookup: it removes dialog 3, blanks artist,
 * album, year and shoutcast, copies the item's title and description, builds the message and opens
 * dialog 2.
 */
package com.brivelio.musikdangdutoffline;

final class Audio539106_TrackInfoWithoutMetadata
	implements Runnable
{
	final Audio539106 audio;
	final AudioItem item;

	Audio539106_TrackInfoWithoutMetadata(final Audio539106 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 2 opens with only the item's title and description. Here playerReady runs before the
		// fields are set, not after them.
		audio.removeDialog(3);
		audio.watchForMediaPlayerInitialized();
		audio.playerReady();

    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	
		// Called only after every field has been assigned.
		audio.setTrackInfoMessage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
