package com.mivorio.dev542436.app514676;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The host's part for MediaPlayer (Robolectric's shadow plays no sound and opens no socket): before a
 * test plays a URL it registers what a real player would find there now. The URL is connected to; a
 * reachable one becomes playable media (a stream without length plays for an hour, a file for its
 * length at 128 kbit/s), an unreachable one makes setDataSource fail with the connection's exception.
 */
final class RadioHost {
    private RadioHost() {
    }

    /** Registers the stand-in station's stream and files (see radioserver.RadioServer). */
    static void registerStation() {
        registerMedia(radioserver.RadioServer.STREAM_URL);
        registerMedia(radioserver.RadioServer.BASE_URL + "/files/morning.mp3");
        registerMedia(radioserver.RadioServer.BASE_URL + "/files/evening.mp3");
    }

    static void registerMedia(String url) {
        DataSource source = DataSource.toDataSource(url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int status = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            connection.disconnect();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            int durationMs = length > 0 ? (int) (length * 8 / 128) : 3_600_000;
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        } catch (IOException e) {
            ShadowMediaPlayer.addException(source, e);
        }
    }
}
