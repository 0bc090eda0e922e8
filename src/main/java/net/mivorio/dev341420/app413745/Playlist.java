package net.mivorio.dev341420.app413745;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. PlaylistLoader reads and writes it as JSON in
 * the app's private file of a given name; PlaylistExpander builds it from the four string arrays.
 */
public class Playlist {
    final String id;
    final String title;
    final String description;
    final String author;
    final String imageUrl;
    final String copyright;
    final List<AudioItem> tracks;

    private Playlist(String id, String title, String description, String author, String imageUrl,
                     String copyright, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageUrl = imageUrl;
        this.copyright = copyright;
        this.tracks = tracks;
    }

    /**
     * The managers run open, write and addTracks on their worker thread and read this on the main
     * thread (onStartCommand, onDestroy), so the fields holding it are volatile.
     */
    private enum State { PENDING, RUNNING, DONE, FAILED }

    /**
     * Reads a playlist from its file (open, then createPlaylist), or writes the playlist it was
     * made with (write).
     */
    static class PlaylistLoader {
        enum CancelReason { NONE, REQUESTED }

        /** When the file was written, in System.currentTimeMillis() time. */
        long timestamp;
        volatile CancelReason cancelReason = CancelReason.NONE;
        private volatile State state = State.PENDING;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist fails without
         * an exception, and hasFailed() tells.
         */
        void open(Context context, String filename) throws IOException {
            state = State.RUNNING;
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("path"), item.optString("title", null),
                            item.optString("description", null), item.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title", null),
                        json.optString("description", null), json.optString("author", null),
                        json.optString("imageUrl", null), json.optString("copyright", null), tracks);
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            } finally {
                reader.close();
            }
        }

        /**
         * The playlist open read.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file.
         */
        void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("copyright", playlist.copyright)
                        .put("timestamp", timestamp).put("tracks", items).toString();
            } catch (JSONException e) {
                throw new IOException(e.toString());
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.DONE;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return cancelReason != CancelReason.NONE;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from the four string arrays.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String description;
        String author;
        String imageUrl;
        String copyright;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One AudioItem per entry of the arrays (path, title, description, type); stops at a
         * cancel.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.DONE;
            return this;
        }

        Playlist build() {
            return new Playlist(id, title, description, author, imageUrl, copyright, new ArrayList<>(tracks));
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
