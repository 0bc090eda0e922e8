/*
 * Fills the activity's track info from the item alone, with title and path taken from it and
 * artist, album, genre and comment set empty, then opens dialog 2.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_90664ada53_ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1625710869_bfb160fbc3 outer;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53_ShowTrackInfoRunnable(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as a null trackInfo in the track-info callback, except prepareDialog
        // runs before the fields and infoLoaded are set.
        this.outer.removeDialog(3);
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(this.outer);
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(this.outer);
        this.outer.title = this.item.title;
        this.outer.artist = "";
        this.outer.album = "";
        this.outer.genre = "";
        this.outer.comment = "";
        this.outer.path = this.item.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(this.outer);
        // infoLoaded is set after updateTrackFields and just before showDialog(2), so it is
        // already true whenever the dialog opens from here.
        this.outer.infoLoaded = true;
        this.outer.showDialog(2);
    }
}
