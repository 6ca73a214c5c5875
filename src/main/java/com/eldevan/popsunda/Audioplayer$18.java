package com.eldevan.popsunda;

/**
 * Fallback when no tags are available: the title and path come from the item, the other fields are
 * blank, and dialog 2 is still shown.
 */
final class Audioplayer$18 implements Runnable
{
	final Audioplayer player;
	final AudioItem item;

	Audioplayer$18(Audioplayer player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		Audioplayer.resetPlaybackState(this.player);
		Audioplayer.updateProgressDisplay(this.player);
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoPath = this.item.path;
		Audioplayer.refreshTrackView(this.player);
		this.player.infoLoaded = true;
		this.player.showDialog(2);
	}
}
