/*
 * Fills the activity's fields from the item's title and path and from the TrackInfo's artist,
 * album and genre, then marks the info as loaded and shows dialog 2. Clearing comes first, so no
 * value from the previous track remains.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_30f8ec60b9_TrackInfoLoadedListener implements TrackInfoCallback
{
	final Audioplayer_1625710869_bfb160fbc3 activity;

	final AudioItem item;

	Audioplayer_1625710869_30f8ec60b9_TrackInfoLoadedListener(final Audioplayer_1625710869_bfb160fbc3 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	activity.removeDialog(3);

		Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(activity);

		activity.title = item.title;

		// A null TrackInfo leaves only the title and path, the same state ShowTrackInfoRunnable
		// produces.
		if(trackInfo != null)
		{
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.genre = trackInfo.genre;
		}
		else
		{
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}

		// The comment field is always empty on this path, even when TrackInfo is present.
		activity.comment = "";
		
		activity.path = item.path;

		Audioplayer_1625710869_bfb160fbc3.updateTrackFields(activity);

		activity.infoLoaded = true;

		Audioplayer_1625710869_bfb160fbc3.prepareDialog(activity);
		
    	activity.showDialog(2);
    }
}
