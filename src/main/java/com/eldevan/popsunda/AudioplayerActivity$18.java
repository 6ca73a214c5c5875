package com.eldevan.popsunda;

final class AudioplayerActivity$18
    implements Runnable
{

    final AudioplayerActivity this$0;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayeractivity, AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info arrives: only the path and track type are known.
        this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this$0);
        AudioplayerActivity.access$5500(this$0);
        this$0.infoPath = item.path;
        // Clears what was shown for an earlier track.
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoTrackType = item.trackType;
        AudioplayerActivity.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
