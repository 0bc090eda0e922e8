package net.mivorio.dev341420.app413745;

/**
 * Listener bound to one AudioItem.
 */
final class Audioplayer_1625710869_90664ada53$16 implements TrackLookup.LookupListener {
    final Audioplayer_1625710869_90664ada53 outer;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53$16(Audioplayer_1625710869_90664ada53 audioplayer_1625710869_90664ada53, AudioItem audioItem) {
        this.outer = audioplayer_1625710869_90664ada53;
        this.item = audioItem;
    }

    @Override
    public final void onErrorReported(String str, int i) {
        // Only error codes -3 and -1 keep the message; other codes are dropped.
        if (i == -3 || i == -1) {
            this.outer.lookupErrorMessage = str;
        }
    }

    @Override
    public final void onDownloaded(LookupResult lookupResult) {
        // Passes the result together with the item this listener was made for.
        this.outer.getTrackInfo_onPlayingFile_new_threaddownload(this.item, lookupResult);
    }
}
