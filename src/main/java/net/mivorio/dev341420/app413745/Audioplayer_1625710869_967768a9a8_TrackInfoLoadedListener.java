/*
 * Handles arriving track info for one AudioItem: it closes dialog 3, clears and refills the
 * activity's track fields from the item and the info, and then opens dialog 2.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_967768a9a8_TrackInfoLoadedListener implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1625710869_bfb160fbc3 activity;

    Audioplayer_1625710869_967768a9a8_TrackInfoLoadedListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        // Fields are cleared before refilling so no value from an earlier track survives.
        Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(activity);
        activity.title = item.title;
        // A null info still opens the dialog, but with empty artist, album and genre; the title
        // and path always come from the item.
        if (info != null) {
            activity.artist = info.artist;
            activity.album = info.album;
            activity.genre = info.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.path = item.path;
        Audioplayer_1625710869_bfb160fbc3.updateTrackFields(activity);
        activity.infoLoaded = true;
        Audioplayer_1625710869_bfb160fbc3.prepareDialog(activity);
        // Dialog 2 is shown last, after every info field and infoLoaded have been set.
        activity.showDialog(2);
    }
}
