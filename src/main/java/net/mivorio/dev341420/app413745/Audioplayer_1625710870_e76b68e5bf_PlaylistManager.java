/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by the action of each intent. Every step records a status through setStatus, which keeps
 * it in a field and in SharedPreferences under the key "STATUS", so the static getters can report
 * progress from any Context. Results go out as local broadcasts carrying the filename, playlist id
 * or status. The static currentPlaylist links the actions: a successful load or expand stores it,
 * expand reads it as its input, and save writes it to a file. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after each
 * job returns.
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
 * Loads, Expands and Saves a Playlist
 */
public class Audioplayer_1625710870_e76b68e5bf_PlaylistManager extends IntentService
{

   /**
    * Action constants FOR THIS MANAGER
    *  */

   private static final String
      ACTION_LOAD = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.action.LOAD",
      ACTION_EXPAND = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.action.EXPAND",
      ACTION_SAVE = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.action.SAVE",
      ACTION_CANCEL = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.action.CANCEL";

   /**
    * Broadcast constants FOR THIS MANAGER
    *  */
   private static final String
      BROADCAST_ERROR = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.broadcast.ERROR",
      BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.broadcast.PLAYLIST_LOADED",
      BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * Intent data keys FOR THIS MANAGER
    *  */
   private static final String
      EXTRA_FILENAME = "net.mivorio.dev341420.app413745.PlaylistManager.extra.FILENAME",
      EXTRA_STATUS = "net.mivorio.dev341420.app413745.PlaylistManager.extra.STATUS",
      EXTRA_PLAYLIST_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Age limit for a load, in milliseconds; a value of 0 or less turns the staleness check in
    * loadPlaylist off.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev341420.app413745.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Only takes effect after a successful expand, and only when the filename extra is not the
    * empty string.
    */
   private static final String
      EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev341420.app413745.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Resource ids of four string arrays that expand passes to getStringArray; an absent extra
    * reads as 0, so callers need to supply all four.
    */
   private static final String
      EXTRA_FILES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev341420.app413745.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * SharedPreferences file shared by saveStatus and the static getStatus; it holds the enum name
    * of the last status.
    */
   private static final String PLAYLIST_MANAGERS_PREFS_NAME =
      "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager";

   /**
    * The playlist most recently loaded or expanded
    *  */
   private static Playlist currentPlaylist;

   /**
    * Set in onCreate, which runs before any intent is handled, and used by every broadcast path.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Read by onDestroy and sendErrorBroadcast; volatile because the main thread and the worker
    * thread both touch it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds either the reading loader or, while saving, the writing loader, so the main thread can
    * flag the running job.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * Kept so onStartCommand and onDestroy can cancel an expansion from the main thread.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Only the CANCEL action sets this and nothing in the class resets it, so later load and expand
    * intents handled by the same instance end as cancelled.
    */
   private volatile boolean cancelled;


   /**
    * IntentService needs a no-argument constructor; the string names its worker thread.
    */
   public Audioplayer_1625710870_e76b68e5bf_PlaylistManager ()
      {
      super("Audioplayer_1625710870_e76b68e5bf_PlaylistManager");
      }

   /**
    * Passing 0 as the age limit makes loadPlaylist skip the staleness check, so an old file still
    * loads.
    */
   static Intent createLoadIntent(Context context, String filename)
      {
      Intent loadIntent = new Intent (ACTION_LOAD, null, context, Audioplayer_1625710870_e76b68e5bf_PlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Always force a load
      return loadIntent;
      }


   /**
    * Every action and broadcast constant begins with this prefix, followed by "action." or
    * "broadcast.".
    */
   public static String getActionPrefix()
      {
      return "net.mivorio.dev341420.app413745.Audioplayer_1625710870_e76b68e5bf.PlaylistManager.";
   }

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel
    * after open, the status is left as LOADING; a failure is ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
      {
      Playlist playlist = null;

      playlistLoader = new Playlist.PlaylistLoader ();
      if (playlistLoader != null)
         {
         PlaylistStatus status;

         try
            {
            // The time is taken before open, so time spent reading the file does not add to the
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
               {
               // The age comes from the file's own timestamp. For example, with a limit of
               // 86,400,000 and a file written 25 hours ago, the age is 90,000,000, which is over
               // the limit, so the result is STALE and no playlist is built. A timestamp in the
               // future gives a negative age and also counts as stale.
               long ageMillis = now - playlistLoader.timestamp;
               if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                  {
                  setStatus(PlaylistStatus.STALE);
                  return playlist;
                  }
               playlist = playlistLoader.createPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist before onHandleIntent stores it and broadcasts.
               AudioService.onPlaylistLoaded(playlist);
               }
            else if (playlistLoader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
            }
         catch (FileNotFoundException e)
            {
            // This local status shadows the field; both catch branches end in the single setStatus
            // call below.
            status = PlaylistStatus.NOT_FOUND;
            }
         catch (IOException e)
            {
            // ERROR_LOADING PLAYLIST
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            }

         setStatus(status);
         }

      return playlist;
      }

   /**
    * Reads the stored status rather than the field, so it works without a reference to the
    * service. It returns UNKNOWN when nothing was ever stored. valueOf throws
    * IllegalArgumentException if the stored string is not a constant name.
    */
   static PlaylistStatus getStatus (ContextWrapper contextWrapper)
      {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGERS_PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
         {
         if (prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }

      return status;
      }

   /**
    * True while a load or an expand is in progress, judged from the stored status.
    */
   static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
      {
      PlaylistStatus status = getStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
      }

   /**
    * Treats EXPANDING as busy too, because an expand may go on to save.
    */
   static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
      {
      PlaylistStatus status = getStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
      }

   static boolean isExpanding (ContextWrapper contextWrapper)
      {
      return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
      }

   private void sendSavedBroadcast(String filename)
      {
      broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_SAVED)
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra(EXTRA_FILENAME, filename));
      }

   /**
    * The status extra comes from the field, so callers run setStatus first; each caller in this
    * class does.
    */
   private void sendErrorBroadcast(String filename, final String playlistId)
      {
      Intent intent = new Intent(BROADCAST_ERROR)
         .addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);

      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(intent);
      }

   /**
    * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
    * value.
    */
   private void saveStatus(String key, PlaylistStatus value)
      {
      SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGERS_PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
         {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
            {
            editor.putString(key, value.name()).commit();
            }
         }
      }

   static void setCurrentPlaylist(Playlist playlist)
      {
      currentPlaylist = playlist;
      }

   /**
    * Keeps the field and the stored value in step; the field is what the broadcasts report.
    */
   private void setStatus (PlaylistStatus value)
      {
      status = value;
      saveStatus("STATUS", value);
      }

   static Playlist getCurrentPlaylist()
      {
      return currentPlaylist;
      }

   @Override
   public void onCreate ()
      {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
      }

   @Override
   public void onDestroy ()
      {
      // While saving, the loader holds the write job and is left alone; otherwise a pending or
      // running load is flagged as REQUESTED.
      if (status != PlaylistStatus.SAVING)
         {
         if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
         }

      // Unlike the loader, a pending or running expander is cancelled whatever the status is.
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
         playlistExpander.cancel();

      super.onDestroy();
      }

   /**
    * The service's startCommand method passes in a CANCEL action to set the flag to abort the processing
    * of any loading, expanding or saving
    */

   @Override
   public int onStartCommand (Intent intent, int flags, int startId)
      {
      // This runs on the main thread as soon as the intent arrives, so the flags are set even
      // while onHandleIntent is busy with an earlier intent.
      if (intent != null)
         {
         String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
            {
            cancelled = true;
            if (playlistLoader != null)
               playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            if (playlistExpander != null)
               playlistExpander.cancel();
            stopSelf();
            }

         }

      // super queues every intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
      return super.onStartCommand (intent, flags, startId);
      }

   @Override
   protected void onHandleIntent(Intent intent)
      {
      // check intent.getAction to see what we're expected to do here
      if (intent != null)
         {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
            {

            // LOAD PLAYLIST
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, or one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A null or empty filename skips loading and ends in ERROR_LOADING with an error
            // broadcast.
            if (filename != null && !"".equals(filename))
               {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);

               // If the service or either the Loader or Expander was cancelled
               // then we don't broadcast a Loaded intent
               if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                  (playlistExpander != null && playlistExpander.isCancelled()))
                  {
                  // This overrides whatever status loadPlaylist left behind, including LOADING
                  // after a cancelled open.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
                  }
               else
                  {
                  if (playlist != null)
                     {
                     Intent broadcast = new Intent(BROADCAST_PLAYLIST_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is set before the broadcast, so receivers calling
                     // getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                     }
                  else
                     {
                     // The status is STALE, NOT_FOUND or ERROR_LOADING.
                     broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_NOT_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_STATUS, status.name())
                        .putExtra(EXTRA_FILENAME, filename));
                     }
                  }
               }
            else
               {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
               }

            }
         else if (ACTION_EXPAND.equals(action))
            {

            // EXPAND PLAYLIST
            setStatus(PlaylistStatus.EXPANDING);

            // Taking one copy of the static field keeps a concurrent setCurrentPlaylist from
            // changing the input partway through.
            Playlist playlist = null, currentPlaylist_ = currentPlaylist;
            String origId = null;

            if (currentPlaylist_ != null)
               {
               // Keeps the id of the source playlist for error broadcasts, since playlist may
               // still be null.
               origId = currentPlaylist_.id;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                  titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                  descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                  trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // If the Cancel action was called, setStatus and broadcast Status to the receivers
               // that we cancelled ok.
               // All other processing is also skipped if we previously called the Cancel action
               if (cancelled)
                  {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, currentPlaylist_.id);
                  return;
                  }
               else if (currentPlaylist_ != null)
                  {
                  Resources resources = getResources();
                  if (resources != null)
                     {
                     // The new playlist keeps the id and title of the source and copies its
                     // metadata; the tracks come from the resource arrays.
                     playlistExpander = new Playlist.PlaylistExpander(currentPlaylist_.id, currentPlaylist_.title);
                     if (playlistExpander != null)
                        {
                        String[] filenames = resources.getStringArray(filesResId),
                            titles = resources.getStringArray(titlesResId),
                            descriptions = resources.getStringArray(descriptionsResId),
                            trackTypeIds = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = currentPlaylist_.description;
                        playlistExpander.copyright = currentPlaylist_.copyright;
                        playlistExpander.author = currentPlaylist_.author;
                        playlistExpander.imageUrl = currentPlaylist_.imageUrl;

                        // The expander may be cancelled while it runs; this is checked once it returns.
                        playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypeIds).build();
                        }
                     }
                  }
               // Checked after addTracks and build return, because onStartCommand or onDestroy can
               // cancel the expander while it runs.
               if (playlistExpander != null && playlistExpander.isCancelled())
                  {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, origId);
                  return;
                  }

               // The order is: notify AudioService, replace currentPlaylist, broadcast, then
               // optionally save. Saving sets SAVED or ERROR_SAVING, which replaces EXPANDED as
               // the stored status.
               if (playlist != null)
                  {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist.
                  AudioService.onPlaylistExpanded(playlist);
                  Intent broadcast = new Intent(BROADCAST_PLAYLIST_EXPANDED)
                     .addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcast);

                  if (saveAfterExpanding)
                     savePlaylist(playlist, filename);
                  }
               else
                  {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendErrorBroadcast(null, origId);
                  }
               }
            else
               {
               // Reached when no playlist has been loaded or expanded yet.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
               }

            }
         else if (ACTION_SAVE.equals(action))
            {

            // SAVE PLAYLIST
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds now; if it is null, savePlaylist ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }
         else if (ACTION_CANCEL.equals(action))
            {

            // action to be ignored
            }
         }
      }

   /**
    * Any missing input or an IOException from write falls through to the ERROR_SAVING step at the
    * end. A success returns early after the saved broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
      {
      // SAVE PLAYLIST
      if (playlist != null && filename != null && !"".equals(filename))
         {
         // Set again here because the expand path calls this method directly.
         setStatus(PlaylistStatus.SAVING);

         // Replacing the field makes onDestroy see the writing loader while the status is SAVING.
         playlistLoader = new Playlist.PlaylistLoader (playlist);
         if (playlistLoader == null)
            return;

         try
            {
            playlistLoader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
            }
         catch (IOException e)
            {
            e.printStackTrace();
            }
         }

      // Error saving
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      }
   }
