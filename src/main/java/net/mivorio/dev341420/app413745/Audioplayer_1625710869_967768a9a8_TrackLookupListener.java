/*
 * Passes lookup events for one AudioItem to the activity: selected status messages become its
 * errorMessage, and the final result goes to the activity's static onLookupResult.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710869_967768a9a8_TrackLookupListener implements TrackLookup.LookupListener {
    final AudioItem item;
    final Audioplayer_1625710869_bfb160fbc3 activity;

    Audioplayer_1625710869_967768a9a8_TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message; any other code is ignored.
        if (code == -3 || code == -1)
            activity.errorMessage = message;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        Audioplayer_1625710869_bfb160fbc3.onLookupResult(activity, item, result);
    }
}
