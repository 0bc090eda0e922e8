package net.mivorio.dev341420.app413745;

/**
 * One track of a playlist. The type is "file" (an audio file that can be downloaded and cached)
 * or "stream" (played from its url, never cached).
 */
public class AudioItem {
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";

    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isStream() {
        return TYPE_STREAM.equals(type);
    }
}
