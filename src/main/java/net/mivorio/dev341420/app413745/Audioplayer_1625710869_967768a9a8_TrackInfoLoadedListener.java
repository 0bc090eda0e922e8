package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_967768a9a8_TrackInfoLoadedListener implements TrackInfoCallback {
    final AudioItem val$item;
    final Audioplayer_1625710869_bfb160fbc3 this$0;

    Audioplayer_1625710869_967768a9a8_TrackInfoLoadedListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before anything else.
        this$0.removeDialog(3);
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(this$0);
        this$0.title = val$item.title;
        // With no info, artist, album and genre become empty strings rather than null. The comment
        // is always cleared.
        if (info != null) {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.genre = info.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.comment = "";
        this$0.path = val$item.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(this$0);
        this$0.infoLoaded = true;
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(this$0);
        // Dialog 2 is shown last, after every info field and infoLoaded have been set.
        this$0.showDialog(2);
    }
}
