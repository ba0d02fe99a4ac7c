/*
 * Runnable for a failed lookup: it removes dialog 3 and shows the unable_to_get_track_info toast;
 * track fields and showingTrackInfo keep their earlier values.
 */
package com.brivelio.musikdangdutoffline;

import android.widget.Toast;

final class Audio539135_TrackInfoError
	implements Runnable
{
	final Audio539106 audio;

	Audio539135_TrackInfoError(final Audio539106 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Only dismisses dialog 3. No track info dialog is opened on this path.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
