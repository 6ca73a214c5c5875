package com.eldevan.popsunda;

import android.widget.Toast;

final class Audioplayer_1608003723_1e5c8e778a$19
implements Runnable
{
	final Audioplayer this$0;
	
	Audioplayer_1608003723_1e5c8e778a$19(Audioplayer activity) { this.this$0 = activity; }
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Dialog 3 is dismissed and a long toast is shown instead of the track-info dialog.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
