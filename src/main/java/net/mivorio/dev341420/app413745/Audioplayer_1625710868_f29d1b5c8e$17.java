package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710868_f29d1b5c8e$17
  implements TrackInfoCallback
{
  final Audioplayer_1625710868_f29d1b5c8e activity;
  final AudioItem item;

  Audioplayer_1625710868_f29d1b5c8e$17(Audioplayer_1625710868_f29d1b5c8e activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed and the lookup finished before the track fields are filled.
    this.activity.removeDialog(3);
    Audioplayer_1625710868_f29d1b5c8e.finishLookup(this.activity);
    this.activity.trackTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackDescription = info.description;
    }
    else
    {
      // With no info, the fields are blanked so values from an earlier track do not show.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackDescription = "";
    }
    this.activity.trackComment = "";
    this.activity.trackUrl = this.item.url;
    Audioplayer_1625710868_f29d1b5c8e.applyTrackInfo(this.activity);
    // Set before dialog 2 is shown.
    this.activity.trackInfoAvailable = true;
    Audioplayer_1625710868_f29d1b5c8e.resetLookup(this.activity);
    this.activity.showDialog(2);
  }
}
