/*
 * Reads the tags of a bundled file on the task's background side and passes them to the listener
 * when the task finishes. Any runtime failure passes null instead. The retriever is released and
 * the descriptor closed in every case.
 */
package com.mivorio.dev542436.app514676;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file. execute(getAssets().openFd(path)); the task closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The first parameter must be an AssetFileDescriptor; its offset and length pick the
        // asset's bytes out of the package file.
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
