package net.mivorio.dev341420.app413745;

final class TrackInfoLoadedListener implements TrackInfoCallback {
   final Audioplayer_1625710869_bfb160fbc3 owner;
   final AudioItem item;

   TrackInfoLoadedListener(Audioplayer_1625710869_bfb160fbc3 audioplayer_1625710869_bfb160fbc,
                           AudioItem audioItem) {
      owner = audioplayer_1625710869_bfb160fbc;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);

      Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(owner);

      owner.title = item.title;

      // A null track info still opens dialog 2, with artist, album and genre blank.
      if (trackInfo != null) {
         owner.artist = trackInfo.artist;
         owner.album = trackInfo.album;
         owner.genre = trackInfo.genre;
      } else {
         owner.artist = "";
         owner.album = "";
         owner.genre = "";
      }

      owner.comment = "";
      owner.path = item.path;

      Audioplayer_1625710869_bfb160fbc3.updateTrackFields(owner);

      // Set after the fields are updated and before prepareDialog. ShowTrackInfoRunnable calls
      // prepareDialog first.
      owner.infoLoaded = true;

      Audioplayer_1625710869_bfb160fbc3.prepareDialog(owner);
      owner.showDialog(2);
   }
}
