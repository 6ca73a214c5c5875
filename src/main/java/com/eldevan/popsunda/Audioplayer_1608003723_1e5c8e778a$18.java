package com.eldevan.popsunda;

final class Audioplayer_1608003723_1e5c8e778a$18
implements Runnable
{
	final Audioplayer this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1608003723_1e5c8e778a$18(Audioplayer activity, AudioItem pVal)
	{
		this.this$0 = activity;
		this.val$audioItem = pVal;
	}
	
	@Override
	public final void run()
	{
		// This path shows the same dialog as a successful lookup but with empty metadata, leaving
		// only the item's title and URL.
		this.this$0.removeDialog(3);
		Audioplayer.resetPlaybackState(this.this$0);
		Audioplayer.updateProgressDisplay(this.this$0);
		this.this$0.infoTitle = this.val$audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$audioItem.path;
		Audioplayer.refreshTrackView(this.this$0);
		this.this$0.infoLoaded = true;
		this.this$0.showDialog(2);
	}
}
