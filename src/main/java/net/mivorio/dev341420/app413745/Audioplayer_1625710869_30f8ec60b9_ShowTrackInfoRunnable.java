package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_30f8ec60b9_ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1625710869_bfb160fbc3 activity;

	final AudioItem item;

	Audioplayer_1625710869_30f8ec60b9_ShowTrackInfoRunnable(final Audioplayer_1625710869_bfb160fbc3 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    /**
     * This shows the info dialog with only the title and path. It ends in the same state as
     * a null result in the track-info callback.
     */
    @Override
    public final void run()
    {
		activity.removeDialog(3);

		Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(activity);

		Audioplayer_1625710869_bfb160fbc3.prepareDialog(activity);

		activity.title = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.comment = "";
		activity.path = item.path;

		Audioplayer_1625710869_bfb160fbc3.updateTrackFields(activity);
		activity.infoLoaded = true;

    	activity.showDialog(2);
    }
}
