package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710870_e76b68e5bf$18 implements Runnable {

    final AudioItem audioItem;
    final Audioplayer_1625710870_e76b68e5bf owner;

    Audioplayer_1625710870_e76b68e5bf$18(Audioplayer_1625710870_e76b68e5bf a1, AudioItem a2) {
        super();
        owner = a1;
        audioItem = a2;
    }

    /**
     * Shows the info dialog without track info: every field except title and description is empty.
     * Unlike the track-info callback, access$5600 runs before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1625710870_e76b68e5bf.access$5400(owner);
        Audioplayer_1625710870_e76b68e5bf.access$5600(owner);
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        Audioplayer_1625710870_e76b68e5bf.access$5100(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
