/*
 * Copies a track's tags into the player's info fields, then closes dialog 3 and shows dialog 2.
 * The title always comes from the item, never from the tags. Artist, album and genre come from the
 * tags, or are blanked when the listener gets null.
 */
package com.eldevan.popsunda;

final class Audioplayer_1608003723_1e5c8e778a_TrackInfoCallback implements TrackInfoListener
{
	final Audioplayer player;
	final AudioItem audioItem;
	
	Audioplayer_1608003723_1e5c8e778a_TrackInfoCallback(Audioplayer activity, AudioItem paramAudioItem)
	{
		this.player = activity;
		this.audioItem = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.player.removeDialog(3);
		Audioplayer.resetPlaybackState(this.player);
		this.player.infoTitle = this.audioItem.title;
		if (trackInfo != null)
		{
			// A TrackInfo is returned when any one tag was found, so a single field here can still
			// be null rather than empty.
			this.player.infoArtist = trackInfo.artist;
			this.player.infoAlbum = trackInfo.album;
			this.player.infoGenre = trackInfo.genre;
		}
		else
		{
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		this.player.infoPath = audioItem.path;
		Audioplayer.refreshTrackView(this.player);
		this.player.infoLoaded = true;
		Audioplayer.updateProgressDisplay(this.player);
		this.player.showDialog(2);
	}
}
