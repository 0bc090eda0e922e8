/*
 * Fills the track-info fields of the given Audioplayer_1625710869_bfb160fbc3 from the AudioItem
 * alone, setting artist, album, genre and comment to empty strings, then swaps dialog 3 for dialog
 * 2.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710868_f29d1b5c8e_ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1625710869_bfb160fbc3 activity;
  final AudioItem item;

  Audioplayer_1625710868_f29d1b5c8e_ShowTrackInfoRunnable(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(this.activity);
    // prepareDialog runs here before the fields are filled, while the TrackInfo listener calls it
    // after them.
    Audioplayer_1625710869_bfb160fbc3.prepareDialog(this.activity);
    this.activity.title = this.item.title;
    this.activity.artist = "";
    this.activity.album = "";
    this.activity.genre = "";
    this.activity.comment = "";
    this.activity.path = this.item.path;
    // Runs after every field is assigned, and infoLoaded is set only once they are filled.
    Audioplayer_1625710869_bfb160fbc3.updateTrackFields(this.activity);
    this.activity.infoLoaded = true;
    this.activity.showDialog(2);
  }
}
