package com.eldevan.popsunda;

final class AudioplayerActivity$17
    implements TrackInfoListener
{

    final Audioplayer this$0;
    final AudioItem item;

    AudioplayerActivity$17(Audioplayer audioplayeractivity, AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer.resetPlaybackState(this$0);
        this$0.infoPath = item.path;
        // With no track info, empty strings are stored instead of the previous track's details.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoTitle = trackinfo.title;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoTitle = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        Audioplayer.refreshTrackView(this$0);
        // Set only after all info fields are written, just before dialog 2 is shown.
        this$0.infoLoaded = true;
        Audioplayer.updateProgressDisplay(this$0);
        this$0.showDialog(2);
    }
}
