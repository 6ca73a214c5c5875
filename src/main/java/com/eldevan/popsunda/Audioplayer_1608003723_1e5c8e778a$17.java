package com.eldevan.popsunda;

final class Audioplayer_1608003723_1e5c8e778a$17 implements TrackInfoListener
{
	final Audioplayer this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1608003723_1e5c8e778a$17(Audioplayer activity, AudioItem paramAudioItem)
	{
		this.this$0 = activity;
		this.val$audioItem = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, and the same order is used by the fallback
		// runnable.
		this.this$0.removeDialog(3);
		Audioplayer.resetPlaybackState(this.this$0);
		// The title and URL always come from the audio item; artist, album and genre come from
		// trackInfo and become empty strings when it is null.
		this.this$0.infoTitle = this.val$audioItem.title;
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		}
		else
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = val$audioItem.path;
		Audioplayer.refreshTrackView(this.this$0);
		this.this$0.infoLoaded = true;
		Audioplayer.updateProgressDisplay(this.this$0);
		this.this$0.showDialog(2);
	}
}
