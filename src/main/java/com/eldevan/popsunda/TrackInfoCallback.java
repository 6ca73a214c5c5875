/*
 * Copies a TrackInfo result into the owning Audioplayer: title and path from the AudioItem,
 * artist, album and genre from the response or empty strings when it is null, comment always
 * cleared, then refreshes the view and shows dialog 2.
 */
package com.eldevan.popsunda;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer owner;
	final AudioItem audioItem;
	
	TrackInfoCallback(Audioplayer parentActivity, AudioItem track)
	{
		owner = parentActivity;
		audioItem = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo createTrackResponse)
	{
		owner.removeDialog(3);
		Audioplayer.resetPlaybackState(owner);
		owner.infoTitle = audioItem.title;
		if (createTrackResponse != null)
		{
			owner.infoArtist = createTrackResponse.artist;
			owner.infoAlbum = createTrackResponse.album;
			owner.infoGenre = createTrackResponse.genre;
		}
		// No track info returned
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		
		Audioplayer.refreshTrackView(owner);
		
		owner.infoLoaded = true;
		
		Audioplayer.updateProgressDisplay(owner);
		owner.showDialog(2);
	}
}
