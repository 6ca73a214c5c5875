package com.eldevan.popsunda;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast, since duration 1 is
 * Toast.LENGTH_LONG.
 */
final class Audioplayer$19 implements Runnable
{
	final Audioplayer player;

	Audioplayer$19(Audioplayer player)
	{
		super();
		this.player = player;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
	}
}
