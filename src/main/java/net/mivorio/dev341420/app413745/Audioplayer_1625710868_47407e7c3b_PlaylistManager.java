/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step sets a status that is kept in a volatile field and also written to private
 * SharedPreferences, so the static getStatus and is... checks can read it from any Context. A load
 * reads a file through a PlaylistLoader, rejects it if it is older than the max age, hands a good
 * result to AudioService and stores it in the static loadedPlaylist. An expand builds a new
 * playlist from loadedPlaylist and four string-array resources and can save it afterwards.
 * Outcomes go out as local broadcasts, and a cancel sets flags that the running job checks.
 */
package net.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1625710868_47407e7c3b_PlaylistManager extends IntentService {
	/**
	 * Set on the worker thread during an expand; volatile because onStartCommand and onDestroy
	 * read it and cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by every instance and by callers of getLoadedPlaylist and
	 * setLoadedPlaylist; loads and expands replace it through their broadcast helpers.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Read by broadcastError and broadcastPlaylistNotLoaded to report the outcome, so setStatus
	 * must run before either is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by onStartCommand and never cleared by the code shown, so once set every later load or
	 * expand handled by this instance reports itself cancelled.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	// The action prefix for all intents sent or broadcast by this class.
	private static final String ACTION_PREFIX = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_47407e7c3b.PlaylistManager.";
	/**
	 * The actions up to ACTION_CANCEL are commands sent to this service; the ones after are
	 * broadcasts it sends back.
	 */
	@SuppressWarnings("javadoc")
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	@SuppressWarnings("javadoc")
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	@SuppressWarnings("javadoc")
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	@SuppressWarnings("javadoc")
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	@SuppressWarnings("javadoc")
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	@SuppressWarnings("javadoc")
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	@SuppressWarnings("javadoc")
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	@SuppressWarnings("javadoc")
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	@SuppressWarnings("javadoc")
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// The extra names for our intents.
	private static final String EXTRA_PREFIX = "net.mivorio.dev341420.app413745.PlaylistManager.";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A long value; a value of zero or less turns off the age check in loadPlaylist. A missing
	 * extra falls back to one day, which is 86,400,000 ms.
	 */
	@SuppressWarnings("javadoc")
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	@SuppressWarnings("javadoc")
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// SharedPreferences filename and key names.
	private static final String PREFS_BASE_NAME = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_47407e7c3b.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	// Default max age is 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public Audioplayer_1625710868_47407e7c3b_PlaylistManager() {
		super(Audioplayer_1625710868_47407e7c3b_PlaylistManager.class.getSimpleName());
	}

	/**
	 * @param context the Context.
	 * @param filename the filename of the playlist file.
	 * @return the playlist loading Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means the file loads whatever its age, because loadPlaylist only checks
		// age when maxAgeMillis > 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625710868_47407e7c3b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The action prefix for all intents sent or broadcast by this class.
	 *
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed read. On cancel the status
	 * is left as the caller set it; a failed read is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();

				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with the one-day default, a file stamped 90,000,000 ms before
					// the start is stale because that exceeds 86,400,000. A negative age, meaning
					// a stamp later than the start, is also treated as stale.
					long age = start - loader.timestamp;

					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the broadcast, so the player already has the
						// playlist when receivers react.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the current PlaylistManager status.
	 *
	 * @param context the Context.
	 *
	 * @return the current PlaylistManager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				// When the key is absent the result stays UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_BASE_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes the status before returning, so a receiver that calls getStatus
				// after the broadcast that follows sees the new value.
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename or a missing playlist is rejected before any write, with
		// status ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here means a cancel or onDestroy now acts on this writer, not
			// on any earlier reader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * @return the current Playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param context the Context.
	 * @return true if the PlaylistManager is currently EXPANDING, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the Context.
	 * @return true if the PlaylistManager is currently LOADING or EXPANDING, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the Context.
	 * @return true if the PlaylistManager is currently SAVING or EXPANDING, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is left to finish: the loader is flagged for cancel only when the
		// status is not SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the extras are read, so isLoadingOrExpanding reports true for the
				// whole job, including early failures.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load, so a cancel that arrives during the read overrides
					// even a playlist that was read successfully.
					if (cancelRequested
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The broadcast carries the status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a load or setLoadedPlaylist during the expand does not
				// change the source being expanded.
				final Playlist topLevelPlaylist = loadedPlaylist;

				if (topLevelPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = topLevelPlaylist.id;
					// Each of the four ids is passed to getStringArray, so it must name a
					// string-array resource; the default 0 does not name one.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off. A null filename with the flag set
					// still leads to savePlaylist, which reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res = null;
					Playlist expandedPlaylist = null;

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, topLevelPlaylist.id);
						return;
					} else if (topLevelPlaylist == null || (res = getResources()) == null) {
						expandedPlaylist = null;
					} else {
						expander = new Playlist.PlaylistExpander(topLevelPlaylist.id, topLevelPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist takes its id, title and these metadata fields
							// from the top-level playlist; only the tracks come from the
							// resources.
							expander.description = topLevelPlaylist.description;
							expander.copyright = topLevelPlaylist.copyright;
							expander.author = topLevelPlaylist.author;
							expander.imageUrl = topLevelPlaylist.imageUrl;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during building takes priority over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Within this branch, the order is AudioService first, then the broadcast,
						// which makes the expanded playlist loadedPlaylist, then the optional save
						// of that same object.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this point, which may be the expanded
				// playlist from an earlier expand.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();

			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers calling getLoadedPlaylist get this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();

			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the top-level one as loadedPlaylist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so the flag and the loader or expander
				// cancel reach a job that is still running on the worker thread. The cancel intent
				// itself is still queued by super, and onHandleIntent does nothing for it.
				cancelRequested = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
