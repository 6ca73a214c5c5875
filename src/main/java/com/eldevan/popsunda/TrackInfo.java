package com.eldevan.popsunda;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, as MediaMetadataRetriever reads them from a file or URL.
 */
final class TrackInfo
{
	String title;
	String artist;
	String album;
	String genre;

	/**
	 * Returns null when the track has none of the tags; throws when it cannot be read. Blocks, so
	 * it is called off the main thread.
	 */
	static TrackInfo read(String source) throws IOException
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only http and https sources use the overload with headers. Anything else is passed
			// as a file path.
			if (source.startsWith("http://") || source.startsWith("https://"))
			{
				retriever.setDataSource(source, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(source);
			}
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// A track with at least one tag returns info, with its missing tags left null.
			if (info.title == null && info.artist == null && info.album == null && info.genre == null)
			{
				return null;
			}
			return info;
		}
		finally
		{
			// Released even when setDataSource or extraction throws.
			retriever.release();
		}
	}
}
