/*
 * Applies read tags to Audioplayer: removes dialog 3 (DIALOG_LOADING), releases playback, takes
 * the path from the item, and title, artist and album from the tags, or blanks when trackinfo is
 * null. It clears the comment, leaves infoGenre unchanged and shows dialog 2 (DIALOG_TRACK).
 */
package com.eldevan.popsunda;

final class AudioplayerActivityTrackInfoCallback
    implements TrackInfoListener
{

    final Audioplayer player;
    final AudioItem item;

    AudioplayerActivityTrackInfoCallback(Audioplayer audioplayer, AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer.resetPlaybackState(player);
        player.infoPath = item.path;
        if (trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            // Here the title comes from the tags, while Audioplayer.TrackInfoCallback uses the
            // item's title.
            player.infoTitle = trackinfo.title;
            player.infoAlbum = trackinfo.album;
        } else
        {
            player.infoArtist = "";
            player.infoTitle = "";
            player.infoAlbum = "";
        }
        player.infoComment = "";
        Audioplayer.refreshTrackView(player);
        player.infoLoaded = true;
        Audioplayer.updateProgressDisplay(player);
        player.showDialog(2);
    }
}
