/*
 * doInBackground derives the stats URL, downloads the page and parses it, recording the kind of
 * failure in errorCode. onPostExecute then turns a non-null result into onStreamStats and a null
 * one into onError with that code. The uri and errorCode fields carry state from the worker thread
 * to the UI thread, so one instance serves one run.
 */
package com.mivorio.dev542436.app514676;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (scheme://host:port/7.html) of a live stream and parses its
 * "current,status,peak,max,unique,bitrate,song" line. execute(streamUri).
 */
public class StreamInfoTask2 extends TrackInfoTask {

    /** I/O error, HTTP status other than 200, or a malformed URL: the page remembers the URL. */
    public static final int ERROR_IO = -1;
    /** Any other failure (not a bad URL). A cancelled task calls back nothing. */
    public static final int ERROR_OTHER = -2;
    /** The reply is not a 7.html stats line: the page remembers the URL. */
    public static final int ERROR_PARSE = -3;

    /**
     * Receives exactly one of the two calls per run, on the UI thread; none after cancel.
     */
    public interface DownloadListener2 {
        void onStreamStats(StreamStats stats);

        /**
         * @param uri  the stream URI given to execute
         * @param code ERROR_IO, ERROR_PARSE or ERROR_OTHER
         */
        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    // SHOUTcast v1 servers answer 7.html only to browsers; other clients get the admin page.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final DownloadListener2 listener;
    private String uri;
    /**
     * Stays ERROR_OTHER unless a later step sets a more specific code.
     */
    private int errorCode = ERROR_OTHER;

    public StreamInfoTask2(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        uri = (String) params[0];
        try {
            URL stream = new URL(uri);
            // Keeps the scheme, host and port and replaces the path; for example, a stream at
            // host:8000/stream gives host:8000/7.html. A missing port stays -1, which means the
            // scheme's default port.
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // A non-HTTP scheme such as ftp returns another connection type, and the cast failure
            // is reported as ERROR_OTHER.
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Any status other than 200 counts as ERROR_IO.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_IO;
                    return null;
                }
                StreamStats stats = parse(read(connection.getInputStream(), connection.getContentType()));
                if (stats == null) {
                    errorCode = ERROR_PARSE;
                }
                return stats;
            } finally {
                // Runs after the return value is computed, on every path including exceptions.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } catch (RuntimeException e) {
            errorCode = ERROR_OTHER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object stats) {
        if (stats != null) {
            listener.onStreamStats((StreamStats) stats);
        } else {
            listener.onError(uri, errorCode);
        }
    }

    private static String read(InputStream in, String contentType) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String charset = "UTF-8";
            if (contentType != null) {
                int at = contentType.toLowerCase().indexOf("charset=");
                if (at >= 0) {
                    charset = contentType.substring(at + 8).replace("\"", "").trim();
                }
            }
            // Decodes with the charset from the header, or UTF-8 when there is none; for
            // text/html; charset=ISO-8859-1 the text after charset= is used. An unknown name
            // throws UnsupportedEncodingException, which is an IOException.
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    /**
     * The stats of a 7.html body, or null when it holds no "cur,status,peak,max,unique,bitrate,song"
     * line. The song is the rest of the line (commas kept), HTML-unescaped.
     */
    private static StreamStats parse(String html) {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas in the song. For
        // <body>12,1,40,100,10,128,Band - Song, Live</body> the numbers run from 12 to 128 and the
        // song is Band - Song, Live.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A non-integer in any of the first six fields rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String song = Html.fromHtml(fields[6]).toString().trim();
        return new StreamStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], song);
    }
}
