package net.mivorio.dev341420.app413745;

import android.widget.Toast;

final class Audioplayer_1625710869_967768a9a8_TrackInfoErrorRunnable
        implements Runnable
{
    final Audioplayer_1625710869_bfb160fbc3 this$0;

    Audioplayer_1625710869_967768a9a8_TrackInfoErrorRunnable(Audioplayer_1625710869_bfb160fbc3 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
