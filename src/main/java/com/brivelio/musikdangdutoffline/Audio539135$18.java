package com.brivelio.musikdangdutoffline;

final class Audio539135$18
	implements Runnable
{
	final Audio539106 this$0;
	final AudioItem item;

	Audio539135$18(final Audio539106 a, final AudioItem i)
	{
		this$0 = a;
		item = i;
	}

	@Override
	public final void run()
	{
		// Dialog 2 opens with only the item's title and description. Here access$5500 runs before
		// the fields are set, not after them.
		this$0.removeDialog(3);
		Audio539106.access$5300(this$0);
		Audio539106.access$5500(this$0);

    	this$0.trackInfoTitle = item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = item.description;
    	
		Audio539106.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
