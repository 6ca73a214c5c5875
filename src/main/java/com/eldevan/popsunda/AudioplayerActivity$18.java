package com.eldevan.popsunda;

final class AudioplayerActivity$18
    implements Runnable
{

    final Audioplayer this$0;
    final AudioItem item;

    AudioplayerActivity$18(Audioplayer audioplayeractivity, AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info arrives: only the path and track type are known.
        this$0.removeDialog(3);
        Audioplayer.resetPlaybackState(this$0);
        Audioplayer.updateProgressDisplay(this$0);
        this$0.infoPath = item.path;
        // Clears what was shown for an earlier track.
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        Audioplayer.refreshTrackView(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
