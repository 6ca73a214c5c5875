/*
 * Fills the player's info fields for a track without reading its tags: only the title and path
 * come from the item, and artist, album, genre and comment are blanked. It then closes dialog 3,
 * marks the info loaded and shows dialog 2.
 */
package com.eldevan.popsunda;

final class Audioplayer_1608003723_1e5c8e778a_ApplyTrackInfoRunnable
implements Runnable
{
	final Audioplayer player;
	final AudioItem audioItem;
	
	Audioplayer_1608003723_1e5c8e778a_ApplyTrackInfoRunnable(Audioplayer activity, AudioItem pAudioItem)
	{
		this.player = activity;
		this.audioItem = pAudioItem;
	}
	
	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		Audioplayer.resetPlaybackState(this.player);
		Audioplayer.updateProgressDisplay(this.player);
		this.player.infoTitle = this.audioItem.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoPath = this.audioItem.path;
		Audioplayer.refreshTrackView(this.player);
		this.player.infoLoaded = true;
		this.player.showDialog(2);
	}
}
