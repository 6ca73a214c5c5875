package com.eldevan.popsunda;

/**
 * Passes a loaded track and the item it was requested for back to the owning activity.
 */
final class TrackLoadCallback implements TrackLoader.Listener
{
	final Audioplayer_1608003626_9ecba7a3b8 owner;
	final AudioItem audioItem;
	
	TrackLoadCallback(Audioplayer_1608003626_9ecba7a3b8 parentActivity, AudioItem track)
	{
		owner = parentActivity;
		audioItem = track;
	}
	@Override
	public final void onTrackLoaded(LoadedTrack mpc)
	{
		Audioplayer_1608003626_9ecba7a3b8.access$3300(owner, audioItem, mpc);
	}
	@Override
	public final void onTrackError(String error, int errorCode)
	{
		// Only these error codes keep their message
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.trackErrorMessage = error;
		}
	}
}
