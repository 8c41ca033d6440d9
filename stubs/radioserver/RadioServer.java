/*
 * Stand-in: the radio station's SHOUTcast-like server, for tests and the start example (the real station is
 * not reachable from here). Real HTTP on localhost:18089 (com.sun.net.httpserver), answering from its own data:
 *   /stream            a live MP3 stream with icy headers; it plays the station's files one after the other
 *   /7.html            SHOUTcast v1 stats of that stream: current listeners (open stream connections), status,
 *                      peak, max, unique listeners (distinct client addresses), bitrate, current song
 *   /files/<name>.mp3  the station's files (morning.mp3, evening.mp3), with Content-Length
 *   /playlist.pls      a .pls of those files, /playlist.m3u the same as .m3u
 * The MP3 data is generated: an ID3v2 title tag and silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz).
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {
    public static final int PORT = 18089;
    public static final String BASE_URL = "http://localhost:" + PORT;
    public static final String STREAM_URL = BASE_URL + "/stream";
    public static final String STATION_NAME = "Mivorio Radio";

    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 32;
    /** One MPEG-1 Layer III frame at 128 kbit/s and 44.1 kHz: 417 bytes, 26 ms of sound. */
    private static final int FRAME_BYTES = 417;
    private static final int FRAME_MILLIS = 26;

    private final Map<String, String> titles = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = Collections.synchronizedSet(new HashSet<String>());
    private volatile String currentSong = "";
    private volatile boolean running;
    private HttpServer server;
    private ExecutorService executor;

    public RadioServer() {
        addFile("morning.mp3", "Morning show", 400);
        addFile("evening.mp3", "Evening show", 600);
    }

    private void addFile(String name, String title, int frames) {
        titles.put(name, title);
        files.put(name, mp3(title, frames));
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        server = bind();
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/html", stats().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/files/".length());
                byte[] data = files.get(name);
                if (data == null) {
                    send(exchange, 404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "audio/mpeg", data);
                }
            }
        });
        server.createContext("/playlist.pls", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "audio/x-scpls", pls().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "audio/x-mpegurl", m3u().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        running = true;
        server.start();
    }

    /** Binds the fixed port; another process on this machine (a parallel test run) may hold it for a while. */
    private static HttpServer bind() throws IOException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        server.stop(0);
        executor.shutdownNow();
        listeners.set(0);
        currentSong = "";
    }

    /** The .pls of the station's files. */
    public String pls() {
        StringBuilder sb = new StringBuilder("[playlist]\n");
        int n = 0;
        for (Map.Entry<String, String> e : titles.entrySet()) {
            n++;
            sb.append("File").append(n).append('=').append(BASE_URL).append("/files/").append(e.getKey()).append('\n');
            sb.append("Title").append(n).append('=').append(e.getValue()).append('\n');
            sb.append("Length").append(n).append('=').append(seconds(e.getKey())).append('\n');
        }
        sb.append("NumberOfEntries=").append(n).append("\nVersion=2\n");
        return sb.toString();
    }

    /** The .m3u of the station's files. */
    public String m3u() {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (Map.Entry<String, String> e : titles.entrySet()) {
            sb.append("#EXTINF:").append(seconds(e.getKey())).append(',').append(e.getValue()).append('\n');
            sb.append(BASE_URL).append("/files/").append(e.getKey()).append('\n');
        }
        return sb.toString();
    }

    /** The 7.html page: cur,status,peak,max,unique,bitrate,song. Status 1: the stream has a source. */
    public String stats() {
        // The status field is always 1 in this stub, even with no source playing, unlike a
        // SHOUTcast server, which reports 0 while no source is connected.
        return "<html><body>" + listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + currentSong + "</body></html>";
    }

    private int seconds(String name) {
        return (files.get(name).length / FRAME_BYTES) * FRAME_MILLIS / 1000;
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", STATION_NAME);
        exchange.getResponseHeaders().set("icy-genre", "Various");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("icy-url", BASE_URL);
        exchange.getResponseHeaders().set("icy-pub", "1");
        // The Icy-MetaData request header is ignored here and no icy-metaint header is sent, so a
        // client never gets in-stream title metadata. A SHOUTcast server interleaves those
        // metadata blocks when the client asks for them.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        // MAX_LISTENERS is only reported and never enforced in this stub: every connection is
        // accepted. A SHOUTcast server refuses new listeners once its maximum is reached.
        int now = listeners.incrementAndGet();
        synchronized (peakListeners) {
            if (now > peakListeners.get()) {
                peakListeners.set(now);
            }
        }
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        OutputStream out = exchange.getResponseBody();
        try {
            while (running) {
                for (Map.Entry<String, byte[]> e : files.entrySet()) {
                    currentSong = titles.get(e.getKey());
                    byte[] data = e.getValue();
                    for (int offset = audioStart(data); offset < data.length && running; offset += FRAME_BYTES) {
                        out.write(data, offset, Math.min(FRAME_BYTES, data.length - offset));
                        out.flush();
                        Thread.sleep(FRAME_MILLIS);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up, or the server stops
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Where the frames start, after the ID3v2 tag. */
    private static int audioStart(byte[] data) {
        return 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
    }

    /** An MP3: ID3v2.3 tag (title, artist) and silent frames. */
    static byte[] mp3(String title, int frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        frame(tag, "TIT2", title);
        frame(tag, "TPE1", STATION_NAME);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = tag.size();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3);
        out.write(0);
        out.write(0);
        out.write((size >> 21) & 0x7f);
        out.write((size >> 14) & 0x7f);
        out.write((size >> 7) & 0x7f);
        out.write(size & 0x7f);
        out.write(tag.toByteArray(), 0, size);
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        for (int i = 0; i < frames; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static void frame(ByteArrayOutputStream tag, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        tag.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        tag.write((size >> 24) & 0xff);
        tag.write((size >> 16) & 0xff);
        tag.write((size >> 8) & 0xff);
        tag.write(size & 0xff);
        tag.write(0);
        tag.write(0);
        tag.write(0);
        tag.write(value, 0, value.length);
    }

    /** Runs the server until the process is stopped. */
    public static void main(String[] args) throws IOException {
        new RadioServer().start();
        System.out.println("Radio server stand-in on " + BASE_URL);
    }
}
