package com.eldevan.popsunda;

import android.widget.Toast;

/**
 * Runs when the track-info lookup fails and leaves every info field as it was.
 */
final class AudioplayerActivityTrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer player;

    AudioplayerActivityTrackInfoErrorRunnable(Audioplayer audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Dialog 3 is removed before the toast, so the failure is shown without it.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
