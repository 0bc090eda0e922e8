/*
 * Runs an Android service that keeps an in-memory map of cached audio items for one current cache
 * file, downloads items into it and moves maps to and from storage by starting other services. It
 * learns their results from the local broadcasts they send back. Maps pass between this service
 * and those services through a static registry keyed by cache filename. Item status changes stamp
 * lastChangeTime, and a save copies its start time into lastSaveTime, so hasChangedSinceSave
 * decides whether another save is needed. Each started download raises activeDownloads and keeps
 * the service in the foreground; terminal download or updater broadcasts lower it, and at zero the
 * service saves if needed and leaves the foreground. onCreate must run before any broadcast is
 * sent, because it sets localBroadcastManager and registers the receivers that onDestroy
 * unregisters.
 */
package net.mivorio.dev341420.app413745;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager mostly by delegating to the map held in cacheMap. The query and
 * setter methods return a neutral value ("", false or CacheItem.empty()) or do nothing when
 * cacheMap is null, which is the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    public AudioCacheService() {
    }

    /**
     * Passed as the first constructor argument to each AudioCacheMap created in this class: the
     * field initializer, setCurrentFilename and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * MAP INFO
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Stores a map under a filename so that getCacheMap can return the same instance later. A null
     * map removes the entry rather than storing null, which a ConcurrentHashMap would reject with
     * a NullPointerException. A null or empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;

        // Created on the first put, so getCacheMap returns null for every name until something has
        // been stored.
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (audioCacheMaps == null) return;

        if (map != null) {
            audioCacheMaps.put(filename, map);
        }
        else {
            audioCacheMaps.remove(filename);
        }

    }

    /**
     * Returns null for a null or empty name, before the registry exists, and when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0) return null;

        if (audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /*
     * Remembers in the preferences that a cache file was not found, so that merging it is not
     * attempted again.
     */
    private static void markNotFound(Context ctx, String filename) {
        // Writes the key "notfound_" + filename into the private "AudioCacheService" preferences.
        // mergeAndDelete reads the same key and returns early when it is true. apply() writes to
        // disk in the background, but later reads in this process already see the new value.
        if (filename == null || filename.length() == 0) return;

        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEd = prefs.edit();
        if (prefsEd == null) return;
        String key = "notfound_" + filename;
        prefsEd.putBoolean(key, true);
        prefsEd.apply();
    }

    /**
     * MAP-RELATED INFO
     */
    private String currentFilename = "";
    /**
     * Name of a load that waits for the running save. The saver receiver starts it when that save
     * reports SAVED, CANCELLED or ERROR. startLoader clears it when it starts that same file.
     */
    private String queuedLoadFilename = "";
    /**
     * Relays deletion results reported by an AudioCacheMap. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast whose message is the localized string built with the
     * path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public final void onFileDeleted(final String uri, final String path, boolean success) {

            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }

        }

    };
    /**
     * Declared after mapListener, so this initializer sees a non-null listener. itemListener is
     * assigned only after this line, which is why onCreate attaches it rather than this
     * initializer. The map has no file name until switchFile gives it one.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Called for item status changes in the maps it is attached to. It marks the cache as changed,
     * announces the change locally as STATUS_CHANGE with the status name and item key, and then
     * forwards the change to downloadListener.
     */
    private AudioCacheManager.StatusListener itemListener = new AudioCacheManager.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {

            // Marks unsaved changes. Example: with lastSaveTime 5000 and a change at 6000,
            // hasChangedSinceSave becomes true until a save that starts later than 6000 reports
            // SAVED.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.STATUS", status.name());
            broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (downloadListener != null) {
                downloadListener.onStatusChanged(key, status);
            }

        }

    };
    /**
     * Optional second receiver of status changes; it is checked for null before each call.
     */
    private AudioCacheManager.StatusListener downloadListener; // may be null

    /**
     * LOCAL BROADCASTS
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * BROADCAST RECEIVERS
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onCreate creates
     * and registers it only when the field is null, and onDestroy unregisters it and sets it back
     * to null, so a receiver is never registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * OTHER STUFF
     */
    private Set<String> pendingDownloads;
    /**
     * Filename of the save in flight, or "" when none runs. startSaving refuses to start a second
     * save of the same name. Saver broadcasts naming any other file are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the normal load in flight, or "" when none runs. startLoader skips that name,
     * and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for the same
     * name.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock milliseconds of the last item change. hasChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the most recent save was launched. It becomes lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Number of downloads started under the foreground notification. Terminal broadcasts lower it,
     * and it is clamped at 0.
     */
    private int activeDownloads;

    /**
     * Counts one download and posts the notification under a fixed id. Calling startForeground
     * again with the same id replaces the shown notification, so several downloads share one
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands cacheItems to AudioCacheSaver under filename and starts that service with
     * startForegroundService, which Android 8.0 and later require for a service started from the
     * background. Null or empty input, or a save of the name already being saved, starts nothing.
     * The result comes back through AudioCacheSaverReceiver.
     */
    private void startSaving(String filename, AudioCacheMap cacheItems) {
        if (filename == null || filename.length() == 0) return;
        if (cacheItems == null) return;
        if (filename.equals(savingFilename)) return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is handed over through the static map keyed by the filename
        putCacheMap(filename, cacheItems);
        saverIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time, not the completion time, becomes lastSaveTime later. A change made while
        // the save runs therefore still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Starts AudioCacheLoader for filename unless that file is already loading. The loaded map is
     * read back from the registry under the same name when LOADED arrives in
     * AudioCacheLoaderReceiver.
     */
    void startLoader(String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFilename)) return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);

        // Cleared here so that the saver receiver does not start the same load a second time when
        // the pending save ends.
        if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
    }

    /**
     * Makes filename the current file in one of two ways. With no registered map, a new map is
     * created, may take the previous map's entries through mergeFrom, is registered and is filled
     * by a loader. With a registered map, that map is rewired to this service's listeners,
     * optionally takes the current map's entries, and becomes current. When LOADED later arrives
     * for this name, the call is repeated with merging on: if the loader left a different map in
     * the registry, the current map merges into it.
     */
    private void setCurrentFilename(String filename, boolean mergeCurrent) {
        AudioCacheMap existingMap = getCacheMap(filename);
        if (existingMap == null) {
            // No existing map, create a new one and load the file into it.
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            // The constructor takes only the map listener, so status reporting is attached
            // separately.
            cacheMap.statusListener = itemListener;
            // The entries of the map that was current are merged in when asked, as on the first
            // switchFile.
            if (mergeCurrent && previousMap != null) cacheMap.mergeFrom(previousMap);
            // Registered before the loader starts. The LOADED handler can then find either this
            // same map or a map the loader stored in its place under the same name.
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            // A map taken from the registry may carry no listeners or listeners from elsewhere.
            // Rewiring it makes its changes stamp lastChangeTime and reach the local broadcasts.
            existingMap.mapListener = mapListener;
            existingMap.statusListener = itemListener;
            if (mergeCurrent) {
                // Merge the current map into the existing one
                if (cacheMap != null && existingMap != cacheMap) {
                    existingMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = existingMap;
        }
        // Set last. The loader receiver compares each LOADED filename with this value to decide
        // whether the load still applies.
        currentFilename = filename;
    }

    /**
     * Saves the current map under the current name only when a change is newer than the last
     * completed save. Called when the download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }
    /**
     * Always saves the current map, even when filename differs from currentFilename, as a
     * SAVE_CACHE request with an explicit name can ask.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A null set means that no download is pending.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Created lazily, because the receivers set the field back to null once it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The comparison is strict: a change stamped in the same millisecond that a completed save
     * started counts as saved. Example: both values 7000 give false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Each build() captures the text and progress set on the builder at
     * that moment. The channel id matches the channel that onCreate creates on Android 8.0 and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when the path has no '/'.
     * Examples: "/files/audio/x.mp3" gives "x.mp3", "a\\b.mp3" gives "b.mp3", "c.mp3" stays
     * "c.mp3", "dir/" gives "" and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0) slash = path.lastIndexOf('\\');
        if (slash >= 0) {
            return path.substring(slash + 1);
        }
        return path;
    }

    /**
     * This setter and the three below only forward to the current map, so they change nothing once
     * onDestroy has cleared cacheMap.
     */
    @Override
    public void setItemIndex(String uri, int playIndex) {
        if (cacheMap != null) {
            cacheMap.setIndex(uri, playIndex);
        }
    }

    @Override
    public void setItemStatusAt(String uri, int n, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatusAt(uri, n, status);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public void setItemFlag(String uri, boolean prepared) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, prepared);
        }
    }

    /**
     * Returns true without starting anything when the uri is already pending or when its file
     * already exists in the cache. Returns false for a missing map, an empty uri or no
     * connectivity. Otherwise it marks the item QUEUED, records the target path, starts
     * FileDownloader, adds one to the foreground count and returns true. Passing force as true
     * skips the existing-file check.
     */
    @Override
    public boolean queueDownload(String uri, boolean force, boolean autoplay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        // Only a call that starts the downloader below increments activeDownloads, so that a
        // terminal download broadcast matches each increment.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Example: queueDownload("", false, false, null) returns false here, before the item
        // status or the download count changes.
        if (cacheMap == null || uri == null || uri.length() == 0) return false;
        // A cache hit needs both a map entry and the file on disk. An entry whose file is gone
        // falls through and is downloaded again.
        if (!force && cacheMap.hasItem(uri)) {
            String cachedPath = cacheMap.getPath(uri);
            File cachedFile = new File(cachedPath);
            if (cachedFile.exists()) {
                // File is already in the cache, no reason to redownload it
                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(uri, cachedPath);
                return true;
            }
        }
        // Connectivity is checked only after the cache hit, so cached items are still reported
        // offline. A failed check leaves the item's status untouched.
        if (!ConnectivityUtil.isAvailable()) return false;
        // cancelDownload acts only on QUEUED or DOWNLOADING items, so this status is what makes
        // the new download cancellable.
        cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        // ensure the cache directory exists
        File cacheDir = new File(cacheMap.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();

        // record the path the item is downloaded to
        String tempPath = cacheMap.generatePath(uri);
        // The generated path is stored first and then read back for TO_PATH, so the map and the
        // downloader agree on where the file goes.
        cacheMap.setPath(uri, tempPath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.FROM_URI", uri);
        downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.TO_PATH", cacheMap.getPath(uri));
        downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY", autoplay);
        // The receivers read this name back from the downloader's broadcasts. If the current file
        // changes while the download runs, the DOWNLOADED handler passes the result to
        // AudioCacheUpdater for this name.
        downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.OVERWRITE", false); // always false for audio cache service
        // Reject HTML responses
        ArrayList<String> uaMimeTypes = new ArrayList<>();
        uaMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("net.mivorio.dev341420.app413745.extra.UNACCEPTABLE_MIME_TYPES", uaMimeTypes);
        // The notification is raised before the downloader starts, and the uri is added last.
        // Broadcasts arrive later on the main thread, so the uri is pending by the time any of
        // them is handled.
        showForegroundNotification(notification);
        startService(downloaderIntent);
        addPendingDownload(uri);
        return true;
    }

    @Override
    public boolean download(String uri) {
        // A plain download: the cache-hit check applies and nothing plays when it finishes.
        return queueDownload(uri, false, false, null);
    }

    @Override
    public void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; any other status is a no-op. The
        // download count is not changed here but by the CANCELLED broadcast that the downloader
        // may send.
        if (cacheMap == null || uri == null || uri.length() == 0) return;
        CacheItem.CacheStatus status = cacheMap.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent cancelIntent = new Intent("net.mivorio.dev341420.app413745.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("net.mivorio.dev341420.app413745.extra.FROM_URI", uri);
            cancelIntent.putExtra("net.mivorio.dev341420.app413745.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("net.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    @Override
    public boolean deleteFile(final String uri) {
        // Returns true whenever the map has the item, even when its path is empty and nothing is
        // deleted. The outcome of an actual deletion arrives later as a DELETED or ERROR broadcast
        // from the callback.
        if (cacheMap == null || uri == null || uri.length() == 0) return false;
        if (!cacheMap.hasItem(uri)) return false;
        final String path = cacheMap.getPath(uri);
        if (path != null && path.length() > 0) {
            final File f = new File(path);
            // An existing file is deleted by FileDeleteTask, and the item's flags are updated only
            // in the success callback.
            if (f.exists()) {
                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {

                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);

                            broadcastDeleted(uri, path);
                        }
                        else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }

                };

                FileDeleteTask task = new FileDeleteTask(callback);
                task.execute(path);
            }
            else {
                // File doesn't exist, just clear flags to match
                cacheMap.setCached(uri, false);
                // Both branches leave the item not cached with status READY, so an item whose file
                // is missing looks the same as one that was deleted.
                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    @Override
    public void switchFile(String filename) {
        // Three cases follow: the same name does nothing; no current name adopts the new file and
        // merges the unnamed map into it; otherwise the current map is registered and saved under
        // its old name before switching without a merge.
        if (filename.length() == 0) return;

        // Example: with current "a", switchFile("b") registers the map as "a", starts its save,
        // then takes "b" from the registry or creates it and starts its loader. With cacheMap
        // null, saving is skipped and the switch still happens.
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                // no current file: merge the current map with the map to load into
                setCurrentFilename(filename, true);
                return;
            }

            // Store current map in key-value store
            putCacheMap(currentFilename, cacheMap);

            // Save the current map
            saveCache(currentFilename);
        }

        // Set the new file without merging
        setCurrentFilename(filename, false);

    }

    @Override
    public void mergeAndDelete(String filename) {
        // Starts a loader in merge-and-delete mode. It skips files flagged as not found and the
        // current file. It does not set loadingFilename, so it neither blocks nor is blocked by a
        // normal load.
        if (filename.length() <= 0) return;

        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                markedNotFound = prefs.getBoolean(key, false);
            }
        }

        if (markedNotFound) return; // already flagged as not found, no need to revisit the filesystem

        if (filename.equals(currentFilename)) return; // this file is already the current one

        // The outcome arrives as a LOADED, FILE_NOT_FOUND or ERROR broadcast carrying
        // MERGE_AND_DELETE, handled in AudioCacheLoaderReceiver.
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILENAME", filename);
        loaderIntent.putExtra("net.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    @Override
    public CacheItem getItem(String uri) {
        // The getters below return neutral values instead of throwing when the service has no map.
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    @Override
    public boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    @Override
    public String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    @Override
    public String getPath(String uri) {
        return (cacheMap != null) ? cacheMap.getPath(uri) : "";
    }

    @Override
    public String getTempPath(String uri) {
        return (cacheMap != null) ? cacheMap.getTempPath(uri) : "";
    }

    /**
     * BROADCASTERS
     *
     */

    void broadcastError() {
        // Generic ERROR broadcast with an empty FILE extra. It is used for save and load failures
        // and for download errors that carry no message.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        // Sent when a save or a normal load for this filename is cancelled.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {

        // Sent after a normal load and after a merge-and-delete completes.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String uri, String path) {

        // Sent by both the downloader and the updater receivers, so listeners see one event type
        // whichever path finished the download.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FROM_URI", uri);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    private void broadcastAlreadyInCache(String uri, String path) {
        // Sent by queueDownload when the file is already present and no download starts.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FROM_URI", uri);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    void broadcastDeleted(String uri, String path) {

        // Sent after a successful deletion, whether requested through deleteFile or reported by
        // mapListener.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FROM_URI", uri);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    void broadcastErrorMessage(String uri, String error) {

        // Uses the same action as broadcastError, so listeners tell the two apart by the
        // ERROR_MESSAGE and FILE extras.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind receives a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: localBroadcastManager must exist before itemListener or any broadcaster
        // runs, the map directory is set before queueDownload uses it, and the notification
        // channel must exist before a foreground notification is posted on Android 8.0 and later.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.setContext(getApplicationContext());
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getPath());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
            "audio_cache",
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so that the status
        // listener below is never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }

        // Attached here because itemListener did not exist yet when the field initializer built
        // the first map.
        cacheMap.statusListener = itemListener;

        // Register receiver for downloader broadcasts
        if (downloaderReceiver == null) {
            // Every broadcast carries CATEGORY_DEFAULT, and an IntentFilter matches only when it
            // holds each category of the intent. Each filter therefore adds that category.
            IntentFilter downloaderFilter = new IntentFilter("net.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("net.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("net.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Register receiver for saver broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("net.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh registration starts with no save in flight, so a later save of any name
                // is accepted.
                savingFilename = "";
            }
        }

        // Register receiver for loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, a fresh registration starts with no load in flight.
                loadingFilename = "";
            }
        }

        // Register receiver for updater broadcasts
        if (updaterReceiver == null) {
            // Receives AudioCacheUpdater outcomes, which report downloads that finished for a
            // cache file other than the current one.
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches the map while it is being
        // detached. The save started below therefore never has its SAVED broadcast handled by this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts the saver with the map before its listeners are removed.
        saveIfChanged();
        // The map may stay in the static registry after this service is gone. Removing its
        // listeners stops it from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only bring the service up. START_NOT_STICKY
        // means the system does not restart the service after killing it unless a new start
        // request arrives.
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev341420.app413745.AudioCache.action.START")) {

        }
        else if (action.equals("net.mivorio.dev341420.app413745.AudioCache.action.SAVE_CACHE")) {
            // Save this map, optionally only if it has changed
            String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
            // A missing name falls back to the current file. If both are empty, startSaving
            // returns without starting anything.
            if ((filename == null || filename.length() == 0)  && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 4000 and lastSaveTime 4000, no
            // save starts.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("net.mivorio.dev341420.app413745.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
            if ((filename == null || filename.length() == 0)  && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader also ignores an empty name and a file that is already loading.
            startLoader(filename);

        }
        else if (action.equals("net.mivorio.dev341420.app413745.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("net.mivorio.dev341420.app413745.AudioCache.action.DOWNLOAD")) {
            String  uri             = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FROM_URI");
            // The incoming OVERWRITE flag becomes queueDownload's force argument, so true
            // downloads again even when the file exists. The request sent on to the downloader
            // still carries OVERWRITE false.
            boolean overwrite       = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.OVERWRITE", false);
            boolean autoplay        = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT");
            queueDownload(uri, overwrite, autoplay, autoPlayIntent);
        }
        else if (action.equals("net.mivorio.dev341420.app413745.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FROM_URI");
            // The outcome reaches listeners through the DELETED or ERROR broadcasts sent from
            // deleteFile.
            deleteFile(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles saver outcomes only for the name in savingFilename. Each of the three outcomes frees
     * the saver slot and starts any queued load. Only SAVED advances lastSaveTime, so a cancelled
     * or failed save leaves the changes pending for the next saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is when the save started. Example: a change at 1000 ms, the
                    // save starting, another change at 1500 ms and SAVED at 2000 ms leave
                    // hasChangedSinceSave true.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the queued load starts, so a save requested afterwards is not
                    // rejected as a duplicate.
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        // Also cleared here because startLoader returns early, without clearing
                        // it, when that file is already loading.
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("net.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("net.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

        }

    }

    /**
     * Handles loader outcomes. A LOADED carrying MERGE_AND_DELETE folds another file's map into
     * the current one. A normal LOADED applies only while its filename is still current, so a load
     * for a file switched away from is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Used to load a map just temporarily so that it can be merged with the current map and deleted
                        if (!filename.equals(currentFilename)) {
                            boolean success = false;
                            // The loaded map is read from the registry under the loaded name. If
                            // nothing is there, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap loadedCacheItems = getCacheMap(filename);
                            if (loadedCacheItems != null) {
                                loadedCacheItems.mapListener = mapListener;
                                loadedCacheItems.statusListener = itemListener;
                                // Example: current "b" holds map B, and merging "a" loaded map A.
                                // A.mergeFrom(B) runs, A becomes current and is registered as "b",
                                // "a" is removed from the registry, and the stored file "a" is
                                // deleted.
                                if (loadedCacheItems != cacheMap) {
                                    if (cacheMap != null) {
                                        loadedCacheItems.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = loadedCacheItems;
                                putCacheMap(currentFilename, cacheMap);
                                // Delete the file
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public final void onComplete(boolean success) {
                                            // nothing to do once the file is deleted
                                        }

                                    };

                                    FileDeleteTask deleteTask = new FileDeleteTask(deleteCallback);
                                    deleteTask.execute(path);
                                }
                                // Flagged even when no file existed, so later mergeAndDelete calls
                                // for this name return before starting a loader.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(filename);
                                    }
                                }
                                success = true;
                            }
                            if (success) {

                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // Normal load operation (for when current filename is changed)
                        if (filename.equals(currentFilename)) {
                            // By now the loader's map is registered under this name. The repeated
                            // call either merges the current map into a different loaded map, or
                            // finds the same map and skips the merge.
                            setCurrentFilename(filename, true);
                            if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";

                            // Stamped so that the result of merging the loaded entries is saved
                            // later.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
                // Only the load in flight is reported as cancelled; stale cancellations are
                // dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is only remembered, with no broadcast. A missing
                // file during a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("net.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrentFile compares the cache filename the download
     * was started with against the current one. Each handler acts only for the current file or for
     * items the current map marks cached. The action checks are separate ifs, and at most one
     * matches a given action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFile != null && cacheFile.equals(currentFilename);

            if ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // cacheMap is non-null here because onDestroy unregisters this receiver before
                    // it clears the map.
                    if (isCurrentFile || cacheMap.isCached(uri)) {
                        String tempPath = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        // Puts the uri back into pendingDownloads, so a later terminal broadcast
                        // for it passes isPendingDownload and releases the count.
                        addPendingDownload(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.TO_PATH", tempPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isCached(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.TO_PATH");
                        // The item is marked cached before DOWNLOADED goes out, so listeners that
                        // react to the broadcast already see it cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled throws
                                    // CanceledException, and the play request is then dropped.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Computed before the uri leaves the pending set, because removing it
                        // makes isPendingDownload return false.
                        boolean decrement = isCurrentFile || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        if (decrement) {
                            activeDownloads -= 1;
                            // Example: with two downloads active the count is 2. The first finish
                            // gives 1 and the notification stays; the second gives 0, saves if
                            // needed and removes the notification. The clamp keeps the count at 0
                            // when a download this instance never counted finishes.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // Runs whether or not the block above ran, so a finished download for another
                    // cache file is always passed to AudioCacheUpdater when cacheFile, uri and
                    // path are all non-empty.
                    if (!isCurrentFile) {
                        // Not the current cache file: let the updater record the download in that file
                        String path = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.TO_PATH");
                        if (cacheFile != null && !cacheFile.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("net.mivorio.dev341420.app413745.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader's broadcast are copied, so AUTOPLAY
                                // and AUTOPLAY_INTENT travel with the update; the updater receiver
                                // reads them again on SAVED.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("net.mivorio.dev341420.app413745.extra.KEY", uri);
                            updaterIntent.putExtra("net.mivorio.dev341420.app413745.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                        }
                    }

                }
            }

            if ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isCached(uri)) {
                        // Missing byte counts default to 0. Example: a total of 1048576 and
                        // progress of 524288 show a half-full bar.
                        long progressBytes = intent.getLongExtra("net.mivorio.dev341420.app413745.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.mivorio.dev341420.app413745.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.TO_PATH");
                        String fileName;
                        if (toPath != null) {
                            fileName = getFileName(toPath);
                        } else {
                            fileName = "";
                        }
                        Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                        // The same id as the foreground notification, so the progress replaces
                        // that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isCached(uri)) {
                        // The pending set and the count are released only for downloads this
                        // service counted or ones tied to the current file.
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentFile || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("net.mivorio.dev341420.app413745.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.isCached(uri)) {
                        // A message from the downloader is forwarded in a new ERROR broadcast;
                        // without one, the generic broadcastError is used.
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev341420.app413745.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev341420.app413745.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that finished while another cache file was
     * current, keyed by the KEY extra. SAVED may start playback and always broadcasts DOWNLOADED.
     * Only uris that are still pending change the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.PATH");

                    // Play the item
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev341420.app413745.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // The uri is still pending when the downloader's DOWNLOADED handler skipped
                    // its cleanup, which happens for a non-current file whose item the current map
                    // does not mark cached. This broadcast then releases its foreground count.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }

                }
            }
            else if ("net.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates only release the pending entry and the count;
                // listeners get no broadcast.
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev341420.app413745.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Same release as in the CANCELLED branch. If the count reaches zero, the
                    // service saves if needed and leaves the foreground.
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
