package com.eldevan.popsunda;

final class Audioplayer_1608003723_1e5c8e778a$16 implements AudioFetcher.LoadCallback
{
	final Audioplayer this$0;
	final AudioItem val$audioItem;
	
	Audioplayer_1608003723_1e5c8e778a$16(Audioplayer activity, AudioItem pAudioItem)
	{
		this.this$0 = activity;
		this.val$audioItem = pAudioItem;
	}
	
	@Override
	public final void onLoaded(LoadResult pResult)
	{
		// The load result is handed back to the activity along with the item this callback was
		// created for.
		Audioplayer.handleLoadResult(this.this$0, this.val$audioItem, pResult);
	}
	
	@Override
	public final void onStatus(String pErrorMsg, int pErrorCode)
	{
		// Only error codes -3 and -1 are recorded; other codes are ignored and leave errorMessage
		// as it was.
		if ((pErrorCode == -3) || (pErrorCode == -1)) {
			this.this$0.loadStatusMessage = pErrorMsg;
		}
	}
}
