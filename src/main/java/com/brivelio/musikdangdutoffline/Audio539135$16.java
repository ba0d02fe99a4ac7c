package com.brivelio.musikdangdutoffline;

final class Audio539135$16
	implements TrackInfoCallbacks.DialogListener
{
	final Audio539106 this$0;
	final AudioItem item;

	Audio539135$16(final Audio539106 a, final AudioItem i)
	{
		this$0 = a;
		item = i;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo t)
	{
		// Forwards this item and the loaded info to the outer activity.
		Audio539106.access$3300(this$0, item, t);
	}

	/**
	 * Failure codes other than these leave lastTrackInfoHtml unchanged.
	 */
	@Override
	public final void onTrackInfoFailed(final String result, final int code)
	{
		// Keep the result text for these failure codes.
		if ((code == -3) || (code == -1))
		{
			this$0.lastTrackInfoHtml = result;
		}
	}
}
