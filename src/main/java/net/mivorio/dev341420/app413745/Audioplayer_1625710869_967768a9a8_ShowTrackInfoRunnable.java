/*
 * Clears the activity's track info and refills it from the item only: title and path come from the
 * item, artist, album, genre and comment are empty, and dialog 2 opens last.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_967768a9a8_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1625710869_bfb160fbc3 activity;

    Audioplayer_1625710869_967768a9a8_ShowTrackInfoRunnable(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(activity);
        // Unlike the track-info callback, prepareDialog runs here before the info fields are set.
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(activity);
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.path = item.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(activity);
        // Set after updateTrackFields and before showDialog(2), so infoLoaded is already true when
        // the dialog opens.
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
