/*
 * Integration tests for the audio cache services, with the test acting as the Android system.
 * pump() takes each intent a service has started, builds or reuses one controller per service
 * class, and calls onStartCommand with increasing ids. The main looper is idled so that local
 * broadcasts reach the received list. await repeats both steps until a condition holds or 20
 * seconds pass. The tests cover download and reload, a 404 error, cancelling mid-transfer against
 * a local HttpServer that stalls after its first chunk, delete, a cache switch during a held
 * download, a repeated download, delete after the service stops, and reloading an index file.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import radioserver.RadioServer;

/**
 * The audio cache services' work, driven by intents as a page would send them. The test plays the
 * system's part: it starts each service an intent names (one instance per class while it runs) and runs the
 * main looper, where the local broadcasts are delivered. The files come from the radio-server
 * stand-in; the cancel test uses a server of its own that holds back the end of its file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix shared by every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev542436.app514676.";

    private Application app;
    private final RadioServer radio = new RadioServer();
    /**
     * A second local server whose one file stalls partway through, so a download can be cancelled
     * while it is still running.
     */
    private HttpServer slowServer;
    private String slowUri;
    /**
     * Counted down to let the slow server send the rest of its body. tearDown counts it down
     * again, which does no harm and frees a handler that was never released.
     */
    private final CountDownLatch releaseSlowBody = new CountDownLatch(1);
    /**
     * One live controller per service class, so repeated intents for a class reach the same
     * service instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * Intents for holdClass are parked here instead of being delivered, which lets a test delay
     * one service until it chooses to.
     */
    private final List<Intent> held = new ArrayList<>();
    private Class<?> holdClass;
    /**
     * Every matching local broadcast, in arrival order. find returns the first match, so tests
     * clear this list when they need a fresh result.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A single counter, so start ids increase across all services and never repeat within a test.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        radio.start();
        // Port 0 lets the system pick a free port, which is read back below to build slowUri.
        slowServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowServer.createContext("/slow.mp3", exchange -> {
            // 2.5 MB at once, then the rest once the test lets it go.
            byte[] part = new byte[2500 * 1024];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is three parts, but only the first is sent until release. The
            // client therefore sees progress and then blocks mid-download.
            exchange.sendResponseHeaders(200, 3L * part.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(part);
                out.flush();
                // The wait is capped at 20 seconds, so the handler thread cannot hang forever if
                // the test never releases it.
                releaseSlowBody.await(20, TimeUnit.SECONDS);
                out.write(part);
                out.write(part);
            } catch (Exception e) {
                // the client hung up
            }
        });
        slowServer.start();
        slowUri = "http://localhost:" + slowServer.getAddress().getPort() + "/slow.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach this receiver only when the main looper is idled, which is why
        // await idles it on every pass.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a stalled slow-server handler can finish before the server is
        // stopped.
        releaseSlowBody.countDown();
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        slowServer.stop(0);
        radio.stop();
    }

    /**
     * Downloads the resource directly, to compare against what the service reported and wrote.
     */
    private static byte[] fetch(String uri) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(uri).openStream()) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; a 0 result would keep
            // looping.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Delivers every started service intent, as the system would. */
    @SuppressWarnings("unchecked")
    private void pump() {
        Intent intent;
        // getNextStartedService removes each intent from the queue, so the loop also handles
        // starts made by services running inside it, and ends once none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Parked intents are skipped here and started again later by the test itself.
            if (cls == holdClass) {
                held.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(cls);
            if (controller == null) {
                // The first intent for a class creates the service, and later intents reuse the
                // same instance.
                controller = Robolectric.buildService(cls, intent).create();
                running.put(cls, controller);
            }
            ShadowService shadow = shadowOf(controller.get());
            // The stop state is captured before the start command, so only a self-stop made during
            // this command counts.
            boolean stoppedBefore = shadow.isStoppedBySelf();
            int stopIdBefore = shadow.getStopSelfId();
            controller.withIntent(intent).startCommand(0, ++startId);
            lastStartId.put(cls, startId);
            // Only a new self-stop that left the stop id unchanged destroys the service here; a
            // stop carrying an id leaves the controller in place.
            if (!stoppedBefore && shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopIdBefore) {
                // stopSelf() without an id: the service stops at once.
                running.remove(cls).destroy();
            }
        }
    }

    /**
     * Each pass delivers pending service starts, then idles the main looper so posted broadcasts
     * run, then sleeps 10 ms so worker threads can progress. It fails with the given description
     * after 20 seconds.
     */
    private void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * May return a broadcast from earlier in the test unless the received list was cleared
     * beforehand.
     */
    private Intent awaitBroadcast(String action) throws InterruptedException {
        await(action, () -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            // Callers pass names without the package prefix, and the prefix is added only for this
            // comparison.
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    /** Starts AudioCacheService and binds to it as a page does in onServiceConnected. */
    private AudioCacheService bindCacheService(String cacheFile) throws InterruptedException {
        // The controller is registered in running, so pump sends later AudioCacheService intents
        // to this same instance instead of creating another.
        Intent intent = new Intent(app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        running.put(AudioCacheService.class, controller);
        // The binder's serviceRef gives the service object itself, so tests can call its methods
        // directly.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(intent)).serviceRef.get();
        service.preload("audio_cache.dat");
        service.switchTo(cacheFile);
        // LOADED, or ERROR when the file does not exist yet.
        await("cache file loaded", () -> find("AudioCache.broadcast.LOADED") != null || find("AudioCache.broadcast.ERROR") != null);
        // Cleared so later checks see only broadcasts caused by the test's own actions.
        received.clear();
        return service;
    }

    /**
     * Each call queues a start whose URI travels in the FROM_URI extra; it is handled only at the
     * next pump, inside await.
     */
    private void send(String action, String uri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    @Test
    public void downloadWritesFileAndTheSavedIndexLoadsInANewService() throws Exception {
        AudioCacheService service = bindCacheService("Download_cache.dat");
        String uri = RadioServer.BASE_URL + "/files/morning.mp3";

        send("DOWNLOAD", uri);

        Intent downloading = awaitBroadcast("AudioCache.broadcast.DOWNLOADING");
        Intent progress = awaitBroadcast("FileDownloader.broadcast.PROGRESS");
        Intent downloaded = awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        awaitBroadcast("AudioCache.broadcast.SAVED");
        assertEquals(uri, downloading.getStringExtra(P + "extra.FROM_URI"));
        byte[] track = fetch(uri);
        assertEquals(track.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getPath(uri), path);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));

        // A new process: the service and its in-memory index are gone.
        running.remove(AudioCacheService.class).destroy();
        AudioCacheService.registerCache("Download_cache.dat", null);
        AudioCacheService restarted = bindCacheService("Download_cache.dat");
        assertTrue(restarted.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(uri).state);
        assertEquals(path, restarted.getPath(uri));
    }

    @Test
    public void downloadOfAMissingUrlEndsInAnError() throws Exception {
        AudioCacheService service = bindCacheService("Missing_cache.dat");
        String uri = RadioServer.BASE_URL + "/files/missing.mp3";

        send("DOWNLOAD", uri);

        Intent error = awaitBroadcast("AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(P + "extra.FILE"), error.getStringExtra(P + "extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = bindCacheService("Cancel_cache.dat");
        String uri = slowUri;

        send("DOWNLOAD", uri);
        // The first chunk produces a PROGRESS broadcast and a partial file, while the rest of the
        // body is still held back.
        awaitBroadcast("FileDownloader.broadcast.PROGRESS");
        String path = service.getPath(uri);
        assertTrue(new File(path).exists());

        service.cancelDownload(uri);
        // The body is released only after the state is CANCELLED, so the cancel lands while the
        // transfer is still blocked mid-stream.
        await("state CANCELLED", () -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        releaseSlowBody.countDown();

        // The partial file must be removed once the transfer ends, and no DOWNLOADED broadcast may
        // follow.
        await("partial file removed", () -> !new File(path).exists());
        assertNull(find("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheEntry() throws Exception {
        AudioCacheService service = bindCacheService("Delete_cache.dat");
        String uri = RadioServer.BASE_URL + "/files/morning.mp3";
        send("DOWNLOAD", uri);
        String path = awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(service.isCached(uri));

        send("DELETE", uri);

        Intent deleted = awaitBroadcast("AudioCache.broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete the entry is still present, reset to READY, instead of being removed from
        // the index.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void downloadEndingAfterACacheSwitchIsRecordedInTheOldFile() throws Exception {
        AudioCacheService service = bindCacheService("Old_cache.dat");
        String uri = RadioServer.BASE_URL + "/files/morning.mp3";
        // Holding FileDownloader keeps the download from running until the switch to New_cache.dat
        // has saved.
        holdClass = FileDownloader.class;
        send("DOWNLOAD", uri);
        await("download queued", () -> !held.isEmpty());

        service.switchTo("New_cache.dat");
        awaitBroadcast("AudioCache.broadcast.SAVED");
        holdClass = null;
        // holdClass is now null, so these restarts are delivered normally at the next pump.
        for (Intent intent : held) {
            app.startService(intent);
        }

        Intent downloaded = awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        // The finished download must be recorded in Old_cache.dat, read back here, and not in the
        // map that is now current.
        assertFalse(service.hasEntry(uri));
        AudioCacheMap old = new AudioCacheMap();
        old.load(app, "Old_cache.dat", new CancelSignal());
        assertTrue(old.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, old.getState(uri));
        assertArrayEquals(fetch(uri), Files.readAllBytes(new File(old.getPath(uri)).toPath()));
    }

    @Test
    public void downloadOfACachedTrackLeavesTheForeground() throws Exception {
        AudioCacheService service = bindCacheService("Again_cache.dat");
        String uri = RadioServer.BASE_URL + "/files/morning.mp3";
        send("DOWNLOAD", uri);
        awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        // After a download the service must have left the foreground. A second request for the
        // same uri gets ALREADY_IN_CACHE and must also leave it out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DOWNLOAD", uri);

        awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteEndingAfterTheServiceStopsStillReportsDeleted() throws Exception {
        AudioCacheService service = bindCacheService("Stop_cache.dat");
        String uri = RadioServer.BASE_URL + "/files/morning.mp3";
        send("DOWNLOAD", uri);
        String path = awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // delete returns true, and the service is destroyed at once. The DELETED broadcast and the
        // file removal must still arrive afterwards.
        assertTrue(service.delete(uri));
        running.remove(AudioCacheService.class).destroy();

        awaitBroadcast("AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
    }

    @Test
    public void loadOfAnotherFileDoesNotBlockLaterLoadsOfIt() throws Exception {
        AudioCacheService service = bindCacheService("First_cache.dat");
        // An empty index is saved as Second_cache.dat, loaded through LOAD_CACHE while First is
        // current, and then made current.
        new AudioCacheMap().save(app, "Second_cache.dat", new CancelSignal());
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "Second_cache.dat");
        app.startService(load);
        awaitBroadcast("AudioCacheLoader.broadcast.LOADED");
        service.switchTo("Second_cache.dat");
        received.clear();

        // A second LOAD_CACHE for the same file must still end in an AudioCache LOADED broadcast
        // carrying that file name.
        app.startService(load);

        assertEquals("Second_cache.dat", awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
    }
}
