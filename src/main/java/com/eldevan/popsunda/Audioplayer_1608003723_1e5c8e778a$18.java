package com.eldevan.popsunda;

final class Audioplayer_1608003723_1e5c8e778a$18
implements Runnable
{
	final Audioplayer_1608003723_1e5c8e778a this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1608003723_1e5c8e778a$18(Audioplayer_1608003723_1e5c8e778a activity, AudioItem pVal)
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
		Audioplayer_1608003723_1e5c8e778a.access$5300(this.this$0);
		Audioplayer_1608003723_1e5c8e778a.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.val$audioItem.url;
		Audioplayer_1608003723_1e5c8e778a.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
