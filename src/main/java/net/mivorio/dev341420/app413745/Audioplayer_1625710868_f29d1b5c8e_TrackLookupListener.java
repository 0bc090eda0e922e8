/*
 * Sends each lookup result to the static onLookupResult along with the stored activity and item,
 * and keeps status messages only for selected codes.
 */
package net.mivorio.dev341420.app413745;

final class Audioplayer_1625710868_f29d1b5c8e_TrackLookupListener
  implements TrackLookup.LookupListener
{
  final Audioplayer_1625710869_bfb160fbc3 activity;
  final AudioItem item;

  Audioplayer_1625710868_f29d1b5c8e_TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message, and a later matching code overwrites an earlier one.
    // Every other code is ignored.
    if ((code == -3) || (code == -1))
    {
      this.activity.errorMessage = message;
    }
  }

  @Override
  public final void onResult(LookupResult result)
  {
    Audioplayer_1625710869_bfb160fbc3.onLookupResult(this.activity, this.item, result);
  }
}
