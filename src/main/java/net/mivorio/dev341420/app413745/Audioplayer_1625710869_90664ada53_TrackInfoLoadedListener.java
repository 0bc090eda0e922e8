package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_90664ada53_TrackInfoLoadedListener implements TrackInfoCallback {
    final Audioplayer_1625710869_bfb160fbc3 outer;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53_TrackInfoLoadedListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(this.outer);
        this.outer.title = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and genre blanked. Title and
        // path always come from the item.
        if (trackInfo != null) {
            this.outer.artist = trackInfo.artist;
            this.outer.album = trackInfo.album;
            this.outer.genre = trackInfo.genre;
        } else {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
        }
        this.outer.comment = "";
        this.outer.path = this.item.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(this.outer);
        // All info fields and infoLoaded are set before showDialog(2).
        this.outer.infoLoaded = true;
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(this.outer);
        this.outer.showDialog(2);
    }
}
