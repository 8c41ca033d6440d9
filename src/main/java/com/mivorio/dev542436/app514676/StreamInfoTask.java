/*
 * Reads track tags off the UI thread with MediaMetadataRetriever, then hands the result to the
 * listener on the UI thread, or null on failure.
 */
package com.mivorio.dev542436.app514676;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (a URI with a scheme) or a local file (a path). execute(uri).
 */
public class StreamInfoTask extends TrackInfoTask {

    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        String uri = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URI with a scheme, such as http, uses the overload that takes headers; a bare path
            // like /sdcard/a.mp3 has no scheme and uses the path overload.
            if (Uri.parse(uri).getScheme() != null) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A bad source makes setDataSource throw, and the listener then gets null.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
