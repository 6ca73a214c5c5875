package com.eldevan.popsunda;

final class AudioplayerActivity$16
    implements AudioFetcher.LoadCallback
{

    final Audioplayer this$0;
    final AudioItem item;

    AudioplayerActivity$16(Audioplayer audioplayeractivity, AudioItem audioitem)
    {
        this$0 = audioplayeractivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // The load result is passed on together with the item captured when this callback was
        // created.
        Audioplayer.handleLoadResult(this$0, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only the message codes -3 and -1 are kept as the load error message; other codes are
        // ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            this$0.loadStatusMessage = s;
            return;
        }
    }
}
