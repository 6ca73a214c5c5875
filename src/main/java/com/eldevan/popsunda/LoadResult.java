package com.eldevan.popsunda;

import android.media.MediaPlayer;

/**
 * What AudioFetcher hands back: a prepared player, or null when the track could not be prepared.
 */
final class LoadResult
{
	final MediaPlayer player;

	LoadResult(MediaPlayer player)
	{
		this.player = player;
	}
}
