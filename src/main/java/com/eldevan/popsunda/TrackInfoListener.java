package com.eldevan.popsunda;

/**
 * Receives a track's tags on the main thread; null when the track has none.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
