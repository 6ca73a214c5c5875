/*
 * Closes dialog 3 on the owning Audioplayer and shows a long toast saying the track info could not
 * be fetched.
 */
package com.eldevan.popsunda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer owner;
	
	TrackInfoErrorRunnable(Audioplayer parentActivity)
	{
		owner = parentActivity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
