/*
 * Tests AudioCacheService through the AudioCacheManager its binder returns and through intents
 * passed straight to onStartCommand. setUp builds the service and a local HTTP server, and
 * registers a receiver that turns each AudioCache broadcast into a short event string and records
 * the download notification's progress at each downloader progress broadcast. drain idles the main
 * looper and then runs, one by one, each service started meanwhile, so a queued download finishes
 * within the test thread before the assertions. Tests then compare the event order, the files left
 * in the cache directory and the foreground notification state.
 */
package net.mivorio.dev341420.app413745;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService through a bound client and its intents, with its helper services run as they
 * are started and a real download from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action and extra name the tests build, as in X + "extra.FROM_URI".
     */
    private static final String X = "net.mivorio.dev341420.app413745.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cleared by events() after each read; progress is never cleared, so it holds every value of
     * the test.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private CacheTestServer server;
    private AudioCacheService service;
    private AudioCacheManager cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // The background part of each AsyncTask then runs inline on the calling thread, so the
        // work it does is finished by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the broadcast manager is static: a fresh one, without the receivers of earlier tests' services
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A new server per test, so its latches and recorded Accept headers start fresh.
        server = new CacheTestServer();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder hands over the manager, and most tests drive the cache through it rather than
        // through intents.
        cache = ((ServiceBinder<AudioCacheManager>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // AudioCache broadcasts as "DOWNLOADED", "status:QUEUED", ...; and, registered after the
        // service's own receiver, the notification's progress at each downloader PROGRESS
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("PROGRESS")) {
                    // The value kept is what the service's own receiver wrote on the notification,
                    // so the tests check the notification and not the broadcast's extras.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                    progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                } else {
                    // For example, a STATUS_CHANGE carrying QUEUED is kept as "status:QUEUED", and
                    // ".AudioCache.broadcast.DOWNLOADED" as "DOWNLOADED", the text after the last
                    // dot.
                    events.add(action.endsWith("STATUS_CHANGE") ? "status:" + intent.getStringExtra(X + "extra.STATUS") : action.substring(action.lastIndexOf('.') + 1));
                }
            }
        };
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        // An intent filter rejects an intent that carries a category the filter lacks, so
        // broadcasts sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // A second filter for the same receiver, so AudioCache events and downloader progress are
        // recorded in one list each, in the order they arrive.
        filter = new IntentFilter();
        for (String action : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> events() {
        // Copies and then clears, so each call returns only what happened since the previous call.
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    // Runs the main looper and each service started meanwhile (all IntentServices), until none is left.
    @SuppressWarnings("unchecked")
    private void drain() throws Exception {
        // The first idle delivers pending broadcasts and posted work, which may start services,
        // before the queue of started services is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes the next started intent, builds its service by class name, handles the
        // intent and destroys the service, then idles the looper so its broadcasts, and any
        // services they start, are processed. The loop ends once no started service is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Robolectric.buildIntentService((Class<IntentService>) Class.forName(i.getComponent().getClassName()), i).create().handleIntent().destroy();
        }
    }

    /**
     * Returns the URI of a file already fully downloaded, with its events dropped, so the test
     * sees only what its own steps cause.
     */
    private String downloaded(String path) throws Exception {
        String uri = server.url(path);
        cache.download(uri);
        drain();
        events.clear();
        return uri;
    }

    @Test
    public void downloadIntentDownloadsToTheItemsPathAndAutoplays() throws Exception {
        String uri = server.url("/a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // A DOWNLOAD intent with autoplay, sent as start id 1, as the system would deliver it.
        service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The foreground notification is raised as soon as the download is queued, before any
        // helper service has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        drain();
        assertEquals(asList("status:QUEUED", "status:DOWNLOADING", "DOWNLOADING", "status:DOWNLOADED", "DOWNLOADED"), events());
        // A single progress update, at which the notification already shows the whole 3000-byte
        // body.
        assertEquals(asList(3000), progress);
        assertArrayEquals(CacheTestServer.body(3000), Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        assertTrue(cache.isCached(uri));
        // The autoplay PendingIntent was sent once the file was in place; its broadcast is the
        // first one the application saw.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // the file exists: nothing is fetched, and the notification is not raised again
        assertTrue(cache.download(uri));
        // Only the looper is idled: a cached file must not start any service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("status:READY", "ALREADY_IN_CACHE"), events());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeOrHttpErrorEndsInErrorWithNoFile() throws Exception {
        // Both a body served as text/html and a 404 must take the same path to ERROR.
        for (String uri : asList(server.url("/page.mp3"), server.url("/gone.mp3"))) {
            cache.download(uri);
            drain();
            assertEquals(asList("status:QUEUED", "status:DOWNLOADING", "DOWNLOADING", "status:ERROR", "ERROR"), events());
            // An empty cache directory shows that no partial file was left behind.
            assertEquals(0, new File(cache.getCacheDirectory()).list().length);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void offlineQueuesNothing() {
        // No active network stands for being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/a.mp3")));
        assertFalse(cache.hasItem(server.url("/a.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadOfARunningDownloadLeavesNoFile() throws Exception {
        String uri = server.url("/slow.mp3");
        cache.download(uri);
        // Takes the downloader's start intent without running it, so the test controls when and on
        // which thread it runs.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download runs on its own thread because the server holds back most of the /slow.mp3
        // body, which leaves the test thread free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Returns once the first 1000 bytes have been sent, so the download is under way when the
        // cancel arrives.
        server.requested.await();
        shadowOf(Looper.getMainLooper()).idle();
        // cancelDownload starts the downloader with a cancel intent, which is handed below to the
        // running instance, as the system would deliver it to a live service.
        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the rest of the body go, so the worker's loop can notice the cancel and end.
        server.release.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancel ends the item as CANCELLED and not as ERROR, and removes the partial file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(events().contains("ERROR"));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheFile() throws Exception {
        String uri = downloaded("/a.mp3");
        File file = new File(cache.getPath(uri));
        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", uri), 0, 1);
        drain();
        assertEquals(asList("status:READY", "DELETED"), events());
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void switchFileSavesTheMapAndLoadsTheOther() throws Exception {
        // The query string makes a URI distinct from "/a.mp3", while the server, matching only the
        // path, still sends the same body.
        String earlier = downloaded("/a.mp3?0");
        cache.switchFile("one.cache");
        String uri = downloaded("/a.mp3");
        assertTrue(cache.isCached(earlier)); // the first switch keeps what the map held
        cache.switchFile("two.cache");
        drain();
        assertEquals(asList("SAVED", "ERROR"), events()); // two.cache has no file yet
        assertFalse(cache.hasItem(uri));
        cache.switchFile("one.cache");
        assertTrue(cache.isCached(uri));
        cache.switchFile("two.cache");
        drain();
        AudioCacheService.putCacheMap("one.cache", null); // as after a restart: only the file is left
        cache.switchFile("one.cache");
        drain();
        assertTrue(events().contains("LOADED"));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void saveAndLoadCacheIntents() throws Exception {
        cache.switchFile("s.cache");
        String uri = downloaded("/a.mp3");
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        drain();
        assertEquals(asList("SAVED"), events());
        // Marks the item as not cached in memory only; the saved file still records it as cached.
        cache.setItemFlag(uri, false);
        service.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 2);
        drain();
        assertEquals(asList("LOADED"), events());
        assertTrue(cache.isCached(uri)); // the file's cached item is kept over the uncached one
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherFileAndDeletesIt() throws Exception {
        cache.switchFile("m2.cache");
        String uri = downloaded("/a.mp3");
        cache.switchFile("m1.cache");
        // Adds an item to m1 only, so the merge must keep it next to the items taken from m2.
        cache.setItemIndex("u1", 0);
        drain();
        events.clear();
        cache.mergeAndDelete("m2.cache");
        drain();
        assertEquals(asList("LOADED"), events());
        assertTrue(cache.isCached(uri));
        assertTrue(cache.hasItem("u1"));
        assertFalse(app.getFileStreamPath("m2.cache").exists());
        // With m2's file gone, a second merge starts no service.
        cache.mergeAndDelete("m2.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        cache.switchFile("d1.cache");
        drain();
        String uri = server.url("/a.mp3");
        // Queued while d1 is current; the switch below happens before the download has run.
        cache.download(uri);
        cache.switchFile("d2.cache");
        drain();
        assertTrue(events().contains("DOWNLOADED"));
        // The download finished after the switch, so d2 does not get the item, and the check below
        // shows d1 does.
        assertFalse(cache.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheService.putCacheMap("d1.cache", null);
        cache.switchFile("d1.cache");
        drain();
        assertTrue(cache.isCached(uri));
        assertTrue(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void itemPastCapacityEvictsTheOldestAndDeletesItsFile() throws Exception {
        String undeletable = downloaded("/a.mp3");
        File folder = new File(cache.getPath(undeletable));
        // The cached file is replaced by a non-empty folder, which File.delete cannot remove; its
        // eviction is expected to broadcast ERROR.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "x").createNewFile());
        String uri = downloaded("/a.mp3?2");
        File file = new File(cache.getPath(uri));
        // Adding getDefaultCacheSize new items after the two downloads pushes both earlier items
        // out, as the assertions below check: ERROR for the folder, then DELETED for the real
        // file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setItemIndex("u" + i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("ERROR", "DELETED"), events());
        assertFalse(cache.hasItem(undeletable) || cache.hasItem(uri));
        assertFalse(file.exists());
    }
}
