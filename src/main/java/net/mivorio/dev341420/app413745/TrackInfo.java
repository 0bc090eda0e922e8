package net.mivorio.dev341420.app413745;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Returns null when the file has none of the tags.
     *
     * @throws IOException when the file cannot be read as media
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            return info.artist == null && info.album == null && info.genre == null ? null : info;
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            retriever.release();
        }
    }
}
