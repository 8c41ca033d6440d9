/*
 * Loads a saved cache index when started with a file-name extra, then hands the result over
 * through a registry and a local broadcast. The loaded map is registered with AudioCacheService
 * before LOADED is sent, so a receiver can fetch it at once. Destroying the service cancels a load
 * that is still running.
 */
package com.mivorio.dev542436.app514676;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache file named by the filename extra, registers the loaded map
 * with AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as
 * a local broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile, because onHandleIntent sets it on the worker thread and onDestroy reads it on the
     * main thread to cancel the running load.
     */
    private volatile CancelToken cancelToken;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) {
            cancelToken.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR when the file name is missing or empty, or when reading or parsing throws an
        // IOException other than FileNotFoundException.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            cancelToken = new CancelSignal();
            try {
                map.load(this, fileName, cancelToken);
                if (cancelToken.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered before LOADED is sent: the service takes the map from the registry.
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelToken = null;
        }
        // The action ends in the result word, for example ...AudioCacheLoader.broadcast.LOADED.
        // The request's extras are copied over, so receivers can tell which file the answer
        // belongs to.
        Intent broadcast = new Intent("com.mivorio.dev542436.app514676.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
