/*
 * Ends a failed track-info lookup on the activity: it drops the progress dialog and shows a long
 * toast instead of the info dialog.
 */
package net.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audioplayer_1625710870_e76b68e5bf_TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1625710869_bfb160fbc3 owner;

    Audioplayer_1625710870_e76b68e5bf_TrackInfoErrorRunnable(Audioplayer_1625710869_bfb160fbc3 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3, so the next lookup's showDialog(3) builds a fresh one
        // through onCreateDialog.
        owner.removeDialog(3);
        // The info fields and infoLoaded are left untouched.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
