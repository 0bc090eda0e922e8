package net.mivorio.dev341420.app413745;

/**
 * Listener bound to one AudioItem.
 */
final class Audioplayer_1625710869_90664ada53_TrackLookupListener implements TrackLookup.LookupListener {
    final Audioplayer_1625710869_bfb160fbc3 outer;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53_TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 audioplayer_1625710869_90664ada53, AudioItem audioItem) {
        this.outer = audioplayer_1625710869_90664ada53;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only error codes -3 and -1 keep the message; other codes are dropped.
        if (i == -3 || i == -1) {
            this.outer.errorMessage = str;
        }
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        // Passes the result together with the item this listener was made for.
        Audioplayer_1625710869_bfb160fbc3.onLookupResult(this.outer, this.item, lookupResult);
    }
}
