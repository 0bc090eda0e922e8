package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_90664ada53$17 implements TrackInfoCallback {
    final Audioplayer_1625710869_90664ada53 outer;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53$17(Audioplayer_1625710869_90664ada53 audioplayer_1625710869_90664ada53, AudioItem audioItem) {
        this.outer = audioplayer_1625710869_90664ada53;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideHideErrorMessage();
        this.outer.infoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blanked. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.onError();
        // All info fields and trackInfoReady are set before showDialog(2).
        this.outer.trackInfoReady = true;
        this.outer.updateusetrackinfostatusbar();
        this.outer.showDialog(2);
    }
}
