package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_967768a9a8$17 implements TrackInfoCallback {
    final AudioItem val$item;
    final Audioplayer_1625710869_967768a9a8 this$0;

    Audioplayer_1625710869_967768a9a8$17(Audioplayer_1625710869_967768a9a8 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before anything else.
        this$0.removeDialog(3);
        Audioplayer_1625710869_967768a9a8.access$5400(this$0);
        this$0.infoTitle = val$item.title;
        // With no info, artist, album and genre become empty strings rather than null. The comment
        // is always cleared.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1625710869_967768a9a8.access$5100(this$0);
        this$0.hasTrackInfo = true;
        Audioplayer_1625710869_967768a9a8.access$5600(this$0);
        // Dialog 2 is shown last, after every info field and hasTrackInfo have been set.
        this$0.showDialog(2);
    }
}
