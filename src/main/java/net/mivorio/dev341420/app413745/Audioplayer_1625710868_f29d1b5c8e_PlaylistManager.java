/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * sharing one static current playlist: a successful load or expand replaces it, and expand and
 * save read it, so expand needs a prior load or setCurrentPlaylist. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, which other components poll
 * through getStatus and the is* helpers. Outcomes go out as local broadcasts, with errors carrying
 * the status name. Cancel requests are acted on in onStartCommand on the main thread, setting
 * flags that the worker checks after loading or expanding.
 */
package net.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1625710868_f29d1b5c8e_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared here, so it also affects later load and
     * expand requests handled by the same service instance.
     */
    private volatile boolean cancelled;
    /**
     * Read by broadcastError and the not-loaded broadcast; setStatus keeps it equal to the
     * persisted value.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives the service instance, which stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist; // most recently loaded or expanded playlist

	public Audioplayer_1625710868_f29d1b5c8e_PlaylistManager() {
        super("Audioplayer_1625710868_f29d1b5c8e_PlaylistManager");
        // Only the field starts as UNKNOWN; the persisted status keeps its last value until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    private static final String ACTION_LOAD = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day. It applies only when a load intent has no max-age extra.
     * createLoadIntent always puts 0, so loads started through it skip the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String PREFS_NAME = "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Matches the prefix of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getPrefix() {
    	return "net.mivorio.dev341420.app413745.Audioplayer_1625710868_f29d1b5c8e.PlaylistManager.";
    }

	/**
	 * Builds an explicit intent for startService; the filename is checked only when the worker
	 * handles it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audioplayer_1625710868_f29d1b5c8e_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
	}

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String id) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after a broadcast sees the new
     * value.
     */
    private void saveStatus(String statusKey, PlaylistStatus playlistStatus) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(statusKey, playlistStatus.name());
        		editor.commit();
        	}
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    /**
     * Returns UNKNOWN when nothing was stored; valueOf throws on a stored string that no longer
     * names a constant, so renaming a PlaylistStatus constant breaks statuses already stored.
     */
    static PlaylistStatus getStatus(ContextWrapper service) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper service) {
    	PlaylistStatus status = getStatus(service);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper service) {
    	PlaylistStatus status = getStatus(service);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
    	PlaylistStatus status = getStatus(service);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when open was cancelled or
     * failed. A cancel leaves the status as the caller set it, normally LOADING; a failure is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();

    	if (loader != null) {
    		try {
    			// The age is measured from before open, so a slow open does not make a file look
    			// older.
    			long start = System.currentTimeMillis();
    			loader.open(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				// For example, a file stamped 10:00 and a load started at 10:30 give an age of
    				// 1,800,000 ms, well under the one-day default, so it is FRESH.
    				long age = start - loader.timestamp;
    				// A negative age, meaning a timestamp later than the start, fails this test
    				// and is treated as STALE unless maxAge is 0 or below.
    				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for a cancel, so it
                        // can receive a playlist that is then reported as a cancelled load.
                        AudioService.onPlaylistLoaded(playlist);
					}
    				else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    			else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

		return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the given playlist and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts
     * an error for a null playlist, a null or empty filename, or a failed write.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean isOK = true;

        if (playlist == null || filename == null || "".equals(filename)) {
        	isOK = false;
        }
        else {
        	// While the status is SAVING, onDestroy leaves the loader alone so the write is not
        	// interrupted.
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces any loader from an earlier load, so a cancel request now reaches this
        	// writer.
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    isOK = false;
                }
            }	
        }

        if (!isOK) {
   			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
        }

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged through cancelReason rather than stopped; the expander gets
        // cancel().
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        	loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService calls this on a single worker thread, one queued intent at a time.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, which then overwrites it with
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// The cancel check comes before the playlist check, so a cancel yields
				// CANCELLED_LOADING even when loadPlaylist already returned a playlist and set
				// FRESH. A leftover expander from an earlier request also counts if it was
				// cancelled.
				if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist changes only on a successful, uncancelled load.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
					else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
				}
				else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                    return;
                }
			}
			else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Audioplayer_1625710868_f29d1b5c8e_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
            	Playlist expandedPlaylist = null;
            	int filesResId;
            	int titlesResId;
            	int descriptionsResId;
            	int trackTypesResId;
            	String outputFilename;
            	boolean saveAfterExpanding;
            	// Each resource id defaults to 0, which getStringArray rejects with
            	// Resources.NotFoundException, so callers must supply all four arrays.
            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing filename extra is null, which passes this test. If
            	// SAVE_AFTER_EXPANDING is true, savePlaylist then rejects the null and ends in
            	// ERROR_SAVING after the expanded broadcast.
            	saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// A cancel that came before this point skips building altogether.
            	if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistToExpand.id);
            		return;
            	}
            	else if (playlistToExpand != null) {
            		Resources resources = this.getResources();
            		if (resources != null) {
            			// The expanded playlist keeps the original id, title and the metadata
            			// copied below; only the tracks come from the resource arrays.
            			expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            			if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
            				String[] titles = resources.getStringArray(titlesResId);
            				String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
            				expander.author = playlistToExpand.author;
            				expander.imageUrl = playlistToExpand.imageUrl;
            				expander.copyright = playlistToExpand.copyright;
            				expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
                // A cancel during building wins over any result, so the current playlist stays
                // unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                	return;
                }
            	if (expandedPlaylist != null) {
                    // AudioService is notified before the current playlist is replaced and the
                    // broadcast is sent. With saving requested, the status then moves on to SAVING
                    // and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
            		Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		setCurrentPlaylist(expandedPlaylist);
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            		broadcastManager.sendBroadcast(broadcast);
            		if (saveAfterExpanding) {
             			savePlaylist(expandedPlaylist, outputFilename);
            		}
            	}
            	else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
			}
			else if (ACTION_SAVE.equals(action)) {
                // For valid input, savePlaylist sets SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                playlist = Audioplayer_1625710868_f29d1b5c8e_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null)
                	loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                if (expander != null)
                    expander.cancel();
                // stopSelf is called with no start id, so the service ends once the current
                // request returns.
                stopSelf();
			}
		}
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
