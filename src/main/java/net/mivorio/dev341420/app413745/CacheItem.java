package net.mivorio.dev341420.app413745;

/**
 * One audio item of an AudioCacheMap: the file it is downloaded to, its download status and
 * whether the file is complete, and its place in the playlist.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    CacheStatus status = CacheStatus.READY;
    boolean cached;
    int index;

    static CacheItem empty() {
        return new CacheItem();
    }
}
