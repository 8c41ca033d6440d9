/*
 * Checks the track-info AsyncTasks end to end. StreamInfoTask2 gets a stream URL on a local
 * HttpServer, whose /7.html handler replies with the status and body each test sets first and
 * records the User-Agent. AssetInfoTask and StreamInfoTask get their data from metadata registered
 * with the shadow MediaMetadataRetriever under the DataSource key the task will use. Every task
 * reports to one Recorder. finish waits for the background work, then idles the main looper so the
 * result callback runs before the assertions.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks against a small HTTP server on localhost (a SHOUTcast v1 7.html page) and
 * against files whose tags are registered with Robolectric's MediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    /**
     * Status and body are read on each request, so a test sets them before executing the task.
     */
    private int status = 200;
    private String body = "";
    private final List<String> userAgents = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; streamUrl reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html is served, yet the tasks get a /stream URL. The stats test passes only if
        // the task asks the same host and port for /7.html.
        server.createContext("/7.html", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The content length is the exact byte count of the UTF-8 body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks for up to 15 s while doInBackground runs; a timeout throws and fails the test.
        task.get(15, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so the looper is idled before the recorder
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveTaskParsesTheStatsLineOfTheStreamServers7Html() throws Exception {
        // Six numbers come first: listeners now 12, status 1, peak 40, max 500, unique 9, bitrate
        // 128. The rest is the title, which keeps its own comma; its &amp;, &#8211; and &quot;
        // decode to &, an en dash and a quote.
        body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Rock &amp; Roll, Part 2 &#8211; &quot;Live&quot;</body></html>";

        StreamInfoTask2 task = new StreamInfoTask2(recorder);
        task.execute(streamUrl());
        finish(task);

        assertEquals(1, recorder.calls);
        StreamStats stats = recorder.stats;
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(40, stats.peakListeners);
        assertEquals(500, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Rock & Roll, Part 2 \u2013 \"Live\"", stats.getSongTitle());
        // The request has to carry a browser-style User-Agent.
        assertTrue(userAgents.get(0).startsWith("Mozilla/"));
    }

    @Test
    public void liveTaskReportsAnHttpErrorAsMinusOne() throws Exception {
        status = 404;
        body = "<html><body>Not found</body></html>";

        StreamInfoTask2 task = new StreamInfoTask2(recorder);
        task.execute(streamUrl());
        finish(task);

        // Exactly one callback arrives, the error, carrying the URL given to execute.
        assertEquals(1, recorder.calls);
        assertEquals(streamUrl(), recorder.errorUri);
        assertEquals(StreamInfoTask2.ERROR_IO, recorder.errorCode);
    }

    @Test
    public void liveTaskReportsAnUnreachableServerAsMinusOne() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://localhost:" + closedPort + "/stream";

        StreamInfoTask2 task = new StreamInfoTask2(recorder);
        task.execute(url);
        finish(task);

        assertEquals(1, recorder.calls);
        assertEquals(url, recorder.errorUri);
        assertEquals(StreamInfoTask2.ERROR_IO, recorder.errorCode);
    }

    @Test
    public void liveTaskReportsAReplyThatIsNoStatsLineAsMinusThree() throws Exception {
        // A 200 reply without a comma-separated stats line counts as a parse error, not an I/O
        // error.
        body = "<html><body><h1>SHOUTcast Administrator</h1>listeners: many, bitrate: high</body></html>";

        StreamInfoTask2 task = new StreamInfoTask2(recorder);
        task.execute(streamUrl());
        finish(task);

        assertEquals(1, recorder.calls);
        assertEquals(streamUrl(), recorder.errorUri);
        assertEquals(StreamInfoTask2.ERROR_PARSE, recorder.errorCode);
    }

    @Test
    public void assetTaskReadsTheTagsOfABundledFileWithTheDateForAMissingYear() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio252339/radio_playlist_1/station_id.mp3");
        // Keyed by descriptor, offset and length, which is how the retriever sees the same asset
        // when the task hands it the AssetFileDescriptor.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        // Only a date is registered, with no year and no album.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");

        AssetInfoTask task = new AssetInfoTask(recorder);
        task.execute(afd);
        finish(task);

        assertEquals(1, recorder.calls);
        TrackInfo info = recorder.info;
        assertEquals("Station jingle", info.getTitle());
        assertEquals("Mivorio Radio", info.getArtist());
        // A missing album comes back as an empty string, and the missing year is taken from the
        // date.
        assertEquals("", info.getAlbum());
        assertEquals("2019", info.getYear());
    }

    @Test
    public void urlTaskReadsTheTagsOfARemoteFile() throws Exception {
        // The shadow retriever answers from registered metadata, so nothing has to serve this URL.
        String url = "http://localhost:18089/files/evening.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        // Both a year and a date are registered; the expected year value shows that the year key
        // wins.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20200101");

        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(url);
        finish(task);

        assertEquals(1, recorder.calls);
        assertEquals("Evening", recorder.info.title);
        assertEquals("Days", recorder.info.album);
        assertEquals("2021", recorder.info.year);
    }

    @Test
    public void urlTaskGivesNullForAFileItCannotRead() throws Exception {
        String path = "/sdcard/missing.mp3";
        // Registers a failure for this path, so the retriever's setDataSource throws
        // IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("cannot open"));

        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(path);
        finish(task);

        assertEquals(1, recorder.calls);
        // The failure is reported as one call with null info rather than as an exception.
        assertNull(recorder.info);
    }

    /**
     * One listener serves all three task types. calls counts every callback, so a test can assert
     * that exactly one arrived.
     */
    private static final class Recorder implements StreamInfoTask2.DownloadListener2, TrackInfoListener {
        int calls;
        StreamStats stats;
        String errorUri;
        int errorCode;
        TrackInfo info;

        @Override
        public void onStreamStats(StreamStats stats) {
            calls++;
            this.stats = stats;
        }

        @Override
        public void onError(String uri, int code) {
            calls++;
            errorUri = uri;
            errorCode = code;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls++;
            this.info = info;
        }
    }
}
