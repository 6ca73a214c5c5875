/*
 * Forwards a track's load result to Audioplayer.handleLoadResult with its owner and AudioItem, and
 * stores a status message on the owner only for the two error codes checked below, ignoring the
 * rest.
 */
package com.eldevan.popsunda;

final class TrackLoadCallback implements AudioFetcher.LoadCallback
{
	final Audioplayer owner;
	final AudioItem audioItem;
	
	TrackLoadCallback(Audioplayer parentActivity, AudioItem track)
	{
		owner = parentActivity;
		audioItem = track;
	}
	@Override
	public final void onLoaded(LoadResult mpc)
	{
		Audioplayer.handleLoadResult(owner, audioItem, mpc);
	}
	@Override
	public final void onStatus(String error, int errorCode)
	{
		// Only these error codes keep their message
		if ((errorCode == -3) || (errorCode == AudioFetcher.STATUS_ERROR))
		{
			owner.loadStatusMessage = error;
		}
	}
}
