package net.mivorio.dev341420.app413745;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast instead of dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1625710869_bfb160fbc3 owner;

   TrackInfoErrorRunnable(Audioplayer_1625710869_bfb160fbc3 audioplayer_1625710869_bfb160fbc) {
      owner = audioplayer_1625710869_bfb160fbc;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
