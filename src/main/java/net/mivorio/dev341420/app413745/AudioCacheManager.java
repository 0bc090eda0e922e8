/*
 * Most operations are keyed by a track's uri string; switchFile and mergeAndDelete take a cache
 * filename instead, and getCacheDirectory takes nothing.
 */
package net.mivorio.dev341420.app413745;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through ServiceBinder) may ask of the audio cache.
 */
public interface AudioCacheManager {

    /**
     * AudioCacheMap.setStatus calls onStatusChanged with the uri as key on each status it sets,
     * even when the status is the same as before.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemIndex(String uri, int playIndex);

    void setItemStatusAt(String uri, int n, CacheItem.CacheStatus status);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemFlag(String uri, boolean prepared);

    boolean queueDownload(String uri, boolean force, boolean autoplay, PendingIntent autoPlayIntent);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteFile(String uri);

    void switchFile(String filename);

    void mergeAndDelete(String filename);

    CacheItem getItem(String uri);

    boolean isCached(String uri);

    boolean hasItem(String uri);

    String getCacheDirectory();

    String getPath(String uri);

    String getTempPath(String uri);
}
