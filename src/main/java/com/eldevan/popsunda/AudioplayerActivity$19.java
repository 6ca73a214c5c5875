package com.eldevan.popsunda;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{

    final Audioplayer this$0;

    AudioplayerActivity$19(Audioplayer audioplayeractivity)
    {
        this$0 = audioplayeractivity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the toast, so the failure is shown without it; the 1 is the
        // long toast duration.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
