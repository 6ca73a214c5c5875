package com.eldevan.popsunda;

/**
 * Shows the track info dialog using only the item's title and URL, with every other field left
 * empty.
 */
final class ApplyTrackInfoRunnable implements Runnable
{
	final Audioplayer_1608003626_9ecba7a3b8 owner;
	final AudioItem audioItem;
	
	ApplyTrackInfoRunnable(Audioplayer_1608003626_9ecba7a3b8 parentActivity, AudioItem track)
	{
		owner = parentActivity;
		audioItem = track;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1608003626_9ecba7a3b8.access$5300(owner);
		// Unlike TrackInfoCallback, this makes the same call before the fields are filled in, not
		// after.
		Audioplayer_1608003626_9ecba7a3b8.access$5500(owner);
		
		owner.trackTitle = audioItem.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackDescription = "";
		owner.trackComment = "";
		owner.trackUrl = audioItem.url;
		
		Audioplayer_1608003626_9ecba7a3b8.access$5100(owner);
		
		owner.trackInfoReady = true;
		
		owner.showDialog(2);
	}
}
