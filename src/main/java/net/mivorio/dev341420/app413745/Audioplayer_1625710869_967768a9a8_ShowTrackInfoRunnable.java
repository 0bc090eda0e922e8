package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_967768a9a8_ShowTrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1625710869_bfb160fbc3 this$0;

    Audioplayer_1625710869_967768a9a8_ShowTrackInfoRunnable(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(this$0);
        // Unlike the track-info callback, prepareDialog runs here before the info fields are set.
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(this$0);
        this$0.title = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.path = val$item.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
