package net.mivorio.dev341420.app413745;

/**
 * Forwards lookups for one audioItem to its owner.
 */
final class Audioplayer_1625710870_e76b68e5bf_TrackLookupListener implements TrackLookup.LookupListener {

    final AudioItem audioItem;
    final Audioplayer_1625710869_bfb160fbc3 owner;

    Audioplayer_1625710870_e76b68e5bf_TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 a1, AudioItem a2) {
        super();
        owner = a1;
        audioItem = a2;
    }

    @Override
    public final void onResult(final LookupResult result) {
        Audioplayer_1625710869_bfb160fbc3.onLookupResult(owner, audioItem, result);
    }

    @Override
    public final void onStatus(String effectiveKey, int status) {
        // Only these two statuses store effectiveKey; any other status leaves errorMessage unchanged.
        if (status == -3 || status == -1) {
            owner.errorMessage = effectiveKey;
        }
    }
}
