package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_967768a9a8$18 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1625710869_967768a9a8 this$0;

    Audioplayer_1625710869_967768a9a8$18(Audioplayer_1625710869_967768a9a8 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1625710869_967768a9a8.access$5400(this$0);
        // Unlike the track-info callback, access$5600 runs here before the info fields are set.
        Audioplayer_1625710869_967768a9a8.access$5600(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1625710869_967768a9a8.access$5100(this$0);
        this$0.hasTrackInfo = true;
        this$0.showDialog(2);
    }
}
