package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_30f8ec60b9$18 implements Runnable
{
	final Audioplayer_1625710869_30f8ec60b9 activity;

	final AudioItem item;

	Audioplayer_1625710869_30f8ec60b9$18(final Audioplayer_1625710869_30f8ec60b9 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    /**
     * This shows the info dialog with only the title and description. It ends in the same state as
     * a null result in the track-info callback.
     */
    @Override
    public final void run()
    {
		activity.removeDialog(3);

		Audioplayer_1625710869_30f8ec60b9.access$5400(activity);

		Audioplayer_1625710869_30f8ec60b9.access$5600(activity);

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoExtra = "";
		activity.infoDescription = item.description;

		Audioplayer_1625710869_30f8ec60b9.access$5100(activity);
		activity.showingTrackInfo = true;

    	activity.showDialog(2);
    }
}
