package net.mivorio.dev341420.app413745;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Finds, off the UI thread, the file whose tags describe a track: the cached file, or else a
 * download of the track to the cache's temp path. A stream has no file.
 */
final class TrackLookup extends Thread {

    interface LookupListener {
        void onStatus(String message, int code);

        void onResult(LookupResult result);
    }

    private final String uri;
    private final boolean stream;
    private final String cachedPath;
    private final File tempFile;
    private final LookupListener listener;

    /**
     * Takes what it needs from the cache at once, on the caller's thread.
     */
    TrackLookup(AudioItem item, AudioCacheManager cache, LookupListener listener) {
        uri = item.path;
        stream = item.isStream();
        cachedPath = cache.isCached(uri) ? cache.getPath(uri) : null;
        tempFile = new File(cache.getTempPath(uri));
        this.listener = listener;
    }

    @Override
    public void run() {
        if (stream) {
            listener.onResult(new LookupResult(null, false));
        } else if (cachedPath != null) {
            listener.onResult(new LookupResult(new File(cachedPath), false));
        } else {
            tempFile.getParentFile().mkdirs();
            try {
                Downloader.download(uri, tempFile, "audio/*", Collections.singletonList("text/html"), new Downloader.DownloadListener() {
                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }

                    @Override
                    public boolean onProgress(long progressBytes) {
                        return false;
                    }

                    @Override
                    public int getBufferSize() {
                        return 8192;
                    }
                });
            } catch (IOException e) {
                listener.onStatus(e.getMessage(), -1);
                listener.onResult(new LookupResult(null, true));
                return;
            }
            if (tempFile.length() == 0) {
                tempFile.delete();
                listener.onStatus("No audio at " + uri, -3);
                listener.onResult(new LookupResult(null, true));
            } else {
                listener.onResult(new LookupResult(tempFile, false));
            }
        }
    }
}
