package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_90664ada53$18 implements Runnable {
    final Audioplayer_1625710869_90664ada53 outer;
    final AudioItem item;

    Audioplayer_1625710869_90664ada53$18(Audioplayer_1625710869_90664ada53 audioplayer_1625710869_90664ada53, AudioItem audioItem) {
        this.outer = audioplayer_1625710869_90664ada53;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same outcome as a null trackInfo in the track-info callback, except the status bar is
        // refreshed before the fields and trackInfoReady are set.
        this.outer.removeDialog(3);
        this.outer.hideHideErrorMessage();
        this.outer.updateusetrackinfostatusbar();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.onError();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
