package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710870_e76b68e5bf$17 implements TrackInfoCallback {

    final Audioplayer_1625710870_e76b68e5bf owner;
    final AudioItem audioItem;

    Audioplayer_1625710870_e76b68e5bf$17(Audioplayer_1625710870_e76b68e5bf a1, AudioItem a2) {
        super();
        this.owner = a1;
        this.audioItem = a2;
    }

    /**
     * Dialog 3 is removed first. Title and description always come from audioItem. Missing track
     * info gives empty artist, album and genre. infoReady is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1625710870_e76b68e5bf.access$5400(owner);
        owner.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = this.audioItem.description;
        Audioplayer_1625710870_e76b68e5bf.access$5100(owner);
        owner.infoReady = true;
        Audioplayer_1625710870_e76b68e5bf.access$5600(owner);
        owner.showDialog(2);
    }
}
