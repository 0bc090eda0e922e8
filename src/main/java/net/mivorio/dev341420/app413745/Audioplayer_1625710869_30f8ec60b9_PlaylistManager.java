/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent handles the LOAD, EXPAND and SAVE actions. Each path
 * records a PlaylistStatus through setStatus, both in a field and in SharedPreferences under
 * "STATUS", so readStatus and the is...() helpers can answer from any context. The last loaded or
 * expanded playlist sits in a static field; EXPAND and SAVE act on it, so it must first be filled
 * by LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread: it sets a
 * flag and cancels the active loader or expander, and the worker checks for this after each step.
 */
package net.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1625710869_30f8ec60b9_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcaster;
	/**
	 * Latest status, mirrored to preferences by setStatus. broadcastError and the not-loaded
	 * broadcast send its name, so callers must set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives a service instance that stops between intents; it is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader of the current load or save, so CANCEL and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;


	public Audioplayer_1625710869_30f8ec60b9_PlaylistManager() {
		super("Audioplayer_1625710869_30f8ec60b9_PlaylistManager");
	}//Audioplayer_1625710869_30f8ec60b9_PlaylistManager

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is. Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent load = new Intent(
			"net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.action.LOAD", null, context,
			Audioplayer_1625710869_30f8ec60b9_PlaylistManager.class
		);
		load.putExtra(
			"net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
			filename
		);
		load.putExtra(
			"net.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);
		return load;
	}//createLoadIntent

	/**
	 * Common prefix of the action and broadcast names used here; appending "broadcast.ERROR" gives
	 * the error broadcast's action.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.";
	}

	/**
	 * Open backing file, checking age, and return playlist object from there or null if not found, stale or error
	 *
	 * @param maxAge   return file if it has been changed less than this many milliseconds ago; 0 or less disables the check
	 * @return playlist, or null
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAge
	) {
		Playlist newPlaylist = null;
		PlaylistStatus result;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			final long now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			// A cancel returns without a new status, leaving LOADING in place for onHandleIntent to
			// report; a failure is ERROR_LOADING.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return newPlaylist;
			}
			// Example: maxAge 86,400,000 (one day) and a file written 25 hours before now gives
			// age 90,000,000, which exceeds maxAge, so the result is STALE and null. A timestamp
			// later than now gives a negative age, which is also STALE.
			final long age = now - playlistFile.timestamp;
			// Return if too old
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
				return newPlaylist;
			}
			// Load playlist
			newPlaylist = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist here, before onHandleIntent checks for a cancel
			// and stores it in currentPlaylist.
			AudioService.onPlaylistLoaded(newPlaylist);
			return newPlaylist;
		} catch (final FileNotFoundException e) {
			result = PlaylistStatus.NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			result = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(result);
		return newPlaylist;
	}//loadPlaylist

	/**
	 * Convenience method to read status from SharedPreferences
	 *
	 * @return status
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Maps the name stored by saveStatus back with valueOf, and gives UNKNOWN when the key is
		// absent. A stored string that matches no constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			contextWrapper.getSharedPreferences("net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}//readStatus

	/**
	 * Broadcast a "playlist saved" message.
	 */
	private void broadcastSaved(final String filename) {
		// Sends through the LocalBroadcastManager set in onCreate, so only receivers in this
		// process get it.
		final Intent saved = new Intent();
		saved.setAction(
			"net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(
			"net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
			filename
		);
		broadcaster.sendBroadcast(saved);
	}

	/**
	 * Broadcast an error message.
	 *
	 * @param filename Filename, if available
	 * @param playlistId Playlist Id, if available
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// The status extra is the one last set, so every caller sets its error status first.
		// Filename and id are left out when null, so receivers must allow for them being absent.
		final Intent error = new Intent();
		error.setAction(
			"net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(
			"net.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null) {
			error.putExtra(
				"net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null) {
			error.putExtra(
				"net.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		broadcaster.sendBroadcast(error);
	}

	/**
	 * commit writes synchronously, so the status is stored before the worker moves on to the next
	 * step.
	 */
	private void saveStatus(final String status, final PlaylistStatus playlistStatus) {
		final SharedPreferences prefs =
			getSharedPreferences("net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager", MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		if ((prefs != null) && ((editor = prefs.edit()) != null)) {
			editor.putString(status, playlistStatus.name());
			editor.commit();
		}
	}//saveStatus

	/**
	 * Lets other code provide the static playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1625710869_30f8ec60b9_PlaylistManager.currentPlaylist = currentPlaylist;
	}//setCurrentPlaylist

	/**
	 * Saves playlist.
	 * Sets status to ERROR_SAVING and broadcasts an error if unable to save.
	 * Sets status to SAVED and broadcasts PLAYLIST_SAVED if successful.
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String filename
	) {
		// A null playlist or a null or empty filename fails before any loader is made; the error
		// broadcast carries the filename only if it is non-null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.write(this, filename);
			// SAVED is set only after write returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}//savePlaylist

	/**
	 * Every status change in this class goes through here, keeping the field and the stored
	 * preference in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}//setStatus

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}//getCurrentPlaylist

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}//isExpanding

	/**
	 * These helpers read the stored status rather than the field, so code holding no reference to
	 * the service can use them with any ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}//isLoadingOrExpanding

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}//isSavingOrExpanding

	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of the broadcast manager so that we can broadcast

		broadcaster = LocalBroadcastManager.getInstance(this);
	}//onCreate

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked as a requested
		// cancel, and an active expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
			}
		}
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}//onDestroy

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the request is checked, so a bad request goes from LOADING
				// to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
				// One day, used only when the extra is absent.
				final long maxAge = intent.getLongExtra(
					"net.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS
				);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Counts as cancelled if the CANCEL flag is set or the loader or expander reports
				// cancelled. CANCELLED_LOADING then replaces whatever status loadPlaylist set, and
				// no loaded broadcast is sent.
				if (cancelRequested || ((this.playlistFile != null) && this.playlistFile.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					final Intent loaded = new Intent();
					loaded.setAction(
						"net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Set only on success, so a failed or cancelled load keeps the previous
					// playlist.
					currentPlaylist = newPlaylist;
					loaded.putExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
						filename
					);
					loaded.putExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
						newPlaylist.id
					);
					broadcaster.sendBroadcast(loaded);
				} else {
					// The status extra gives the cause: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent notLoaded = new Intent();
					notLoaded.setAction(
						"net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS",
						status.name()
					);
					notLoaded.putExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
						filename
					);
					broadcaster.sendBroadcast(notLoaded);
				}
			} else if ("net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field once, so every later step works on the same playlist.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					// When an extra is missing, its id is 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					final int titlesResId = intent.getIntExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					final int descriptionsResId = intent.getIntExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					final int trackTypesResId = intent.getIntExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					final String filename = intent.getStringExtra(
						"net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME"
					);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter =
						!"".equals(filename) && intent.getBooleanExtra(
							"net.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						);
					// The flag is checked once before expansion; a cancel that arrives later is
					// caught through the expander's cancelled state.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.title
							);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.copyright = oldPlaylist.copyright;
								newPlaylist =
									playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build is seen only after they return;
					// CANCELLED_EXPANDING takes precedence, and any built playlist is dropped.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						final Intent expanded = new Intent();
						expanded.setAction(
							"net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expanded.putExtra(
							"net.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID",
							newPlaylist.id
						);
						broadcaster.sendBroadcast(expanded);
						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.action.CANCEL".equals(action)) {
				// Ignore; implemented in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
	 * intent is still on the worker. stopSelf then leads to onDestroy. CANCEL still goes to super
	 * and is queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev341420.app413745.Audioplayer_1625710869_30f8ec60b9.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand
}
