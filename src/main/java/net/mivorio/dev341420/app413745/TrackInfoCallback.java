package net.mivorio.dev341420.app413745;

/**
 * Receives the tags read from a track's file; info is null when the file has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
