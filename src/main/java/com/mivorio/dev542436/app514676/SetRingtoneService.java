/*
 * Handles one intent at a time on the worker thread. It checks the item, picks a folder and a
 * MediaStore flag from the type, copies the bytes, inserts a MediaStore row and makes that row's
 * URI the default for the type. Every failure along the way, checked or runtime, becomes a single
 * ERROR broadcast that carries the exception message.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification or alarm sound: it copies the
 * track (a bundled asset under the playlist folder, or a file or URL) to the public folder of that
 * type, registers the copy with MediaStore and sets it as the default. It reports RINGTONE_SET or
 * ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev542436.app514676.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any value other than TYPE_NOTIFICATION or TYPE_ALARM is handled as a ringtone below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Built as the success broadcast up front and replaced whole in the catch, so exactly one
        // broadcast goes out per intent.
        Intent broadcast = new Intent(ACTION_RINGTONE_SET);
        try {
            if (item == null || item.uri == null || item.uri.length() == 0) {
                // Thrown as an IOException so bad parameters take the same error path as a failed
                // copy.
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            String directory;
            ContentValues values = new ContentValues();
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            }
            // The file name is the last path segment with any query or fragment cut off; for
            // example a/tone.mp3?x=1 gives tone.mp3. An existing file with that name is
            // overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*$", ""));
            // Creates the public folder for the type if needed; a folder that still does not exist
            // surfaces as an IOException from FileOutputStream.
            target.getParentFile().mkdirs();
            // Try-with-resources closes both streams, including when the copy fails partway.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            }
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : target.getName());
            // The MIME type is always audio/mpeg, whatever the file holds.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // A null URI means no row was created, and that is turned into an error.
            Uri mediaUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (mediaUri == null) {
                throw new IOException("MediaStore did not register " + target);
            }
            // A SecurityException here, for example without the WRITE_SETTINGS grant, is a
            // RuntimeException and so also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast = new Intent(ACTION_ERROR);
            // String.valueOf keeps a null message from leaving the extra null.
            broadcast.putExtra("com.mivorio.dev542436.app514676.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** A bundled asset is read from the playlist folder; anything else as a URL or a file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For an asset with folder music and uri a.mp3, the path is music/a.mp3; without a
            // folder, the uri is used as is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.contains("://")) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }
}
