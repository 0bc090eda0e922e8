package net.mivorio.dev341420.app413745;

import java.io.File;

/**
 * What a TrackLookup found: the track's file, or no file for a stream; failed when the track
 * could not be fetched.
 */
final class LookupResult {
    final File file;
    final boolean failed;

    LookupResult(File file, boolean failed) {
        this.file = file;
        this.failed = failed;
    }
}
