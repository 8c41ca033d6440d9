/*
 * Sends an HTTP GET and streams the response body into a file. A caller opens the request with
 * openConnection, which rejects error statuses, may check the media type with hasContentTypeIn,
 * and then passes the same connection to download. From then on download owns the connection: it
 * always disconnects it, and it keeps the file only when every byte was written and the listener
 * never asked to stop.
 */
package com.mivorio.dev542436.app514676;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP GET of a file to disk with progress reports that can cancel the transfer. */
public class HttpDownloadHelper {
    /**
     * download calls these in order: setTotalBytes once, then onProgress each time at least
     * getChunkSize more bytes have arrived, then onProgress once more at the end.
     */
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** @return true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a GET request and reads the response status. A status of 400 or more throws, with the
     * status in the message.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectMs, int readMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Reading the status is what sends the request. Any status below 400 returns the open
        // connection, including a redirect that was not followed.
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's media type (without parameters) is one of mimeTypes. */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Only the part before the first ';' counts, trimmed and lower-cased, so "Text/HTML;
        // charset=utf-8" matches "text/html". Entries in mimeTypes must be lower-case to match.
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        return mimeTypes.contains(mediaType);
    }

    /**
     * Writes the response body to file. Progress is reported after each chunk and at the end. When
     * the listener asks to stop, or on an error, the partial file is deleted.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try {
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            // A chunk size of zero or less becomes 1, which reports after every read.
            long chunk = Math.max(1, listener.getChunkSize());
            long bytes = 0;
            long nextReport = chunk;
            boolean stop = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while (!stop && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Example with a chunk of 100000: after reads of 65536 and 131072 bytes, the
                    // first report comes at 131072 and the next is due at 231072.
                    if (bytes >= nextReport) {
                        nextReport = bytes + chunk;
                        stop = listener.onProgress(bytes);
                    }
                }
            }
            // The streams are already closed here. If this last report returns true, the finished
            // file is still deleted.
            if (!stop) {
                complete = !listener.onProgress(bytes);
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
