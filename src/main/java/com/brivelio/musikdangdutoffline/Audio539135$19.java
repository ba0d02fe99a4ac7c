package com.brivelio.musikdangdutoffline;

import android.widget.Toast;

final class Audio539135$19
	implements Runnable
{
	final Audio539106 this$0;

	Audio539135$19(final Audio539106 a)
	{
		this$0 = a;
	}

	@Override
	public final void run()
	{
		// Only dismisses dialog 3. No track info dialog is opened on this path.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
