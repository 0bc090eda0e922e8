/*
 * Shows one playlist and its tracks and keeps the rows in step with the audio cache. onCreate
 * registers for the playlist manager's and AudioCacheService's local broadcasts, then starts and
 * binds the cache service and asks the playlist manager to load the saved playlist. If none is
 * saved, the receiver builds and expands a fresh one, and the LOADED or EXPANDED answer fills the
 * list. Taps and long presses reach the bound AudioCacheManager and AudioService through play and
 * showTrackMenu. A track-info request shows dialog 3 (a progress dialog) while a TrackLookup runs
 * on its own thread. Its result comes back through the static helpers and nested listener classes,
 * which fill the activity's info fields and show dialog 2.
 */
package net.mivorio.dev341420.app413745;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio player screen: the playlist's title, artwork and tracks, each track with its cache
 * status. A tap plays a track, a long press offers its info and its download's cancel or delete.
 */
public class Audioplayer_1625710869_bfb160fbc3 extends Activity {

    /**
     * Log tag for the track-info lookup's warnings.
     */
    private static final String TAG = "Audioplayer";
    /**
     * Prefix of AudioCacheService's broadcast actions; onCreate appends the four status names it
     * listens for.
     */
    private static final String CACHE_PREFIX = "net.mivorio.dev341420.app413745.AudioCache.broadcast.";

    // The track info dialog 2 shows, filled in by the track-info classes below.
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    /**
     * Set true once the fields above hold the info of the track last looked up; clearTrackInfo
     * sets it false again.
     */
    boolean infoLoaded;

    private TextView titleView;
    private ImageView artworkView;
    private View infoView;
    /**
     * Starts empty, so the adapter shows no rows until showPlaylist hands over a playlist's
     * tracks.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null until the service connection delivers the manager and again after a disconnect;
     * onBindViewHolder shows no cache status while it is null.
     */
    private AudioCacheManager cache;
    private String cacheFilename;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service hands back a ServiceBinder, and getService gives the manager it
            // wraps.
            cache = ((ServiceBinder<AudioCacheManager>) service).getService();
            cache.switchFile(cacheFilename);
            // Rows bound before this point were shown without a status, so all of them are bound
            // again now that the manager exists.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No saved playlist: a fresh one is built and expanded, and the expander's EXPANDED
            // broadcast later comes back to the branch below.
            if (Audioplayer_1625710869_bfb160fbc3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Audioplayer_1625710869_bfb160fbc3_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audioplayer_1625710869_bfb160fbc3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Loading and expanding both leave their result as the manager's current playlist,
                // so both are read the same way.
                showPlaylist(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist());
            } else {
                // AudioCacheService's broadcasts: a track's cache status changed.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        titleView = findViewById(R.id.playlist_title);
        artworkView = findViewById(R.id.playlist_artwork);
        RecyclerView tracksView = findViewById(R.id.tracks);
        // A layout manager of one column, so the tracks form a single list.
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracksView.setAdapter(adapter);
        // Inflated once with no parent; the info dialog wraps this same view each time it is
        // shown.
        infoView = getLayoutInflater().inflate(R.layout.audioplayer_track_info, null);
        // The playlist's own cache file.
        cacheFilename = getString(R.string.playlist_id) + ".cache";

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(CACHE_PREFIX + "STATUS_CHANGE");
        filter.addAction(CACHE_PREFIX + "DOWNLOADED");
        filter.addAction(CACHE_PREFIX + "DELETED");
        filter.addAction(CACHE_PREFIX + "LOADED");
        // Both managers send their broadcasts with this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so the load's answer cannot arrive while
        // nothing is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so that downloads go on after the screen is gone.
        startService(new Intent("net.mivorio.dev341420.app413745.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // Asks for the saved playlist; the answer is one of the LOADED or NOT_LOADED broadcasts
        // handled by the receiver.
        startService(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Only the binding is released; the service started in onCreate keeps running.
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the top-level playlist made from the app's strings is expanded with the
     * sample tracks and saved.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_title));
        expander.description = getString(R.string.playlist_description);
        expander.author = getString(R.string.playlist_author);
        expander.copyright = getString(R.string.playlist_copyright);
        // The artwork is the app's own drawable, given as a resource uri so Glide can load it like
        // any other image url.
        expander.imageUrl = "android.resource://" + getPackageName() + "/" + R.drawable.playlist_artwork;
        // Made current before the expansion starts, so the expander's EXPANDED broadcast is
        // answered with this playlist.
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.class);
        // The four string arrays are handed over by resource id, not by content.
        intent.putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_filename));
        intent.putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        titleView.setText(playlist.title);
        Glide.with(this).load(playlist.imageUrl).into(artworkView);
        // The list is replaced, not copied, and every row is then bound again.
        tracks = playlist.tracks;
        adapter.notifyDataSetChanged();
    }

    /**
     * A cached file or a stream plays at once; a file not yet cached is downloaded first and
     * played when the download ends.
     */
    private void play(AudioItem item) {
        Intent intent = new Intent(this, AudioService.class)
                .setData(Uri.parse(item.path))
                .putExtra(AudioService.EXTRA_TITLE, item.title)
                .putExtra(AudioService.EXTRA_CACHE_FILE, cacheFilename);
        // Streams bypass the cache entirely. This line needs the manager to be bound already.
        if (item.isStream() || cache.isCached(item.path)) {
            startService(intent);
        } else {
            // The uri in the intent's data keeps each track's PendingIntent apart.
            cache.queueDownload(item.path, false, true, PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * The long-press menu: the track info, and the download's cancel while it runs or its delete
     * once it is cached. Each entry is known by its label's string id.
     */
    private void showTrackMenu(final AudioItem item) {
        // getItem here can return an item for a uri the cache has never seen, with its default
        // status and not cached.
        CacheItem cacheItem = cache.getItem(item.path);
        final List<Integer> entries = new ArrayList<>();
        entries.add(R.string.track_info);
        // A queued or running download can be cancelled. A cached file can be deleted. Both
        // entries can appear together.
        if (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            entries.add(R.string.cancel_download);
        }
        if (cacheItem.cached) {
            entries.add(R.string.delete_download);
        }
        String[] labels = new String[entries.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(entries.get(i));
        }
        new AlertDialog.Builder(this).setTitle(item.title).setItems(labels, (dialog, which) -> {
            // which is the tapped row's position in labels, and entries holds the label ids in
            // that same order. For example, a cached track that is not downloading has entries
            // [track_info, delete_download], and which 1 gives delete_download.
            int entry = entries.get(which);
            if (entry == R.string.track_info) {
                // The progress dialog is shown before the lookup starts; every outcome of the
                // lookup removes it again.
                showDialog(3);
                new TrackLookup(item, cache, new TrackLookupListener(this, item)).start();
            } else if (entry == R.string.cancel_download) {
                cache.cancelDownload(item.path);
            } else {
                // Only three labels are ever added, so the remaining case is the delete entry.
                cache.deleteFile(item.path);
            }
        }).show();
    }

    /**
     * Runs on the lookup's thread: reads the tags of the file found and hands them to the UI
     * thread; a stream (no file) shows only its title and path, a failed lookup a toast.
     */
    static void onLookupResult(final Audioplayer_1625710869_bfb160fbc3 activity, AudioItem item, LookupResult result) {
        if (result.failed) {
            // errorMessage holds the last message TrackLookupListener kept from a status of code
            // -3 or -1, or null if none came.
            Log.w(TAG, activity.errorMessage);
            activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
        } else if (result.file == null) {
            activity.runOnUiThread(new ShowTrackInfoRunnable(activity, item));
        } else {
            final TrackInfoCallback callback = new TrackInfoLoadedListener(activity, item);
            try {
                // The tags are read here on the lookup's thread. Only the view work is passed to
                // the UI thread.
                final TrackInfo info = TrackInfo.read(result.file.getPath());
                activity.runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (IOException e) {
                Log.w(TAG, e);
                activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
            }
        }
    }

    /**
     * A new lookup's info replaces the last: its error message and shown info no longer apply.
     */
    static void clearTrackInfo(Audioplayer_1625710869_bfb160fbc3 activity) {
        activity.errorMessage = null;
        activity.infoLoaded = false;
    }

    /**
     * Puts the track info fields into the views dialog 2 shows.
     */
    static void updateTrackFields(Audioplayer_1625710869_bfb160fbc3 activity) {
        // Touches views, so it must run on the UI thread; every caller is a runnable or callback
        // posted there.
        View view = activity.infoView;
        ((TextView) view.findViewById(R.id.info_title)).setText(activity.title);
        ((TextView) view.findViewById(R.id.info_artist)).setText(activity.artist);
        ((TextView) view.findViewById(R.id.info_album)).setText(activity.album);
        ((TextView) view.findViewById(R.id.info_genre)).setText(activity.genre);
        ((TextView) view.findViewById(R.id.info_comment)).setText(activity.comment);
        ((TextView) view.findViewById(R.id.info_path)).setText(activity.path);
    }

    /**
     * Dialog 2 opens scrolled to its top, not where the last track's info was left.
     */
    static void prepareDialog(Audioplayer_1625710869_bfb160fbc3 activity) {
        activity.infoView.scrollTo(0, 0);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog. Any other id gets the track info dialog.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            return dialog;
        }
        // Dialog 2 is made once, around the one info view, and shown again for each track.
        return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    static final class TrackLookupListener implements TrackLookup.LookupListener {
        final Audioplayer_1625710869_bfb160fbc3 owner;
        final AudioItem item;

        TrackLookupListener(Audioplayer_1625710869_bfb160fbc3 activity,
                AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onStatus(String message, int code) {
            // Messages of other codes are ignored. Only these two codes are kept, for
            // onLookupResult to log on failure.
            if (code == -3 || code == -1) {
                owner.errorMessage = message;
            }
        }

        @Override
        public final void onResult(LookupResult result) {
            // Runs on the lookup's thread, so the result is handled by the static method, which
            // posts all view changes.
            Audioplayer_1625710869_bfb160fbc3.onLookupResult(owner, item, result);
        }
    }

    static final class TrackInfoLoadedListener implements TrackInfoCallback {
        final Audioplayer_1625710869_bfb160fbc3 owner;
        final AudioItem item;

        TrackInfoLoadedListener(Audioplayer_1625710869_bfb160fbc3 activity,
                AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // removeDialog, not dismissDialog, so the next lookup's showDialog(3) builds a new
            // progress dialog.
            owner.removeDialog(3);

            Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(owner);

            owner.title = item.title;

            // A null TrackInfo still opens the dialog, showing blank tag fields.
            if (trackInfo != null) {
                owner.artist = trackInfo.artist;
                owner.album = trackInfo.album;
                owner.genre = trackInfo.genre;
            } else {
                owner.artist = "";
                owner.album = "";
                owner.genre = "";
            }

            // The comment field is always shown blank, even when tags were read.
            owner.comment = "";
            owner.path = item.path;

            // Fields are pushed into the views before the dialog opens, because the cached dialog
            // is not rebuilt.
            Audioplayer_1625710869_bfb160fbc3.updateTrackFields(owner);

            owner.infoLoaded = true;

            Audioplayer_1625710869_bfb160fbc3.prepareDialog(owner);
            // The first call creates the dialog through onCreateDialog. Later calls reuse that
            // dialog, and it shows the refreshed infoView.
            owner.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Audioplayer_1625710869_bfb160fbc3 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audioplayer_1625710869_bfb160fbc3 activity,
                AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            Audioplayer_1625710869_bfb160fbc3.clearTrackInfo(owner);
            Audioplayer_1625710869_bfb160fbc3.prepareDialog(owner);

            // A stream has no file to read tags from, so only the title and path are filled.
            owner.title = item.title;
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
            owner.comment = "";
            owner.path = item.path;

            Audioplayer_1625710869_bfb160fbc3.updateTrackFields(owner);

            owner.infoLoaded = true;

            owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1625710869_bfb160fbc3 owner;

        TrackInfoErrorRunnable(Audioplayer_1625710869_bfb160fbc3 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Every failure path ends here: a failed lookup and a file whose tags could not be
            // read.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleText;
        final TextView statusText;
        /**
         * Set on each bind, so a click or long press always acts on the track the row shows at
         * that moment.
         */
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.track_title);
            statusText = view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            play(item);
        }

        @Override
        public boolean onLongClick(View v) {
            showTrackMenu(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.audioplayer_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.item = tracks.get(position);
            holder.titleText.setText(holder.item.title);
            // A stream is never cached; a file shows its cache status once the cache is bound.
            if (holder.item.isStream()) {
                holder.statusText.setText(R.string.status_stream);
            } else if (cache != null) {
                CacheItem cacheItem = cache.getItem(holder.item.path);
                // Labels are indexed by CacheStatus ordinal, so the array needs an entry for each
                // status, in declaration order.
                String[] labels = getResources().getStringArray(R.array.cache_status_labels);
                // A cached file always shows the DOWNLOADED label, whatever its status. For
                // example, a cached item whose status is QUEUED shows
                // labels[DOWNLOADED.ordinal()].
                holder.statusText.setText(cacheItem.cached ? labels[CacheItem.CacheStatus.DOWNLOADED.ordinal()] : labels[cacheItem.status.ordinal()]);
            }
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
