/*
 * Runs playlist loading, expansion from resource string arrays, and saving as queued work on the
 * IntentService worker thread, one intent at a time. onHandleIntent dispatches on the intent
 * action. Each branch records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through the static read helpers. Each branch ends
 * with a local broadcast of success or error. The loaded or expanded playlist lives in a static
 * field shared through getCurrentPlaylist and setCurrentPlaylist. Cancel requests arrive in
 * onStartCommand on the main thread, which sets a flag and marks the active loader or expander.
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

/**
 * An {@link android.app.IntentService} subclass for loading, saving
 * and expanding a playlist in a background thread.
 * <p/>
 */
public class Audioplayer_1625710869_967768a9a8_PlaylistManager extends IntentService {
   /**
    * Private preferences file holding the last status, so readStatus works from any component even
    * when no service instance exists.
    */
   private static final String PREFS_MANAGER_NAME = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager";
   private static final String PREFS_STATUS_KEY = "STATUS";

   /**
    * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand before the intent is
    * queued.
    */
   private static final String ACTION_LOAD = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.action.CANCEL";

   /**
    * Actions of the broadcasts sent through LocalBroadcastManager, so only receivers in this app's
    * process get them.
    */
   private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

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
    * Static so it outlives each service instance, since an IntentService stops itself once its
    * queue is empty and instance fields would be lost between intents.
    */
   private static Playlist currentPlaylist = null;

	// cancelled the loading/expanding/saving?
	private volatile boolean cancelled;
   /**
    * Volatile because it is written on the worker thread and read in onDestroy on the main thread.
    */
   private volatile PlaylistStatus status;

   /**
    * Both are reachable from onStartCommand and onDestroy on the main thread, which cancel work
    * running on the worker thread, hence volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Assigned in onCreate; every send happens later, from onHandleIntent.
    */
   private LocalBroadcastManager broadcastManager;

	public Audioplayer_1625710869_967768a9a8_PlaylistManager() {
      super("Audioplayer_1625710869_967768a9a8_PlaylistManager");

      // Starts as UNKNOWN in memory; a status persisted by an earlier instance is not read back
      // into this field.
      status = PlaylistStatus.UNKNOWN;
   }

	/**
	 * Creates the {@code Intent} required to load a playlist.
	 *
	 * @param context the context to associate with the {@code Intent}
	 * @param inputFilename the name of the playlist file
	 * @return the {@code Intent} with the filename and a maximum age of zero
	 */
	static Intent createLoadIntent(Context context, String inputFilename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1625710869_967768a9a8_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, inputFilename);
      // A max age of zero turns off the staleness check in loadPlaylist, which only checks when
      // the age limit is above zero.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
	}

   /**
    * Common prefix of the action and broadcast strings, ending in a dot; prefix +
    * "broadcast.PLAYLIST_LOADED" equals BROADCAST_PLAYLIST_LOADED.
    */
   public static String getPrefix() {
      return "net.mivorio.dev341420.app413745.Audioplayer_1625710869_967768a9a8.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Reads the persisted status, so it needs no running service instance.
    */
   static boolean isExpanding(ContextWrapper context) {
      return PlaylistStatus.EXPANDING.equals(readStatus(context));
   }

   /**
    * Gets whether the current playlist is being loaded or expanded.
    *
    * @param context the context of the Activity or Service
    * @return true if the current playlist is being loaded or expanded, false otherwise
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN until a status has been stored; valueOf throws IllegalArgumentException if
    * the stored text is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(PREFS_MANAGER_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
               prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }

   /**
    * Sends a local broadcast that the playlist was saved to the given file.
    *
    * @param filename the name of the file the playlist was saved to
    * @see #BROADCAST_PLAYLIST_SAVED
    */
   private void sendSavedBroadcast(String filename) {
      Intent localIntent = new Intent();

      localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(localIntent);
   }

   /**
    * The status extra carries the in-memory status the caller set just before, such as
    * ERROR_SAVING or CANCELLED_LOADING, so receivers can tell which step failed. The filename and
    * id extras are left out when null.
    */
   private void sendErrorBroadcast(String filename, String playlistId) {
      Intent localIntent = new Intent();

      localIntent.setAction(BROADCAST_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         localIntent.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null) {
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(localIntent);
   }

   private void saveStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(PREFS_MANAGER_NAME, Context.MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the broadcast that
            // follows and a receiver calling readStatus sees it.
            editor.commit();
         }
      }
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING.
    * Success returns early, so the error path below runs only when writing did not complete; an
    * IOException is printed and then falls through too.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && !("".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);

         // Kept in the field so onDestroy can see it, though onDestroy leaves the loader alone
         // while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
   }

   // Keeps the status in memory and in the shared preferences
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(PREFS_STATUS_KEY, status);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Created here rather than in the constructor because the service's context is only attached
      // once onCreate runs.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish; only a running or pending load gets the REQUESTED
      // cancel reason.
      if (!PlaylistStatus.SAVING.equals(status) && (loader != null) &&
          (loader.isRunning() || loader.isPending())) {
         loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
      }

      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
    * enough. Otherwise it returns null and the reason is in status: STALE, NOT_FOUND or
    * ERROR_LOADING, or LOADING left unchanged on cancel, which onHandleIntent then checks.
    */
   private Playlist loadPlaylist(String cachedPlaylistFilename, long maxAgeMilliseconds) {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before open, so the age is measured from the time of the request.
            long ts = System.currentTimeMillis();

            loader.open(this, cachedPlaylistFilename);

            // On cancel, null is returned and the status stays LOADING; a failed read is
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
               // Playlist cancelled
               if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
               long age = ts - loader.timestamp;
               // With maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms before ts,
               // age exceeds the limit and the result is STALE. A negative age, meaning a
               // timestamp after ts, is also stale.
               if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds))) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is told before onHandleIntent stores the playlist in the static
                  // field.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass; in the other
            // order a missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         // Set before the filename is checked, so isLoadingOrExpanding reports true as soon as
         // handling starts.
         setStatus(PlaylistStatus.LOADING);

         final String cachedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
         // The one-day default (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when the extra
         // is absent; createLoadIntent always sets 0.
         final long maxAgeMilliseconds = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

         if ((cachedPlaylistFilename == null) || ("".equals(cachedPlaylistFilename))) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(cachedPlaylistFilename, null);
            return;
         }

         Playlist playlist = loadPlaylist(cachedPlaylistFilename, maxAgeMilliseconds);
         // Any of the three cancel signals overrides the load result: even a playlist that loaded
         // is not stored, and CANCELLED_LOADING is reported.
         if (cancelled ||
             ((loader != null) && loader.isCancelled()) ||
             ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(cachedPlaylistFilename, null);
            return;
         }

         // If previous load worked then playlist is not null
         if (playlist != null) {
            // Send a local broadcast that the playlist is now loaded
            Intent localIntent = new Intent();

            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast, so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;

            localIntent.putExtra(EXTRA_FILENAME, cachedPlaylistFilename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(localIntent);
         } else {
            Intent localIntent = new Intent();

            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, cachedPlaylistFilename);

            broadcastManager.sendBroadcast(localIntent);
         }
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);

         // First get the current playlist
         Playlist currentPlaylist = getCurrentPlaylist();
         // With nothing to expand, the error broadcast carries neither a filename nor a playlist
         // id.
         if (currentPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            return;
         }
         String playlistId = currentPlaylist.id;

         // Resource ids of the arrays describing the tracks
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         // Each id should name a string array resource; the four arrays are passed together to
         // addTracks.
         int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

         String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
         // Boolean valued extra defaults to false if omitted
         boolean saveToFile = !("".equals(outputFilename));
         // An empty filename turns saving off outright. Otherwise the extra decides, including for
         // a null filename, which savePlaylist then rejects with ERROR_SAVING.
         if (saveToFile) {
            saveToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         }

         Playlist newPlaylist = null;
         // A one-time snapshot of the flag, taken before any expansion work starts; this local
         // shadows the field.
         boolean cancelled = this.cancelled;
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, currentPlaylist.id);
            return;
         } else if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
               // The expanded playlist keeps the current playlist's id and title.
               expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
               if (expander != null) {
                  String files[] = resources.getStringArray(filesResId);
                  String titles[] = resources.getStringArray(titleResId);
                  String descriptions[] = resources.getStringArray(descriptionsResId);
                  String trackTypes[] = resources.getStringArray(trackTypesResId);

                  // Copy the metadata from the current playlist to the new playlist;
                  // it applies to both.
                  expander.description = currentPlaylist.description;
                  expander.imageUrl = currentPlaylist.imageUrl;
                  expander.author = currentPlaylist.author;
                  expander.copyright = currentPlaylist.copyright;

                  newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
         }

         // Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING even
         // if build returned a playlist. The id sent is the one captured before expanding.
         if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
         } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Receives the expanded playlist; the static field is replaced only after this call.
            AudioService.onPlaylistExpanded(newPlaylist);

            // Send a local broadcast that the playlist has been expanded

            Intent localIntent = new Intent();

            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast so receivers reading getCurrentPlaylist see the expanded
            // playlist.
            Audioplayer_1625710869_967768a9a8_PlaylistManager.currentPlaylist = newPlaylist;

            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            broadcastManager.sendBroadcast(localIntent);

            // Saving starts after the EXPANDED broadcast, so receivers get that first and then a
            // saved or error broadcast.
            if (saveToFile) {
               savePlaylist(newPlaylist, outputFilename);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);

         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Saves the static current playlist; if none is set, savePlaylist reports ERROR_SAVING.
         savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
         // Cancellation is handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread for each start request, before IntentService queues the intent. A
    * cancel therefore takes effect while an earlier intent is still being handled on the worker
    * thread.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action)) {
            // Read by the load and expand branches of onHandleIntent to report a cancelled result.
            cancelled = true;

            if (loader != null) {
               loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancel marking for any loader or
            // expander still running or pending.
            stopSelf();
         }
      }

      // The superclass queues the intent for onHandleIntent, including a cancel intent, which
      // onHandleIntent ignores.
      return super.onStartCommand(intent, flags, startId);
   }
}
