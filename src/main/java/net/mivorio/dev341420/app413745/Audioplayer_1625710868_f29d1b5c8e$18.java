package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710868_f29d1b5c8e$18
  implements Runnable
{
  final Audioplayer_1625710868_f29d1b5c8e activity;
  final AudioItem item;

  Audioplayer_1625710868_f29d1b5c8e$18(Audioplayer_1625710868_f29d1b5c8e activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Used when no track info is available: only title and URL come from the item, and the other
    // fields are blanked.
    this.activity.removeDialog(3);
    Audioplayer_1625710868_f29d1b5c8e.finishLookup(this.activity);
    Audioplayer_1625710868_f29d1b5c8e.resetLookup(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackDescription = "";
    this.activity.trackComment = "";
    this.activity.trackUrl = this.item.url;
    Audioplayer_1625710868_f29d1b5c8e.applyTrackInfo(this.activity);
    // Set before dialog 2 is shown, as in the info path.
    this.activity.trackInfoAvailable = true;
    this.activity.showDialog(2);
  }
}
