/*
 * Makes Robolectric's MediaPlayer and MediaMetadataRetriever shadows answer as real ones would for
 * given URLs and bundled assets. registerMedia probes a URL over HTTP and registers either media
 * info (duration plus a 100 ms preparation) or the connection's exception under the URL's
 * DataSource key. registerTags and registerAssetTags read a whole file into memory with read and
 * hand the bytes to addTags, which turns ID3v2 text frames into retriever metadata. Everything
 * goes into the shadows' static registries, so it has to be registered before the code under test
 * calls setDataSource.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The host's part for MediaPlayer (Robolectric's shadow plays no sound and opens no socket): before a
 * test plays a URL it registers what a real player would find there now. The URL is connected to; a
 * reachable one becomes playable media (a stream without length plays for an hour, a file for its
 * length at 128 kbit/s), an unreachable one makes setDataSource fail with the connection's exception.
 * Likewise for MediaMetadataRetriever (also a shadow): the ID3v2 tags of a file or a bundled asset are read
 * from its bytes and registered, so "track info" finds the tags a real retriever would.
 */
final class RadioHost {
    private RadioHost() {
    }

    /** Registers the stand-in station's stream and files (see radioserver.RadioServer). */
    static void registerStation() {
        registerMedia(radioserver.RadioServer.STREAM_URL);
        registerMedia(radioserver.RadioServer.BASE_URL + "/files/morning.mp3");
        registerMedia(radioserver.RadioServer.BASE_URL + "/files/evening.mp3");
        // Each file is fetched again for its tags, because registerMedia's probe reads only the
        // status and length.
        registerTags(radioserver.RadioServer.BASE_URL + "/files/morning.mp3");
        registerTags(radioserver.RadioServer.BASE_URL + "/files/evening.mp3");
    }

    /** Registers the tags of the file at url (nothing when it cannot be fetched). */
    static void registerTags(String url) {
        // The whole response is read before parsing. Any IOException leaves the key unregistered,
        // including an error status, which HttpURLConnection raises when the stream is opened.
        try (InputStream in = new URL(url).openStream()) {
            addTags(DataSource.toDataSource(url), read(in));
        } catch (IOException e) {
            // unreachable: the retriever finds no tags, as a real one would fail to
        }
    }

    /** Registers the tags of a bundled asset, keyed as the retriever sees its descriptor (by offset). */
    static void registerAssetTags(Context context, String path) throws IOException {
        // The transform is set before the key is built. The key made here and the one the
        // retriever derives from the app's descriptor are then both "asset@" plus the start
        // offset, not the descriptor object.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // openFd supplies the offset and length for the key, and open supplies the bytes. openFd
        // works only for assets stored uncompressed; otherwise it throws, and the IOException
        // reaches the caller.
        try (AssetFileDescriptor asset = context.getAssets().openFd(path); InputStream in = context.getAssets().open(path)) {
            addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), read(in));
        }
    }

    /**
     * Copies the stream to its end in 8192-byte chunks and returns all the bytes. The caller
     * closes the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads the text frames TIT2, TPE1, TALB, TYER of an ID3v2.3 tag. */
    private static void addTags(DataSource source, byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return;
        }
        // The tag size in header bytes 6 to 9 is synchsafe, with seven bits per byte. For 00 00 02
        // 01 it is 2·128 + 1 = 257, so the frames end at byte 267: the 10-byte header plus 257.
        int end = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        // Stops at padding (a zero first ID byte) or when fewer than 10 bytes, one frame header,
        // remain before end.
        for (int at = 10; at + 10 <= end && data[at] != 0; ) {
            String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
            // Frame sizes in ID3v2.3 are plain big-endian 32-bit integers, unlike the synchsafe
            // tag size. The size excludes the 10-byte frame header.
            int size = (data[at + 4] & 0xff) << 24 | (data[at + 5] & 0xff) << 16 | (data[at + 6] & 0xff) << 8 | (data[at + 7] & 0xff);
            // Any other frame gets -1 and is stepped over by its size alone.
            int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : id.equals("TYER") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
            // A size of 1 holds only the encoding byte, so there is no text to store.
            if (key != -1 && size > 1) {
                // Byte at+10 is the text encoding. A 1 means UTF-16 with a byte order mark, which
                // Java's UTF_16 decoder reads; anything else is read as ISO-8859-1. The text
                // follows it and is size - 1 bytes long, so a TIT2 frame of size 6 yields 5
                // characters.
                String text = data[at + 10] == 1
                        ? new String(data, at + 11, size - 1, StandardCharsets.UTF_16)
                        : new String(data, at + 11, size - 1, StandardCharsets.ISO_8859_1);
                // NUL terminators and separators are dropped before registering.
                ShadowMediaMetadataRetriever.addMetadata(source, key, text.replace("\0", ""));
            }
            // The next frame header comes after 10 header bytes plus the payload.
            at += 10 + size;
        }
    }

    /**
     * Probes url and registers what MediaPlayer.setDataSource will meet there: playable media on
     * status 200, otherwise the exception.
     */
    static void registerMedia(String url) {
        // The key is built before connecting, so the failure path registers under the same key.
        DataSource source = DataSource.toDataSource(url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Two-second timeouts make an unreachable or silent host fail quickly with an
            // exception, which is then registered.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int status = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            // Only the status and headers are needed. The body, which can be endless for a stream,
            // is never read.
            connection.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            // Duration in ms is bytes × 8 / 128: a 1,600,000-byte file gives 100,000 ms. A missing
            // (-1) or zero length gives 3,600,000 ms, one hour.
            int durationMs = length > 0 ? (int) (length * 8 / 128) : 3_600_000;
            // 100 is the preparation delay in ms, so prepareAsync completes only after the main
            // looper's clock has advanced that far.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        } catch (IOException e) {
            // Once registered for the key, this exception is what setDataSource throws.
            ShadowMediaPlayer.addException(source, e);
        }
    }
}
