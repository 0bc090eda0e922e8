/*
 * Tests FileDownloader on its own by starting it with intents that carry a source URI, a target
 * path, an Accept header and optional overwrite and timestamp extras. setUp resets the shared
 * LocalBroadcastManager and registers one receiver that keeps every FileDownloader broadcast
 * intent; events idles the main looper, reduces those intents to the last segment of their action,
 * and clears them. Each test checks the broadcast order, the file written and the Accept headers
 * the server received.
 */
package net.mivorio.dev341420.app413745;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * FileDownloader on its own, started with its intents, downloading from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "net.mivorio.dev341420.app413745.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every test writes into the app's files directory, which the cancel test expects to be empty
     * once the partial file is removed.
     */
    private final File file = new File(app.getFilesDir(), "a.mp3");
    private CacheTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new CacheTestServer();
        // The broadcast manager instance is static, so it is reset to keep receivers registered by
        // earlier tests from seeing these broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String path) {
        return new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", server.url(path))
                .putExtra(X + "extra.TO_PATH", file.getPath()).putExtra(X + "extra.ACCEPT_HEADER", "audio/*");
    }

    private void run(Intent request) {
        // Runs one request start to finish on the test thread.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
    }

    // the actions broadcast since the last call, as "DOWNLOADED", ...
    private List<String> events() {
        // LocalBroadcastManager delivers through the main looper, so broadcasts reach the receiver
        // only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>();
        for (Intent i : broadcasts) {
            seen.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return seen;
    }

    @Test
    public void downloadBroadcastsProgressEachBufferAndTheFile() throws Exception {
        run(request("/big.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first progress comes after at least 2,097,152 bytes and fewer than twice that, so
        // 5,000,000 bytes yield three PROGRESS broadcasts, the third at the full size.
        long first = broadcasts.get(1).getLongExtra(X + "extra.PROGRESS_BYTES", 0);
        assertTrue(first >= 2097152 && first < 2 * 2097152);
        assertEquals(5000000L, broadcasts.get(3).getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(5000000L, broadcasts.get(3).getLongExtra(X + "extra.TOTAL_BYTES", 0));
        // DOWNLOADED carries the path the file was written to.
        assertEquals(file.getPath(), broadcasts.get(4).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), events());
        assertArrayEquals(CacheTestServer.body(5000000), Files.readAllBytes(file.toPath()));
        // A single request, carrying the Accept header taken from the extra.
        assertEquals(asList("audio/*"), server.accepts);
    }

    @Test
    public void overwriteFalseKeepsAnExistingFile() throws Exception {
        Files.write(file.toPath(), "old".getBytes());
        // With overwrite off and the file present, DOWNLOADED is broadcast without any request and
        // the old contents stay.
        run(request("/a.mp3").putExtra(X + "extra.OVERWRITE", false));
        assertEquals(asList("DOWNLOADED"), events());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertTrue(server.accepts.isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownloadOfItsUriUnlessOlder() throws Exception {
        Intent request = request("/slow.mp3").putExtra(X + "extra.TIMESTAMP", 1000L);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the download is running, with the first 1000 bytes received.
        server.requested.await();
        assertEquals(asList("DOWNLOADING"), events());
        List<List<String>> answers = new ArrayList<>();
        // the last has no extras: it stops whatever runs
        for (Object[] cancel : new Object[][] {{"/a.mp3", 2000L}, {"/slow.mp3", 500L}, {"/slow.mp3", 2000L}, {}}) {
            Intent intent = new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            if (cancel.length > 0) {
                intent.putExtra(X + "extra.FROM_URI", server.url((String) cancel[0])).putExtra(X + "extra.TIMESTAMP", (Long) cancel[1]);
            }
            downloader.onStartCommand(intent, 0, 2);
            // IntentService then queues the intent to onHandleIntent as well
            downloader.onHandleIntent(intent);
            answers.add(events());
        }
        assertEquals(asList(asList(), asList(), asList("CANCELLED"), asList("CANCELLED")), answers);
        // Lets the held bytes through so the worker returns; after the cancel it sends nothing
        // more, and the partial file is removed.
        server.release.countDown();
        worker.join();
        assertEquals(asList(), events());
        assertEquals(0, app.getFilesDir().list().length);
        // the next download of the same service is not cancelled
        downloader.onHandleIntent(request("/a.mp3"));
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events());
    }

    @Test
    public void missingParametersGiveError() {
        // A null target path must end in ERROR with the invalid-parameters message, before any
        // request is made.
        run(request("/a.mp3").putExtra(X + "extra.TO_PATH", (String) null));
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(asList("ERROR"), events());
        assertTrue(server.accepts.isEmpty());
    }
}
