package com.eldevan.popsunda;

final class Audioplayer_1608003723_1e5c8e778a$17 implements TrackInfoListener
{
	final Audioplayer_1608003723_1e5c8e778a this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1608003723_1e5c8e778a$17(Audioplayer_1608003723_1e5c8e778a activity, AudioItem paramAudioItem)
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
		Audioplayer_1608003723_1e5c8e778a.access$5300(this.this$0);
		// The title and URL always come from the audio item; artist, album and genre come from
		// trackInfo and become empty strings when it is null.
		this.this$0.trackTitle = this.val$audioItem.title;
		if (trackInfo != null)
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackUrl = val$audioItem.url;
		Audioplayer_1608003723_1e5c8e778a.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audioplayer_1608003723_1e5c8e778a.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
