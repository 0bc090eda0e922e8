package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710870_e76b68e5bf_TrackInfoLoadedListener implements TrackInfoCallback {

    final Audioplayer_1625710869_bfb160fbc3 owner;
    final AudioItem audioItem;

    Audioplayer_1625710870_e76b68e5bf_TrackInfoLoadedListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    /**
     * Dialog 3 is removed first. Title and path always come from audioItem. Missing track
     * info gives empty artist, album and genre. infoLoaded is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(owner);
        owner.title = this.audioItem.title;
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
        owner.path = this.audioItem.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(owner);
        owner.infoLoaded = true;
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(owner);
        owner.showDialog(2);
    }
}
