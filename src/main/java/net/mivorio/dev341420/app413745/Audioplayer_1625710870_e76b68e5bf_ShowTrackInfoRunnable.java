package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710870_e76b68e5bf_ShowTrackInfoRunnable implements Runnable {

    final AudioItem audioItem;
    final Audioplayer_1625710869_bfb160fbc3 owner;

    Audioplayer_1625710870_e76b68e5bf_ShowTrackInfoRunnable(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    /**
     * Shows the info dialog without track info: every field except title and path is empty.
     * Unlike the track-info callback, prepareDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(owner);
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(owner);
        owner.title = audioItem.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.path = audioItem.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
