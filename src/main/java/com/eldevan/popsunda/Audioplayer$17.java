package com.eldevan.popsunda;

/**
 * Fills the player's track info from the looked-up tags, or with empty strings when the lookup
 * gives null, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer$17 implements TrackInfoListener
{
	final Audioplayer player;
	final AudioItem item;

	Audioplayer$17(Audioplayer player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.player.removeDialog(3);
		Audioplayer.resetPlaybackState(this.player);
		this.player.infoTitle = this.item.title;
		if (info != null)
		{
			this.player.infoArtist = info.artist;
			this.player.infoAlbum = info.album;
			this.player.infoGenre = info.genre;
		}
		else
		{
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		this.player.infoPath = this.item.path;
		Audioplayer.refreshTrackView(this.player);
		// infoLoaded is set only after all fields and the track view are filled, before the
		// progress display is updated.
		this.player.infoLoaded = true;
		Audioplayer.updateProgressDisplay(this.player);
		this.player.showDialog(2);
	}
}
