/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; the activity's
 * track fields and infoLoaded keep whatever values they had.
 */
package net.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audioplayer_1625710869_90664ada53_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1625710869_bfb160fbc3 outer;

    Audioplayer_1625710869_90664ada53_TrackInfoErrorRunnable(Audioplayer_1625710869_bfb160fbc3 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // No info dialog is opened here.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
