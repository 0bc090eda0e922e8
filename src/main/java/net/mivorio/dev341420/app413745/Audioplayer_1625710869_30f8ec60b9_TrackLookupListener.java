package net.mivorio.dev341420.app413745;

/**
 * This lookup listener is tied to one item, and results are handed back to the activity together
 * with that item.
 */
final class Audioplayer_1625710869_30f8ec60b9_TrackLookupListener implements TrackLookup.LookupListener
{
	final Audioplayer_1625710869_bfb160fbc3 activity;

	final AudioItem item;

	Audioplayer_1625710869_30f8ec60b9_TrackLookupListener(final Audioplayer_1625710869_bfb160fbc3 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(final String message, final int code)
	{
		// only messages with codes -3 and -1 are kept
		if(code == -3 || code == -1)
		{
			// A kept message overwrites any earlier one. Other codes leave errorMessage
			// unchanged.
			activity.errorMessage = message;
		}
	}

	@Override
	public final void onResult(final LookupResult result)
	{
		Audioplayer_1625710869_bfb160fbc3.onLookupResult(activity, item, result);
	}
}
