/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving every
 * track field, infoLoaded and dialog 2 untouched.
 */
package net.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audioplayer_1625710868_f29d1b5c8e_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1625710869_bfb160fbc3 activity;

  Audioplayer_1625710868_f29d1b5c8e_TrackInfoErrorRunnable(Audioplayer_1625710869_bfb160fbc3 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
