package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_30f8ec60b9$17 implements TrackInfoCallback
{
	final Audioplayer_1625710869_30f8ec60b9 activity;

	final AudioItem item;

	Audioplayer_1625710869_30f8ec60b9$17(final Audioplayer_1625710869_30f8ec60b9 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    	activity.removeDialog(3);

		Audioplayer_1625710869_30f8ec60b9.access$5400(activity);

		activity.infoTitle = item.title;

		// A null result still opens the info dialog. Artist, album and genre are blanked so values
		// from an earlier track are not shown.
		if(trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}

		activity.infoExtra = "";
		
		activity.infoDescription = item.description;

		Audioplayer_1625710869_30f8ec60b9.access$5100(activity);

		activity.showingTrackInfo = true;

		Audioplayer_1625710869_30f8ec60b9.access$5600(activity);
		
    	activity.showDialog(2);
    }
}
