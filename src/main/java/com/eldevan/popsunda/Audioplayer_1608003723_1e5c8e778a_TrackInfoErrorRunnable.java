/*
 * Reports a failed track info lookup by closing dialog 3, then showing a long toast on the player
 * activity.
 */
package com.eldevan.popsunda;

import android.widget.Toast;

final class Audioplayer_1608003723_1e5c8e778a_TrackInfoErrorRunnable
implements Runnable
{
	final Audioplayer player;
	
	Audioplayer_1608003723_1e5c8e778a_TrackInfoErrorRunnable(Audioplayer activity) { this.player = activity; }
	
	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
