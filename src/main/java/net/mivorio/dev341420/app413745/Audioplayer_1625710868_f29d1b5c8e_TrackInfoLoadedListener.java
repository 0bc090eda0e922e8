/*
 * Callback that fills the same track-info fields as the runnable, using artist, album and genre
 * from a TrackInfo. A null info gives empty strings instead, and the comment field is always
 * empty.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710868_f29d1b5c8e_TrackInfoLoadedListener
  implements TrackInfoCallback
{
  final Audioplayer_1625710869_bfb160fbc3 activity;
  final AudioItem item;

  Audioplayer_1625710868_f29d1b5c8e_TrackInfoLoadedListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(this.activity);
    this.activity.title = this.item.title;
    // This null check lets a failed or empty lookup still show the dialog, with only the title and
    // path filled.
    if (info != null)
    {
      this.activity.artist = info.artist;
      this.activity.album = info.album;
      this.activity.genre = info.genre;
    }
    else
    {
      this.activity.artist = "";
      this.activity.album = "";
      this.activity.genre = "";
    }
    this.activity.comment = "";
    this.activity.path = this.item.path;
    Audioplayer_1625710869_bfb160fbc3.updateTrackFields(this.activity);
    this.activity.infoLoaded = true;
    // Called after infoLoaded is set, which is the reverse of the order in the runnable.
    Audioplayer_1625710869_bfb160fbc3.prepareDialog(this.activity);
    this.activity.showDialog(2);
  }
}
