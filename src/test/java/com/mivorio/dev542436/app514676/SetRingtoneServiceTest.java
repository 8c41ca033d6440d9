/*
 * Runs SetRingtoneService for a bundled asset and checks the outcome through a local broadcast. A
 * fake media provider under the "media" authority records the inserted rows and hands out ids 1, 2
 * and so on. A LocalBroadcastManager receiver collects the result intents into received, and
 * setRingtone starts the service and waits for the first of them. The success test then checks the
 * copied file, the provider row and the system default ringtone. The failure test checks for an
 * error broadcast and no default ringtone.
 */
package com.mivorio.dev542436.app514676;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names.
     */
    private static final String P = "com.mivorio.dev542436.app514676.SetRingtoneService.";

    /** The device's media provider, as far as registering a ringtone needs it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insert order; the first row's id is 1.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The n-th insert returns uri/n, so the first ringtone gets id 1, which
            // aBundledTrackBecomesTheRingtone expects.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * No rows are ever found, and update and delete change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private Application app;
    private MediaProvider media;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the authority "media", so the service's inserts into media content URIs
        // reach this provider.
        media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter must hold every category an intent carries. With DEFAULT in the filter, results
        // match whether or not they carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Sends the page's intent and runs the service as the system would. */
    private Intent setRingtone(String assetName) throws InterruptedException {
        // The shadow application only records the start; it runs nothing.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(assetName, "Chime", "", AudioItem.Type.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "cache")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        Intent started = shadowOf(app).getNextStartedService();
        // The recorded intent goes to a service built by Robolectric, with start id 1.
        Robolectric.buildService(SetRingtoneService.class, started).create().startCommand(0, 1);
        // The result arrives asynchronously, so poll for up to 10 s, idling the main looper where
        // LocalBroadcastManager delivers. If nothing arrives, get(0) throws and the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received.get(0);
    }

    @Test
    public void aBundledTrackBecomesTheRingtone() throws Exception {
        Intent result = setRingtone("chime.mp3");

        assertEquals(P + "RINGTONE_SET", result.getAction());
        // The asset is expected as a copy under its own name in the public Ringtones directory,
        // and that path as the row's _data.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.mp3");
        assertArrayEquals(asset("cache/chime.mp3"), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getAbsolutePath(), media.inserted.get(0).getAsString("_data"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone is the URI the provider returned for the first insert.
        assertEquals("content://media/external/audio/media/1", ringtone.toString());
    }

    @Test
    public void aMissingAssetReportsAnError() throws Exception {
        Intent result = setRingtone("absent.mp3");

        assertEquals(P + "ERROR", result.getAction());
        // After a failure, no default ringtone has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Reads a whole asset so it can be compared byte for byte with the copy. The asset lies under
     * the "cache" folder that the test passed to the service.
     */
    private byte[] asset(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(name)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }
}
