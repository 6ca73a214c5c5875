package com.eldevan.popsunda;

/**
 * The item is fixed at construction, so handleLoadResult always gets the item the load was started
 * for.
 */
final class AudioplayerActivityTrackLoadCallback
    implements AudioFetcher.LoadCallback
{

    final Audioplayer player;
    final AudioItem item;

    AudioplayerActivityTrackLoadCallback(Audioplayer audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The load result is passed on together with the item captured when this callback was
        // created.
        Audioplayer.handleLoadResult(player, item, loadresult);
    }

    @Override
    public final void onStatus(String message, int status)
    {
        // Only the message codes -3 and STATUS_ERROR are kept as the load error message; other codes are
        // ignored.
        if (status != -3 && status != AudioFetcher.STATUS_ERROR)
        {
            return;
        } else
        {
            // A later matching code overwrites the message, and nothing here clears it.
            player.loadStatusMessage = message;
            return;
        }
    }
}
