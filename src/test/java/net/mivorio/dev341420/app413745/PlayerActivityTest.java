/*
 * Runs the player activity end to end under Robolectric, against an HTTP server on the loopback
 * address. The test runs the services the activity starts itself, on the main looper. It reads its
 * results from the track rows, the alert and progress dialogs, toasts, the shadow MediaPlayer and
 * the audio service's foreground notification. setUp clears the static playlist and the cache map,
 * gives every media source a fixed duration and keeps the latest MediaPlayer created. It also
 * binds one AudioCacheService instance, so the activity and the test share its paths. Each test
 * either starts with the bundled sample playlist or first writes its own playlist to the player's
 * file, then taps or long-presses rows and drives the started services.
 */
package net.mivorio.dev341420.app413745;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    // the test playlist's tracks, served by the test's server (all but the stream)
    private static final String[] NAMES = {"tagged.mp3", "plain.mp3", "slow.mp3", "missing.mp3", "empty.mp3", "live"};
    /**
     * The indexes follow the order of NAMES, which is also the order of the tracks in the test
     * playlist, so each one is an adapter position too.
     */
    private static final int TAGGED = 0, PLAIN = 1, SLOW = 2, MISSING = 3, EMPTY = 4, LIVE = 5;
    /**
     * Every served body is these 4000 bytes, so a finished download must match this array exactly.
     */
    private static final byte[] AUDIO = new byte[4000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Holds back the rest of the slow track; it is released either by the cancel test or by
     * tearDown.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1625710869_bfb160fbc3> player;
    private ServiceController<AudioService> audioService;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() throws IOException {
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("sample-playlist.cache", null);
        // Every data source reports a 600000 ms duration and no preparation delay, so prepare and
        // start complete at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Keeps the most recently created MediaPlayer, which is the one assertPlaying inspects.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> mediaPlayer = mp);
        // Port 0 lets the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            if (name.equals("missing.mp3")) {
                // Declares no body, so the missing track fails the request.
                exchange.sendResponseHeaders(404, -1);
            } else if (name.equals("empty.mp3")) {
                // A 200 with no body, so the empty track has no audio to read.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // The full 4000-byte length is declared, but the body goes out in two writes: 1000
                // bytes, then the other 3000.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    // the slow track's rest comes once the test lets it
                    if (name.equals("slow.mp3")) slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (IOException | InterruptedException ignored) {
                }
            }
            exchange.close();
        });
        server.start();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind to the cache service's component gets this instance's binder, so the activity's
        // cache and the test's cache object are the same.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        // Frees a server thread that may still be waiting for the slow track, so stop does not
        // leave it blocked for up to 10 seconds.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(int track) {
        // Only the stream points at port 1, outside the test's server; its URL is only handed to
        // the shadow MediaPlayer.
        return NAMES[track].equals("live") ? "http://127.0.0.1:1/live" : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + NAMES[track];
    }

    /** The test playlist, saved in the player's file, so that the player loads it. */
    private void startWithTestPlaylist() throws Exception {
        String[] urls = new String[NAMES.length], types = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            urls[i] = url(i);
            // Only the last track is a stream; all the others are downloadable files.
            types[i] = i == LIVE ? "stream" : "file";
        }
        // The names serve as both titles and descriptions, so each row's title is its file name.
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test playlist").addTracks(urls, NAMES, NAMES, types).build();
        // Written to the file the player reads on start, before the activity is built.
        new Playlist.PlaylistLoader(playlist).write(app, "playlist.json");
        start();
    }

    private void start() throws Exception {
        // setup creates, starts and resumes the activity; drive then runs whatever services that
        // started.
        player = Robolectric.buildActivity(Audioplayer_1625710869_bfb160fbc3.class).setup();
        drive();
    }

    /** Runs the services the app started, one intent at a time, as Android would. */
    @SuppressWarnings("unchecked")
    private void drive() throws Exception {
        idle();
        // Takes the started services one at a time and idles after each one, so a service started
        // by an earlier one is also run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                continue;  // Robolectric lists the bind too; the test's instance is bound
            } else if (type == AudioService.class) {
                // Only the first intent builds the service; later intents reuse the same
                // controller, so one AudioService receives every start command, as a running
                // service would.
                audioService = (audioService == null ? Robolectric.buildService(AudioService.class, intent).create() : audioService.withIntent(intent)).startCommand(0, 0);
            } else {
                // Any other service is run as an IntentService, by calling its handler on this
                // thread.
                handle(type, intent);
            }
        }
    }

    /** One instance a service, made on the main thread. */
    private Service service(Class<? extends Service> type) {
        // computeIfAbsent keeps one instance per class, so a cancel sent to the downloader reaches
        // the same object that is running the download.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private void handle(Class<? extends Service> type, Intent intent) throws Exception {
        Service service = service(type);
        // onHandleIntent is protected, so it is called through reflection.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private void idle() {
        // Advances the clock by 20 ms and runs every main-looper task that falls due, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, each with a 10 ms sleep and an idle, so background threads can
        // finish; if the condition still fails, the assertion below fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView tracks() {
        return player.get().findViewById(R.id.tracks);
    }

    private View row(int track) {
        idle();
        RecyclerView tracks = tracks();
        // laid out at once, with the cache's latest statuses
        tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 480, 2000);
        return tracks.findViewHolderForAdapterPosition(track).itemView;
    }

    private String status(int track) {
        return ((TextView) row(track).findViewById(R.id.track_status)).getText().toString();
    }

    /** Long-presses the track and chooses the menu entry (none: closes the menu); returns the menu's entries. */
    private String[] choose(int track, String entry) {
        row(track).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String[] entries = new String[menu.getItems().length];
        for (int i = 0; i < entries.length; i++) entries[i] = menu.getItems()[i].toString();
        // Picks the entry by its label; with no entry, the menu is dismissed instead, and only its
        // list of entries is returned.
        if (entry != null) menu.clickOnItem(Arrays.asList(entries).indexOf(entry));
        else ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return entries;
    }

    private void assertPlaying(String source, String notificationTitle) {
        // Compares data sources, so a cached track must be playing from its file path and a stream
        // from its URL.
        assertEquals(DataSource.toDataSource(source), shadowOf(mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        Notification notification = shadowOf(audioService.get()).getLastForegroundNotification();
        // The title combines the track title and the playlist title, for example tagged.mp3 — Test
        // playlist.
        assertEquals(notificationTitle, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** The info dialog 2 shows, once the lookup has ended: title, artist, album, genre, comment, path. */
    private String[] trackInfo(int track) throws InterruptedException {
        choose(track, "Track info");
        // The lookup first shows a progress dialog; the info dialog is the one with a path field,
        // so the wait is for that view to appear.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.info_path) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String[] fields = new String[6];
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_path};
        for (int i = 0; i < 6; i++) fields[i] = ((TextView) info.findViewById(ids[i])).getText().toString();
        info.dismiss();
        return fields;
    }

    @Test
    public void playlistIsExpandedAndSavedOnFirstStartThenLoadedFromItsFile() throws Exception {
        // No playlist file exists yet, so the player expands the bundled sample playlist, which
        // has four tracks.
        start();
        TextView title = player.get().findViewById(R.id.playlist_title);
        assertEquals("Sample playlist", title.getText().toString());
        assertEquals(4, tracks().getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) row(0).findViewById(R.id.track_title)).getText().toString());
        assertEquals("Not downloaded", status(0));
        // The fourth sample track is a stream, so it shows Stream instead of a download status.
        assertEquals("Stream", status(3));
        // the artwork, loaded by Glide, which the manifest's GlideConfiguration set to full colour
        ImageView artwork = player.get().findViewById(R.id.playlist_artwork);
        await(() -> artwork.getDrawable() != null);
        // Glide keeps its decode format in a private field, so the field is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
        // The first start expands the playlist and then saves it, so the stored status is SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("playlist.json").exists());

        player.pause().stop().destroy();
        // Clearing the static playlist makes the second start read the saved file, which leaves
        // the status FRESH.
        Audioplayer_1625710869_bfb160fbc3_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1625710869_bfb160fbc3_PlaylistManager.readStatus(app));
        assertEquals(4, tracks().getAdapter().getItemCount());
        assertEquals("Sample playlist", ((TextView) player.get().findViewById(R.id.playlist_title)).getText().toString());
    }

    @Test
    public void tappedTrackDownloadsThenPlays() throws Exception {
        startWithTestPlaylist();
        row(TAGGED).performClick();
        // Peeking leaves the downloader's intent queued, so drive still runs it.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        drive();
        assertEquals("Downloaded", status(TAGGED));
        String path = cache.getPath(url(TAGGED));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertPlaying(path, "tagged.mp3 — Test playlist");
    }

    @Test
    public void cachedTrackAndStreamPlayAtOnce() throws Exception {
        startWithTestPlaylist();
        row(TAGGED).performClick();
        drive();
        // Clearing the captured player makes the next assertion fail unless a new MediaPlayer is
        // created for the second tap.
        mediaPlayer = null;
        row(TAGGED).performClick();
        // Once cached, the tap goes straight to AudioService without another download.
        assertEquals(AudioService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        drive();
        assertPlaying(cache.getPath(url(TAGGED)), "tagged.mp3 — Test playlist");

        row(LIVE).performClick();
        drive();
        assertPlaying(url(LIVE), "live — Test playlist");
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        startWithTestPlaylist();
        row(SLOW).performClick();
        assertEquals("Queued", status(SLOW));
        // The download intent is taken off the queue so that the test can run it on its own
        // thread.
        Intent download = shadowOf(app).getNextStartedService();
        // The instance is made here, on the main thread, before the worker thread calls handle
        // with it.
        service(FileDownloader.class);
        // Runs the slow download off the main thread, so the test can keep idling and reading
        // statuses while the server is blocked.
        Thread downloader = new Thread(() -> {
            try {
                handle(FileDownloader.class, download);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        downloader.start();
        await(() -> status(SLOW).equals("Downloading"));

        assertArrayEquals(new String[] {"Track info", "Cancel download"}, choose(SLOW, "Cancel download"));
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel reaches the running download's own instance through onStartCommand, here with
        // start id 2.
        service(FileDownloader.class).onStartCommand(cancel, 0, 2);
        // Releases the rest of the body, so the blocked download can return and the thread can be
        // joined.
        slowRelease.countDown();
        downloader.join();
        idle();
        assertEquals("Download cancelled", status(SLOW));
        // After a cancel, no file is left at the cache path.
        assertFalse(new File(cache.getPath(url(SLOW))).exists());
        // With the download gone, the menu offers only Track info.
        assertArrayEquals(new String[] {"Track info"}, choose(SLOW, null));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        startWithTestPlaylist();
        row(PLAIN).performClick();
        drive();
        File file = new File(cache.getPath(url(PLAIN)));
        assertTrue(file.exists());

        assertArrayEquals(new String[] {"Track info", "Delete download"}, choose(PLAIN, "Delete download"));
        // The deletion finishes asynchronously, so the test waits for the status to change.
        await(() -> status(PLAIN).equals("Not downloaded"));
        assertFalse(file.exists());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheFile() throws Exception {
        startWithTestPlaylist();
        // The lookup of an uncached track reads the cache's temp path, so the fake tags are
        // registered for that path.
        String temp = cache.getTempPath(url(TAGGED));
        ShadowMediaMetadataRetriever.addMetadata(temp, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(temp, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(temp, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // not cached: the lookup downloads the track to the cache's temp path
        assertArrayEquals(new String[] {"tagged.mp3", "An artist", "An album", "Jazz", "", url(TAGGED)}, trackInfo(TAGGED));
        // The temp download done for the lookup does not count as a download.
        assertEquals("Not downloaded", status(TAGGED));
    }

    @Test
    public void trackInfoIsBlankForAFileWithoutTagsAndForAStream() throws Exception {
        startWithTestPlaylist();
        // the cached file is read
        row(PLAIN).performClick();
        drive();
        assertArrayEquals(new String[] {"plain.mp3", "", "", "", "", url(PLAIN)}, trackInfo(PLAIN));
        // A stream has no tags to read: only its title and URL are filled.
        assertArrayEquals(new String[] {"live", "", "", "", "", url(LIVE)}, trackInfo(LIVE));
    }

    @Test
    public void trackInfoToastsWhenTheLookupFails() throws Exception {
        startWithTestPlaylist();
        for (int track : new int[] {MISSING, EMPTY}) {
            ShadowToast.reset();
            choose(track, "Track info");
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            // no dialog 2 after dialog 3 (Robolectric's removeDialog leaves dialog 3 showing)
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }
}
