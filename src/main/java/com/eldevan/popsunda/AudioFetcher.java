package com.eldevan.popsunda;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Prepares a MediaPlayer for a file path or URL without blocking the main thread.
 */
final class AudioFetcher
{
	/** Status code of a failed preparation. */
	static final int STATUS_ERROR = -1;

	interface LoadCallback
	{
		void onLoaded(LoadResult result);

		void onStatus(String message, int status);
	}

	private AudioFetcher()
	{
	}

	/**
	 * Calls back on the main thread: onLoaded with the prepared player, or on an error
	 * onStatus(message, -1) and then onLoaded with a result that holds no player.
	 */
	static void fetch(final Context context, final String source, final LoadCallback callback)
	{
		// A new player per call; whoever gets it in onLoaded must release it.
		final MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				callback.onLoaded(new LoadResult(mp));
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// a completion listener.
				fail(context, player, source, callback);
				return true;
			}
		});
		try
		{
			player.setDataSource(source);
			player.prepareAsync();
		}
		catch (Exception e)
		{
			// A bad source is reported at once on the calling thread, not later.
			fail(context, player, source, callback);
		}
	}

	private static void fail(Context context, MediaPlayer player, String source, LoadCallback callback)
	{
		player.release();
		// The message comes before onLoaded, so the player has stored it by the time it shows the
		// failure toast.
		callback.onStatus(context.getString(R.string.unable_to_play, source), STATUS_ERROR);
		callback.onLoaded(new LoadResult(null));
	}
}
