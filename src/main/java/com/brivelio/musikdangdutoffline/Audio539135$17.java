package com.brivelio.musikdangdutoffline;

final class Audio539135$17
	implements DialogCallback
{
	final Audio539106 this$0;
	final AudioItem item;

	Audio539135$17(final Audio539106 a, final AudioItem i)
	{
		this$0 = a;
		item = i;
	}

    @Override
	public final void onResult(TrackMetadata result)
	{
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		this$0.removeDialog(3);
		Audio539106.access$5300(this$0);

    	this$0.trackInfoTitle = item.title;
    	// A null result still opens dialog 2, with artist, album and year left blank.
    	if (result != null)
    	{
    		this$0.trackInfoArtist = result.artist;
        	this$0.trackInfoAlbum = result.album;
        	this$0.trackInfoYear = result.year;
    	}
    	else
    	{
    		this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
    	}
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = item.description;
    	
		Audio539106.access$5100(this$0);
		// The flag is set before showDialog(2).
		this$0.showingTrackInfo = true;
		Audio539106.access$5500(this$0);
		this$0.showDialog(2);
	}
}
