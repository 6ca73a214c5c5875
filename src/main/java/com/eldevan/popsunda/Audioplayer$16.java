package com.eldevan.popsunda;

/**
 * Forwards a load result to the player. Of the status reports, only codes -3 and -1 keep their
 * message.
 */
final class Audioplayer$16 implements AudioFetcher.LoadCallback
{
	final Audioplayer player;
	final AudioItem item;

	Audioplayer$16(Audioplayer player, AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audioplayer.handleLoadResult(this.player, this.item, result);
	}

	@Override
	public final void onStatus(String message, int status)
	{
		switch (status)
		{
			// The last -3 or -1 message overwrites any earlier one, and the other codes leave it
			// as it was.
			case -3:
			case -1:
				player.loadStatusMessage = message;
				break;
			case -2:
			case 0:
			case 1:
			default:
				break;
		}
	}
}
