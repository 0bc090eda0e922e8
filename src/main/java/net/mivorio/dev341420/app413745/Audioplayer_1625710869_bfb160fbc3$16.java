package net.mivorio.dev341420.app413745;

/**
 * Forwards the lookup result for one item to the owner.
 */
final class TrackLookupListener implements TrackLookup.LookupListener {
   final Audioplayer_1625710869_bfb160fbc3 owner;
   final AudioItem item;

   TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 audioplayer_1625710869_bfb160fbc,
                       AudioItem audioItem) {
      owner = audioplayer_1625710869_bfb160fbc;
      item = audioItem;
   }

   @Override
   public final void onStatus(String s, int i) {
      // Only status codes -3 and -1 store the message; other statuses are ignored.
      if (i == -3 || i == -1) {
         owner.errorMessage = s;
      }
   }

   @Override
   public final void onResult(LookupResult downloadResult) {
      Audioplayer_1625710869_bfb160fbc3.onLookupResult(owner, item, downloadResult);
   }
}
