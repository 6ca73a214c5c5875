/*
 * Fills Audioplayer's track fields without tags: removes dialog 3 (its DIALOG_LOADING), releases
 * playback, takes the path from the item, blanks title, artist, album and comment, leaves
 * infoGenre unchanged and shows dialog 2 (DIALOG_TRACK).
 */
package com.eldevan.popsunda;

final class AudioplayerActivityApplyTrackInfoRunnable
    implements Runnable
{

    final Audioplayer player;
    final AudioItem item;

    AudioplayerActivityApplyTrackInfoRunnable(Audioplayer audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer.resetPlaybackState(player);
        Audioplayer.updateProgressDisplay(player);
        player.infoPath = item.path;
        player.infoArtist = "";
        player.infoTitle = "";
        player.infoAlbum = "";
        player.infoComment = "";
        Audioplayer.refreshTrackView(player);
        player.infoLoaded = true;
        player.showDialog(2);
    }
}
