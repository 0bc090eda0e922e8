/*
 * Receives lookup callbacks for one audio item and forwards them to the outer object. Status codes
 * -3 and -1 store the message as its errorMessage; other codes are dropped. Each result is passed,
 * with the item, to onLookupResult.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_90664ada53_TrackLookupListener implements TrackLookup.LookupListener {
    final Audioplayer_1625710869_bfb160fbc3 outer;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53_TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.outer.errorMessage = message;
        }
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        Audioplayer_1625710869_bfb160fbc3.onLookupResult(this.outer, this.item, lookupResult);
    }
}
