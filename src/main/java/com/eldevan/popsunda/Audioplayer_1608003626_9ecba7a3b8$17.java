package com.eldevan.popsunda;

/**
 * Fills the owner's track fields from the lookup result and then shows the info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer_1608003626_9ecba7a3b8 owner;
	final AudioItem audioItem;
	
	TrackInfoCallback(Audioplayer_1608003626_9ecba7a3b8 parentActivity, AudioItem track)
	{
		owner = parentActivity;
		audioItem = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo createTrackResponse)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are not on screen together.
		owner.removeDialog(3);
		Audioplayer_1608003626_9ecba7a3b8.access$5300(owner);
		owner.trackTitle = audioItem.title;
		if (createTrackResponse != null)
		{
			owner.trackArtist = createTrackResponse.artist;
			owner.trackAlbum = createTrackResponse.album;
			owner.trackDescription = createTrackResponse.description;
		}
		// No track info returned
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackDescription = "";
		}
		owner.trackComment = "";
		owner.trackUrl = audioItem.url;
		
		Audioplayer_1608003626_9ecba7a3b8.access$5100(owner);
		
		// Set only after every field is filled, so readers of the flag see complete data.
		owner.trackInfoReady = true;
		
		Audioplayer_1608003626_9ecba7a3b8.access$5500(owner);
		owner.showDialog(2);
	}
}
