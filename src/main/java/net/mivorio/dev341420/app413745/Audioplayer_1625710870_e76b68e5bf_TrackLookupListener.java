/*
 * Passes lookup callbacks on to the owner. Each result goes to a static handler together with the
 * item this listener was made for, and status messages are filtered by code.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710870_e76b68e5bf_TrackLookupListener implements TrackLookup.LookupListener {

    final AudioItem audioItem;
    final Audioplayer_1625710869_bfb160fbc3 owner;

    Audioplayer_1625710870_e76b68e5bf_TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(final LookupResult result) {
        // The item given at construction is passed along, so the handler knows which item the
        // result belongs to.
        Audioplayer_1625710869_bfb160fbc3.onLookupResult(owner, audioItem, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only these two codes store the message; any other code leaves errorMessage unchanged.
        if (code == -3 || code == -1) {
            owner.errorMessage = message;
        }
    }
}
