package com.eldevan.popsunda;

/**
 * The item is fixed at construction, so each load result is paired with the item it was started
 * for.
 */
final class Audioplayer_1608003723_1e5c8e778a_TrackLoadCallback implements AudioFetcher.LoadCallback
{
	final Audioplayer player;
	final AudioItem audioItem;
	
	Audioplayer_1608003723_1e5c8e778a_TrackLoadCallback(Audioplayer activity, AudioItem pAudioItem)
	{
		this.player = activity;
		this.audioItem = pAudioItem;
	}
	
	@Override
	public final void onLoaded(LoadResult pResult)
	{
		// The load result is handed back to the activity along with the item this callback was
		// created for.
		Audioplayer.handleLoadResult(this.player, this.audioItem, pResult);
	}
	
	@Override
	public final void onStatus(String pErrorMsg, int pErrorCode)
	{
		// Only error codes -3 and STATUS_ERROR are recorded; other codes are ignored and leave
		// loadStatusMessage as it was.
		if ((pErrorCode == -3) || (pErrorCode == AudioFetcher.STATUS_ERROR)) {
			this.player.loadStatusMessage = pErrorMsg;
		}
	}
}
