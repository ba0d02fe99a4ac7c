/*
 * Listener tied to one AudioItem. A loaded TrackInfo is passed with that item to the activity's
 * showTrackInfo. On failure, only the neutral and positive button codes store the result text in
 * lastTrackInfoHtml.
 */
package com.brivelio.musikdangdutoffline;

import android.content.DialogInterface;

final class Audio539135_TrackInfoListener
	implements TrackInfoCallbacks.DialogListener
{
	final Audio539106 audio;
	final AudioItem item;

	Audio539135_TrackInfoListener(final Audio539106 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo t)
	{
		// Forwards this item and the loaded info to the outer activity.
		audio.showTrackInfo(item, t);
	}

	/**
	 * Failure codes other than these leave lastTrackInfoHtml unchanged.
	 */
	@Override
	public final void onTrackInfoFailed(final String result, final int code)
	{
		// Keep the result text for these failure codes.
		if ((code == DialogInterface.BUTTON_NEUTRAL) || (code == DialogInterface.BUTTON_POSITIVE))
		{
			// Replaces any text stored by an earlier failure.
			audio.lastTrackInfoHtml = result;
		}
	}
}
