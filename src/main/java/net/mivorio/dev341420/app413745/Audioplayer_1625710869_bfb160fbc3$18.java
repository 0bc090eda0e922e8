package net.mivorio.dev341420.app413745;

/**
 * Shows dialog 2 with only the title and path, with all other fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audioplayer_1625710869_bfb160fbc3 owner;
   final AudioItem item;

   ShowTrackInfoRunnable(Audioplayer_1625710869_bfb160fbc3 audioplayer_1625710869_bfb160fbc,
                         AudioItem audioItem) {
      owner = audioplayer_1625710869_bfb160fbc;
      item = audioItem;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);

      Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(owner);
      // Runs before the fields are assigned, unlike in TrackInfoLoadedListener.
      Audioplayer_1625710869_bfb160fbc3.prepareDialog(owner);

      owner.title = item.title;
      owner.artist = "";
      owner.album = "";
      owner.genre = "";
      owner.comment = "";
      owner.path = item.path;

      Audioplayer_1625710869_bfb160fbc3.updateTrackFields(owner);

      owner.infoLoaded = true;

      owner.showDialog(2);
   }
}
