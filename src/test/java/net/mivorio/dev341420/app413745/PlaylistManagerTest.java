/*
 * Tests the playlist manager IntentServices under Robolectric. Each test starts a manager with an
 * action intent, runs its handler synchronously and reads what it reports. The reports are local
 * broadcasts named prefix, broadcast. and a name, with an optional status extra; the status kept
 * in shared preferences; and the static current playlist. setUp clears the static playlist and
 * listens on the player manager's prefix. saved() writes a one-track file, then clears the static
 * playlist and the broadcasts it caused. roundTrip repeats cancel, expand, save and load for each
 * of the other managers through the class, prefix, load intent and static accessors it is given.
 */
package net.mivorio.dev341420.app413745;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The playlist jobs, each started by an intent to the player's manager, then the other six
 * managers through their own prefixes, intents, statics and status stores.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "playlist.json";
    /**
     * Actions are this prefix plus action. and a name, and broadcasts are this prefix plus
     * broadcast. and a name.
     */
    private static final String PREFIX = Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getActionPrefix();

    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Shared by every receiver that listen registers, so after a second listen it collects
     * broadcasts for both prefixes.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(null);
        listen(PREFIX);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent matches a filter only if every one of its categories is in the filter, so
        // broadcasts that carry the default category need it here; broadcasts with no categories
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The broadcasts received, by their last name and status extra. */
    private List<String> broadcasts() {
        // LocalBroadcastManager delivers on the main looper, so pending broadcasts reach the
        // receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            String status = i.getStringExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_STATUS);
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND
            // gives "PLAYLIST_NOT_LOADED NOT_FOUND"; one with no status gives just the name.
            names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names;
    }

    /** Starts the service and hands it the intent as its worker thread does. */
    private <T extends IntentService> T run(Class<T> cls, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so all broadcasts and stored
        // statuses exist once this returns.
        return Robolectric.buildIntentService(cls, intent).create().handleIntent().get();
    }

    private static Audioplayer_1625710869_bfb160fbc3_PlaylistManager service() {
        // Only created, with no intent handled, so a test can call onStartCommand with a cancel
        // before it handles a job.
        return Robolectric.buildIntentService(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.class).create().get();
    }

    private Audioplayer_1625710869_bfb160fbc3_PlaylistManager run(Intent intent) {
        return run(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.class, intent);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, ctx, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.class)
                .putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    /** EXPAND from the four sample arrays, saved after. */
    private static Intent expand(Intent intent) {
        // The four resource arrays the sample playlist comes from; save-after-expanding makes
        // EXPAND broadcast PLAYLIST_SAVED as well as PLAYLIST_EXPANDED.
        return intent.putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** The top-level playlist, made as the player makes it: metadata, no tracks. */
    private static Playlist top() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Sample");
        expander.description = "About";
        expander.author = "Author";
        expander.imageUrl = "https://example.com/art.png";
        expander.copyright = "(c)";
        return expander.build();
    }

    /** What EXPAND makes of top(): its id and metadata, one track per entry of the arrays. */
    private void assertExpanded(Playlist p) {
        assertEquals(asList("p1", "Sample", "About", "Author", "https://example.com/art.png", "(c)"),
                asList(p.id, p.title, p.description, p.author, p.imageUrl, p.copyright));
        List<String> paths = new ArrayList<>(), descriptions = new ArrayList<>(), types = new ArrayList<>();
        for (AudioItem item : p.tracks) {
            paths.add(item.path);
            descriptions.add(item.description);
            types.add(item.type);
        }
        assertEquals(asList(ctx.getResources().getStringArray(R.array.playlist_files)), paths);
        assertEquals(asList(ctx.getResources().getStringArray(R.array.playlist_descriptions)), descriptions);
        assertEquals(asList(ctx.getResources().getStringArray(R.array.playlist_track_types)), types);
        // Makes sure the sample arrays include at least one file and one stream.
        assertTrue(types.contains(AudioItem.TYPE_FILE) && types.contains(AudioItem.TYPE_STREAM));
        // Checks one title too, by position, since the list checks above do not cover titles.
        assertEquals(ctx.getResources().getStringArray(R.array.playlist_titles)[3], p.tracks.get(3).title);
    }

    /** Saves a one-track playlist to FILE through SAVE; afterwards nothing is loaded. */
    private void saved() {
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Sample").addTracks(
                new String[] {"https://example.com/a.mp3"}, new String[] {"A"}, new String[] {"a"}, new String[] {"file"}).build());
        // SAVE writes the current static playlist, so it must be set first.
        run(intent("SAVE"));
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(null);
        // Delivers the SAVE broadcasts before clearing them, so they cannot show up in the test's
        // own list later.
        broadcasts();
        received.clear();
    }

    @Test
    public void loadOfASavedPlaylistIsFresh() {
        saved();
        // createLoadIntent sets no maximum age, so any saved file counts as fresh.
        run(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(ctx, FILE));
        assertEquals(asList("PLAYLIST_LOADED"), broadcasts());
        // The loaded broadcast carries the playlist id.
        assertEquals("p1", received.get(0).getStringExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        assertEquals("A", Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        run(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(ctx, "missing.json"));
        // A missing file is not an error broadcast but PLAYLIST_NOT_LOADED with status NOT_FOUND,
        // and the static playlist stays null.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        assertNull(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStaleButCreateLoadIntentTakesAnyAge() throws InterruptedException {
        saved();
        // Waits 20 ms, so the file is already older than the 10 ms maximum age passed next.
        Thread.sleep(20);
        run(intent("LOAD").putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        run(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(ctx, FILE));
        // The stale load broadcasts PLAYLIST_NOT_LOADED with STALE; the later load, with no age
        // limit, loads the same file.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts());
    }

    @Test
    public void loadWithNoFilenameIsAnError() {
        // Replaces the default filename, so this LOAD is given no file name.
        run(intent("LOAD").putExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_FILENAME, ""));
        assertEquals(asList("ERROR ERROR_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
    }

    @Test
    public void expandFromTheArraysSavesAPlaylistThatLoadsBack() {
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(top());
        run(expand(intent("EXPAND")));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("p1", received.get(0).getStringExtra(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        assertExpanded(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist());
        // The expanded playlist is the same object AudioService holds in its static field, which
        // is private and read by reflection.
        assertSame(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(null);
        // Loading the saved file back gives the same id, metadata and tracks.
        run(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(ctx, FILE));
        assertExpanded(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandWithNothingLoadedIsAnError() {
        // EXPAND needs a current playlist to expand; with none it reports ERROR_EXPANDING and
        // writes no file, even though saving was asked for.
        run(expand(intent("EXPAND")));
        assertEquals(asList("ERROR ERROR_EXPANDING"), broadcasts());
        assertFalse(new File(ctx.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndWithoutOneIsAnError() {
        // With no current playlist, SAVE reports ERROR_SAVING.
        run(intent("SAVE"));
        assertEquals(asList("ERROR ERROR_SAVING"), broadcasts());
        saved();
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        run(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(ctx, FILE));
        assertEquals("p1", Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist().id);
    }

    /** isSaving, isLoading, isExpanding. */
    private List<Boolean> queries() {
        return asList(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.isSaving(ctx),
                Audioplayer_1625710869_bfb160fbc3_PlaylistManager.isLoading(ctx), Audioplayer_1625710869_bfb160fbc3_PlaylistManager.isExpanding(ctx));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        // The status is a string under the key STATUS in preferences named after the player's
        // manager class.
        SharedPreferences prefs = ctx.getSharedPreferences(
                "net.mivorio.dev341420.app413745.Audioplayer_1625710869_bfb160fbc3.PlaylistManager", Context.MODE_PRIVATE);
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING makes all three queries true, while SAVING makes only isSaving true; after a
        // completed save all three are false.
        assertEquals(asList(true, true, true), queries());
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertEquals(asList(true, false, false), queries());
        saved();
        assertEquals(asList(false, false, false), queries());
    }

    @Test
    public void cancelDiscardsTheLoadOfItsService() {
        saved();
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager service = service();
        // The cancel reaches this instance before the load, as it would while the job is queued,
        // so the load is dropped.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        service.onHandleIntent(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(ctx, FILE));
        assertEquals(asList("ERROR CANCELLED_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        // The cancelled load leaves the static playlist null, even though the file exists.
        assertNull(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFileThatIsNoPlaylistIsNotLoaded() throws Exception {
        // A file the loader cannot parse as a playlist.
        Files.write(new File(ctx.getFilesDir(), FILE).toPath(), "not a playlist".getBytes());
        run(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.createLoadIntent(ctx, FILE));
        // the loader failed without an exception
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
        assertEquals(asList(false, false, false), queries());
        assertNull(Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelReachesTheExpanderAndTheExpandQueuedAfterIt() {
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(top());
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager service = run(expand(intent("EXPAND")));
        Playlist expanded = Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist();
        // A cancel sent after one expand has finished still cancels the next expand handled by the
        // same instance.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        service.onHandleIntent(expand(intent("EXPAND")));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(ctx));
        // The cancelled expand leaves the playlist from the first expand in place, the same
        // object.
        assertSame(expanded, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * EXPAND after a CANCEL, EXPAND with save-after (AudioService then has the expanded playlist),
     * LOAD of the saved file, of a file that is no playlist and of a missing one, through another
     * manager: its own action prefix, load intent, static playlist and status store.
     */
    private <T extends IntentService> void roundTrip(Class<T> cls, String prefix, BiFunction<Context, String, Intent> loadIntent,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) throws Exception {
        // Adds a receiver for this manager's prefix next to the player's one, so broadcasts under
        // either prefix are recorded.
        listen(prefix);
        setCurrent.accept(top());
        IntentServiceController<T> cancelled = Robolectric.buildIntentService(cls, expand(new Intent(prefix + "action.EXPAND", null, ctx, cls))).create();
        // The cancel arrives before the queued expand is handled, which gives the first broadcast,
        // ERROR CANCELLED_EXPANDING.
        cancelled.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, ctx, cls), 0, 1);
        cancelled.handleIntent();
        run(cls, expand(new Intent(prefix + "action.EXPAND", null, ctx, cls)));
        // Like the player's manager, this one shares the expanded playlist object with
        // AudioService.
        assertSame(current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        setCurrent.accept(null);
        run(cls, loadIntent.apply(ctx, FILE));
        // Read through the manager's own status accessor, which the test is given as a function of
        // the context.
        assertEquals(PlaylistStatus.FRESH, status.apply(ctx));
        assertExpanded(current.get());
        Files.write(new File(ctx.getFilesDir(), "other.json").toPath(), "not a playlist".getBytes());
        run(cls, loadIntent.apply(ctx, "other.json"));
        run(cls, loadIntent.apply(ctx, "missing.json"));
        // Six broadcasts in order: the cancelled expand, the expand and its save, the load, the
        // unreadable file and the missing file.
        assertEquals(asList("ERROR CANCELLED_EXPANDING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        for (Intent i : received) {
            // Every recorded broadcast has this manager's prefix, so none came through the
            // player's receiver under the player's prefix.
            assertTrue(i.getAction().startsWith(prefix));
        }
        // The status left is that of the last job, the load of the missing file.
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(ctx));
    }

    @Test
    public void manager47407e7c3b() throws Exception {
        // Each manager names its prefix getter and its static playlist and status accessors
        // differently, so they are passed in as method references.
        roundTrip(Audioplayer_1625710868_47407e7c3b_PlaylistManager.class, Audioplayer_1625710868_47407e7c3b_PlaylistManager.getActionPrefix(),
                Audioplayer_1625710868_47407e7c3b_PlaylistManager::createLoadIntent, Audioplayer_1625710868_47407e7c3b_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1625710868_47407e7c3b_PlaylistManager::getLoadedPlaylist, Audioplayer_1625710868_47407e7c3b_PlaylistManager::getStatus);
    }

    @Test
    public void managerF29d1b5c8e() throws Exception {
        roundTrip(Audioplayer_1625710868_f29d1b5c8e_PlaylistManager.class, Audioplayer_1625710868_f29d1b5c8e_PlaylistManager.getPrefix(),
                Audioplayer_1625710868_f29d1b5c8e_PlaylistManager::createLoadIntent, Audioplayer_1625710868_f29d1b5c8e_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1625710868_f29d1b5c8e_PlaylistManager::getCurrentPlaylist, Audioplayer_1625710868_f29d1b5c8e_PlaylistManager::getStatus);
    }

    @Test
    public void manager30f8ec60b9() throws Exception {
        roundTrip(Audioplayer_1625710869_30f8ec60b9_PlaylistManager.class, Audioplayer_1625710869_30f8ec60b9_PlaylistManager.getActionPrefix(),
                Audioplayer_1625710869_30f8ec60b9_PlaylistManager::createLoadIntent, Audioplayer_1625710869_30f8ec60b9_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1625710869_30f8ec60b9_PlaylistManager::getCurrentPlaylist, Audioplayer_1625710869_30f8ec60b9_PlaylistManager::readStatus);
    }

    @Test
    public void manager90664ada53() throws Exception {
        roundTrip(Audioplayer_1625710869_90664ada53_PlaylistManager.class, Audioplayer_1625710869_90664ada53_PlaylistManager.getActionPrefix(),
                Audioplayer_1625710869_90664ada53_PlaylistManager::createLoadIntent, Audioplayer_1625710869_90664ada53_PlaylistManager::setSharedPlaylist,
                Audioplayer_1625710869_90664ada53_PlaylistManager::getSharedPlaylist, Audioplayer_1625710869_90664ada53_PlaylistManager::loadStatus);
    }

    @Test
    public void manager967768a9a8() throws Exception {
        roundTrip(Audioplayer_1625710869_967768a9a8_PlaylistManager.class, Audioplayer_1625710869_967768a9a8_PlaylistManager.getPrefix(),
                Audioplayer_1625710869_967768a9a8_PlaylistManager::createLoadIntent, Audioplayer_1625710869_967768a9a8_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1625710869_967768a9a8_PlaylistManager::getCurrentPlaylist, Audioplayer_1625710869_967768a9a8_PlaylistManager::readStatus);
    }

    @Test
    public void managerE76b68e5bf() throws Exception {
        roundTrip(Audioplayer_1625710870_e76b68e5bf_PlaylistManager.class, Audioplayer_1625710870_e76b68e5bf_PlaylistManager.getActionPrefix(),
                Audioplayer_1625710870_e76b68e5bf_PlaylistManager::createLoadIntent, Audioplayer_1625710870_e76b68e5bf_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1625710870_e76b68e5bf_PlaylistManager::getCurrentPlaylist, Audioplayer_1625710870_e76b68e5bf_PlaylistManager::getStatus);
    }
}
