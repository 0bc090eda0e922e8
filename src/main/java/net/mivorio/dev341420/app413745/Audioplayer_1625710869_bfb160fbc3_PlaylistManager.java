/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions and extras are the constants
 * declared here. Every step goes through setStatus, which keeps the status in a volatile field and
 * commits it to private shared preferences, so other components can read it with the static
 * isLoading, isExpanding and isSaving checks. The loaded or expanded playlist is kept in a static
 * field shared with getCurrentPlaylist and setCurrentPlaylist. An expand or save request works on
 * whatever that field holds, so a load or a set must come first. A cancel request is acted on in
 * onStartCommand on the main thread, which raises a flag and signals the active loader and
 * expander; the worker checks these before it publishes a result.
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

public class Audioplayer_1625710869_bfb160fbc3_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
	 * mirrors the value setStatus last committed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, either the reader made in loadPlaylist or the writer made
	 * in savePlaylist, so onStartCommand and onDestroy reach one of either kind.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request on the main thread. The worker checks it before it publishes a load
	 * result or starts an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Action and broadcast names are built from this prefix, which getActionPrefix exposes. The
	 * extras below use a separate fixed prefix.
	 */
	private static final String PREFIX = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_bfb160fbc3.PlaylistManager.";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "net.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS_DATA_STORE = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_bfb160fbc3.PlaylistManager";
    private static final String SD_KEY_STATUS = "STATUS";


	/**
	 * IntentService needs the worker thread name passed to super, and the system creates services
	 * through this no-argument constructor.
	 */
	public Audioplayer_1625710869_bfb160fbc3_PlaylistManager() {
		super("Audioplayer_1625710869_bfb160fbc3_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Without the zero below, onHandleIntent would apply its one-day default and report an older
	 * file as stale.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // accept a saved playlist of any age
		return intent;
	}

    /**
     * Reads the persisted status, so it works from any component with a context, whether or not a
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctxWr){
        PlaylistStatus storedStatus = readStatus(ctxWr);
        return storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end with
     * a save. LOADING alone does not count as saving.
     */
    static boolean isLoading(ContextWrapper ctxWr){
        PlaylistStatus storedStatus = readStatus(ctxWr);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctxWr){
        PlaylistStatus storedStatus = readStatus(ctxWr);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise valueOf turns the stored name
     * back into the enum, so it must be a name that setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWr){
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctxWr.getSharedPreferences(STATUS_DATA_STORE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains(SD_KEY_STATUS)) {
                retval = PlaylistStatus.valueOf(prefs.getString(SD_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return retval;
    }

    /**
     * commit writes synchronously, so the status is stored before the caller sends its broadcast,
     * and a receiver that calls readStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs =  getSharedPreferences(STATUS_DATA_STORE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Every broadcast method below relies on this instance, and the service context is usable
        // only from onCreate onward.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy(){
		// While saving, the loader holds a playlist that is being written, so its cancel reason is
		// left alone. An expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
		}
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day. Zero or less accepts a file of any age;
                // see loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends as ERROR_LOADING with an error
                // broadcast. An empty name is still sent in the extra, but a null one is left out.
                if (filename != null && !"".equals(filename)) {
                    Playlist replacementPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals discards the result, even a playlist that
                    // loaded, and reports CANCELLED_LOADING instead.
                    if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (replacementPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist already sees the new
                            // playlist.
                            currentPlaylist = replacementPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, replacementPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one's metadata plus tracks read from four
                // string-array resources. Their ids arrive as extras and default to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is set. The flag
                    // itself defaults to false.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen here ends the request at once with CANCELLED_EXPANDING, before
                    // any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.copyright = playlist.copyright;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {     // resources not available
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // An expander cancelled during the build counts as cancelled even when build
                    // returned a playlist. That playlist is then dropped, and currentPlaylist
                    // keeps the old one.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            // EXPANDED is not always the final status, because the optional save
                            // afterwards moves it on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist; currentPlaylist is
                            // replaced just after.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand. The error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. A null playlist or an empty filename ends
                // as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, then checks its stored timestamp against maxAge. With maxAge at one day
     * (86,400,000 ms) and a file written two days ago, age is 172,800,000, so the status becomes
     * STALE and null is returned. A timestamp in the future gives a negative age, which counts as
     * stale unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // now is taken before open, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If the loader reports cancelled without failing, no status is set here, and
                // LOADING stays until the cancel check in onHandleIntent replaces it.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent decides
                        // whether to publish it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a PlaylistLoader to write it. Success sets SAVED and sends the saved
     * broadcast, while a rejected argument or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so onDestroy sees the writer and, because the status is
            // SAVING, leaves it uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path below, which both invalid input and a
                // failed write reach.
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status name is always included so receivers can tell which step failed. The filename and
     * id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(SD_KEY_STATUS, s);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives and before it is queued, so a cancel
		// takes effect while the worker is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
			}
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.currentPlaylist = playlist;
    }
}
