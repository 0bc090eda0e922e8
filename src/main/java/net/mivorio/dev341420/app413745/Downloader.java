package net.mivorio.dev341420.app413745;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads an HTTP(S) or file URL to a file through URLConnection.
 */
public class Downloader {

    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        /**
         * @return true when the download is cancelled
         */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    /**
     * Progress is reported after each getBufferSize() bytes and at the end. The data goes to a
     * ".part" file that becomes toFile only once complete, so a refused, failed or cancelled
     * download leaves no file at toFile; a cancelled one returns normally. An HTTP error or a
     * refused MIME type is an IOException.
     */
    static void download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            if (http.getResponseCode() >= 400) throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + uri);
        }
        String mimeType = connection.getContentType();
        if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim())) {
            throw new IOException("Unacceptable type " + mimeType + ": " + uri);
        }
        // An unknown length (-1) is a total of 0.
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

        File partFile = new File(toFile.getPath() + ".part");
        // The cache's folder may not exist yet (a track lookup downloads to the cache's temp path).
        partFile.getParentFile().mkdirs();
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
            byte[] buffer = new byte[8192];
            long progress = 0;
            long reported = 0;
            boolean cancelled = false;
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                progress += n;
                if (progress - reported >= listener.getBufferSize()) {
                    reported = progress;
                    cancelled = listener.onProgress(progress);
                }
            }
            complete = !cancelled && !listener.onProgress(progress);
        } finally {
            if (!complete) partFile.delete();
        }
        if (complete && !partFile.renameTo(toFile)) throw new IOException("Unable to rename " + partFile + " to " + toFile);
    }
}
