/*
 * Fills the owning Audioplayer's track-info fields from the AudioItem alone, blanking artist,
 * album, genre and comment, then refreshes the track view, sets infoLoaded and shows dialog 2
 * last.
 */
package com.eldevan.popsunda;

final class ApplyTrackInfoRunnable implements Runnable
{
	final Audioplayer owner;
	final AudioItem audioItem;
	
	ApplyTrackInfoRunnable(Audioplayer parentActivity, AudioItem track)
	{
		owner = parentActivity;
		audioItem = track;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer.resetPlaybackState(owner);
		Audioplayer.updateProgressDisplay(owner);
		
		owner.infoTitle = audioItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = audioItem.path;
		
		Audioplayer.refreshTrackView(owner);
		
		owner.infoLoaded = true;
		
		owner.showDialog(2);
	}
}
