/*
 * Tests the audio cache service end to end under Robolectric. A loopback HTTP server serves a full
 * track, an HTML page and a track that stalls halfway, and a local broadcast receiver records the
 * short name of each cache broadcast. Robolectric only records the services the cache service
 * starts, so the tests take each recorded start intent and run it with run(). They then poll with
 * await(), which idles the main looper, until a broadcast or status appears. The last tests drive
 * AudioCacheMap directly, and use an AudioCacheUpdater subclass that stops itself partway through
 * a file.
 */
package com.galberia.siminyimbozotempya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every cache broadcast action that recorder listens for; stripping it leaves short
     * names such as "DOWNLOADED" in broadcasts.
     */
    private static final String BROADCAST = "com.galberia.siminyimbozotempya.AudioCache.broadcast.";

    /**
     * Filled in setUp from a Random with a fixed seed, so every run serves and compares the same
     * bytes; /slow.mp3 sends the first 100,000 of them, then waits.
     */
    private final byte[] audio = new byte[200_000];
    /**
     * Counted down by the /slow.mp3 handler once the first half is flushed, so a test knows the
     * download is under way before it cancels it.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler before its second half; tearDown counts it down so no handler
     * thread stays parked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every service controller made from a recorded start; tearDown destroys them after the cache
     * service.
     */
    private final List<ServiceController<?>> workers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions built as BROADCAST plus a name pass the filter, so the substring is
            // always just the name.
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String tmpDir;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache dir; the host does that here.
        tmpDir = System.getProperty("java.io.tmpdir");
        // The old value is kept in tmpDir and put back in tearDown, so later tests in the same JVM
        // see the host's setting.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port; url() reads the chosen one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", ex -> respond(ex, "audio/mpeg", audio));
        server.createContext("/page.mp3", ex -> respond(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 200,000 bytes up front, so the client expects more than the first
            // half it receives before release.
            ex.sendResponseHeaders(200, audio.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(audio, 0, audio.length / 2);
                out.flush();
                halfSent.countDown();
                // The wait gives up after 10 s, so the handler still finishes if a test never
                // releases it.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length - audio.length / 2);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag that shutdownNow in tearDown sets on the pool's
                // threads.
                Thread.currentThread().interrupt();
            }
        });
        // With a pool, the stalled /slow.mp3 handler blocks one thread while other requests are
        // answered on others.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        IntentFilter filter = new IntentFilter();
        // The six names the tests wait for; a name left out here never reaches recorder, and an
        // await on it times out.
        for (String name : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED")) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only created, not started: each test gives the service its commands through controller
        // or direct method calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        controller.destroy();
        for (ServiceController<?> worker : workers) {
            worker.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        serverThreads.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void downloadCachesTrackThenAnswersAlreadyInCacheThenDeletes() throws Exception {
        String uri = url("/track.mp3");
        // The download request is delivered as a start command; the service answers it by
        // recording a FileDownloader start, which the next line runs.
        controller.withIntent(new Intent("com.galberia.siminyimbozotempya.AudioCache.action.DOWNLOAD")
                .putExtra("com.galberia.siminyimbozotempya.extra.FROM_URI", uri)).startCommand(0, 1);
        // run() asserts that the next recorded start is for FileDownloader before running it.
        run(FileDownloader.class);
        await(() -> broadcasts.contains("DOWNLOADED"));
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.path.endsWith(".mp3"));
        assertEquals(item.path, service.getItemPath(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));

        // A second request for a cached uri must be answered at once with ALREADY_IN_CACHE: no
        // service start and no foreground notification.
        service.download(uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        assertTrue(service.deleteCache(uri));
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(item.path).exists());
        assertFalse(service.isCached(uri));
        // Once the item is no longer cached, getItemPath falls back to the uri itself.
        assertEquals(uri, service.getItemPath(uri));
    }

    @Test
    public void cancelledRefusedAndFailedDownloadsLeaveNoFile() throws Exception {
        String running = url("/slow.mp3");
        String queued = url("/track.mp3");
        // The running download goes to /slow.mp3 and stalls halfway, so it is still in progress
        // when it is cancelled.
        service.download(running);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Each later call records a start that goes to the same FileDownloader with start ids 2, 3
        // and 4, the way starts reach a running service.
        service.download(queued);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The queued download is cancelled first, then the running one; each cancel reaches the
        // downloader as its own start.
        service.cancelDownload(queued);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        service.cancelDownload(running);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        // Releasing the stalled response after both cancels shows the cancelled download is
        // dropped even though its body could now complete.
        release.countDown();
        await(() -> service.getItem(running).status == CacheItem.Status.CANCELLED
                && service.getItem(queued).status == CacheItem.Status.CANCELLED);

        // /page.mp3 answers with an HTML content type, and /missing.mp3 has no context on the
        // server; both must end as ERROR.
        String refused = url("/page.mp3");
        String missing = url("/missing.mp3");
        service.download(refused);
        service.download(missing);
        // Each recorded start runs in a new FileDownloader, in the order the two downloads were
        // requested.
        run(FileDownloader.class);
        run(FileDownloader.class);
        await(() -> service.getItem(refused).status == CacheItem.Status.ERROR
                && service.getItem(missing).status == CacheItem.Status.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        for (String uri : Arrays.asList(running, queued, refused, missing)) {
            assertFalse(uri, service.isCached(uri));
        }
        // The cache directory must end empty: neither the half-read slow track nor the refused
        // page may leave a file.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void switchCacheSavesTheCacheAndLoadsItBack() throws Exception {
        String uri = url("/track.mp3");
        // Set on the service's current cache before any switch. a.cache has no file yet, so its
        // load broadcasts ERROR and the flag stays.
        service.setItemFlag("http://host/start-up.mp3", true);
        service.switchCache("a.cache");
        run(AudioCacheLoader.class);
        await(() -> broadcasts.contains("ERROR"));
        assertTrue(service.isCached("http://host/start-up.mp3"));
        service.setItemFlag(uri, true);
        service.setItemIndex(uri, 3);

        // Leaving a.cache first saves it with AudioCacheSaver, then loads b.cache, which does not
        // hold uri.
        service.switchCache("b.cache");
        run(AudioCacheSaver.class);
        await(() -> broadcasts.contains("SAVED"));
        run(AudioCacheLoader.class);
        assertFalse(service.isCached(uri));

        // Puts null under a.cache, so the flag and index checked after switching back must come
        // from the file saved at the earlier switch.
        AudioCacheService.putCache("a.cache", null);
        service.switchCache("a.cache");
        // Switching from b.cache saves b.cache, then loads a.cache from its file.
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        await(() -> broadcasts.contains("LOADED"));
        assertTrue(service.isCached(uri));
        // The index of 3 set before the save survives the round trip through the file.
        assertEquals(3, service.getItem(uri).index);
    }

    @Test
    public void mergeAndDeleteCacheFoldsTheFileInAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("http://host/other.mp3", "/music/other.mp3");
        other.setFlag("http://host/other.mp3", true);
        // Written straight to the app's files with its own map, so the merge reads a real file.
        other.save(app, "other.cache", new BasicCancelSignal());
        service.setItemFlag("http://host/own.mp3", true);

        service.mergeAndDeleteCache("other.cache");
        run(AudioCacheLoader.class);
        // The wait covers both the LOADED broadcast and the removal of other.cache.
        await(() -> broadcasts.contains("LOADED") && !app.getFileStreamPath("other.cache").exists());
        assertTrue(service.isCached("http://host/other.mp3"));
        assertEquals("/music/other.mp3", service.getItemPath("http://host/other.mp3"));
        // Items already in the service stay after the merge.
        assertTrue(service.isCached("http://host/own.mp3"));
    }

    @Test
    public void downloadForAnotherCacheIsMarkedInThatCacheFile() throws Exception {
        String uri = url("/track.mp3");
        // c.cache has no file, so its load ends with ERROR, as in the switch test.
        service.switchCache("c.cache");
        run(AudioCacheLoader.class);
        await(() -> broadcasts.contains("ERROR"));
        // The download is asked for while c.cache is current, and its start intent is held back,
        // so it runs only after the switch to d.cache.
        service.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        service.switchCache("d.cache");
        run(AudioCacheSaver.class);
        await(() -> broadcasts.contains("SAVED"));
        run(AudioCacheLoader.class);

        // Running the held download records an AudioCacheUpdater start; the test waits for that
        // start, then runs it.
        workers.add(Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        run(AudioCacheUpdater.class);
        await(() -> broadcasts.contains("DOWNLOADED"));
        // The finished track is marked in c.cache, the cache named when the download was asked
        // for, not in d.cache, which is current now.
        assertFalse(service.isCached(uri));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "c.cache", new BasicCancelSignal());
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(saved.getCachePath(uri)).toPath()));
    }

    @Test
    public void mapPastItsSizeDeletesTheOldestFileAndCancelledSaveKeepsTheOldFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of size 2 whose listener records each uri it drops, with its done flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + " " + done));
        File oldest = cachedFile(map, "a");
        File kept = cachedFile(map, "b");
        map.save(app, "map.cache", new BasicCancelSignal());
        // A third item, "c", takes the map past its size, so "a", the oldest, is dropped and its
        // file deleted. The listener gets "a true".
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(oldest.exists());
        assertTrue(kept.exists());
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(map.hasItem("a"));

        // A save with an already cancelled signal must leave the file from the first save
        // unchanged: it still has "a" and has no "c".
        CancelSignal cancelled = new BasicCancelSignal();
        cancelled.cancel();
        map.save(app, "map.cache", cancelled);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "map.cache", new BasicCancelSignal());
        assertTrue(saved.hasItem("a"));
        assertFalse(saved.hasItem("c"));
    }

    @Test
    public void aSaveOrUpdateCancelledByTheServiceStoppingKeepsTheCacheFile() throws Exception {
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
        // This map's save first destroys the saver that called it, so the save runs while that
        // service is stopping; s.cache must not be written.
        AudioCacheService.putCache("s.cache", new AudioCacheMap() {
            {
                setFlag("http://host/a.mp3", true);
            }

            @Override
            public void save(Context context, String fileName, CancelSignal signal) throws IOException {
                saver.destroy();
                super.save(context, fileName, signal);
            }
        });
        // onHandleIntent is called directly, so the save runs on the test thread and finishes
        // before the assert.
        saver.get().onHandleIntent(new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "s.cache"));
        assertFalse(app.getFileStreamPath("s.cache").exists());

        AudioCacheMap stored = new AudioCacheMap();
        stored.setFlag("http://host/kept.mp3", true);
        stored.save(app, "u.cache", new BasicCancelSignal());
        // First pass: the updater stops when it opens u.cache to read. Second pass: it stops when
        // it opens u.cache to write. Either way the file keeps its old item and gets no new one.
        for (boolean duringLoad : new boolean[] {true, false}) {
            StoppedUpdater updater = Robolectric.buildService(StoppedUpdater.class).create().get();
            updater.duringLoad = duringLoad;
            updater.onHandleIntent(new Intent("com.galberia.siminyimbozotempya.AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "u.cache")
                    .putExtra("com.galberia.siminyimbozotempya.extra.KEY", "http://host/new.mp3")
                    .putExtra("com.galberia.siminyimbozotempya.extra.PATH", "/music/new.mp3"));
            AudioCacheMap saved = new AudioCacheMap();
            saved.load(app, "u.cache", new BasicCancelSignal());
            assertTrue(saved.isCached("http://host/kept.mp3"));
            assertFalse(saved.hasItem("http://host/new.mp3"));
        }
    }

    /** Stops, as a CANCEL request makes it, as soon as it opens the cache file for its load or its save. */
    public static class StoppedUpdater extends AudioCacheUpdater {
        /**
         * True makes the read of the cache file trigger onDestroy; false makes the write trigger
         * it.
         */
        boolean duringLoad;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            if (duringLoad) {
                // onDestroy runs before the stream is opened, so the updater is already stopping
                // when the read starts.
                onDestroy();
            }
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            if (!duringLoad) {
                onDestroy();
            }
            return super.openFileOutput(name, mode);
        }
    }

    private String url(String path) {
        // The port is the one the system chose for the server in setUp.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is declared, so the client can tell a complete body from a short
        // one.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File cachedFile(AudioCacheMap map, String uri) throws IOException {
        // Writes the test audio as uri + ".mp3" in the cache dir and records it as cached, so
        // eviction has a real file to delete.
        File file = new File(app.getCacheDir(), uri + ".mp3");
        Files.write(file.toPath(), audio);
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        return file;
    }

    /**
     * Does the host's part: starts the next recorded service request, of the given class.
     */
    private <T extends Service> ServiceController<T> run(Class<T> serviceClass) {
        // Takes, and so removes, the oldest recorded start. If none is recorded, intent is null
        // and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Builds the service from the intent and runs it with start id 1, as the system would for
        // a fresh service.
        ServiceController<T> worker = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        workers.add(worker);
        return worker;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper so broadcasts posted there reach recorder, then checks
        // and sleeps 10 ms. The test fails after 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
