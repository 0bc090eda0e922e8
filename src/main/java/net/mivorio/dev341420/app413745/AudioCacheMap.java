package net.mivorio.dev341420.app413745;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by uri, oldest first. Past its capacity the oldest item is
 * dropped and its file deleted, which mapListener hears of. Saved to and read from the app's
 * private file of the cache file's name by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater,
 * whose threads share it with the main thread.
 */
public class AudioCacheMap {

    interface MapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder the audio files are downloaded to, set by AudioCacheService.onCreate.
     */
    private static String directory = "";

    static void setDirectory(String path) {
        directory = path;
    }

    AudioCacheManager.StatusListener statusListener; // may be null
    MapListener mapListener; // may be null
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /**
     * The item of the uri, added when missing.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            if (file.exists()) {
                boolean success = file.delete();
                if (mapListener != null) mapListener.onFileDeleted(entry.getKey(), file.getPath(), success);
            }
        }
    }

    synchronized void setIndex(String uri, int index) {
        item(uri).index = index;
    }

    synchronized void setStatusAt(String uri, int index, CacheItem.CacheStatus status) {
        setIndex(uri, index);
        setStatus(uri, status);
    }

    synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The item of the uri, or an empty one (not added) when missing.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A file in the directory named after the uri, e.g. "1a2b3c4d_song.mp3" for ".../song.mp3".
     */
    String generatePath(String uri) {
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    String getTempPath(String uri) {
        return generatePath(uri) + ".tmp";
    }

    /**
     * Takes over the other map's items that this one lacks or that are cached there.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey()) || entry.getValue().cached) put(entry.getKey(), entry.getValue());
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.index);
            }
        }
    }

    /**
     * @throws java.io.FileNotFoundException when the app has no file of that name
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.index = in.readInt();
                map.put(uri, item);
            }
        }
        return map;
    }
}
