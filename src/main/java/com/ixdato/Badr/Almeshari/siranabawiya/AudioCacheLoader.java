package com.ixdato.Badr.Almeshari.siranabawiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a new map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and
 * the MERGE_AND_DELETE flag that it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.ixdato.Badr.Almeshari.siranabawiya.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixdato.Badr.Almeshari.siranabawiya.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            try {
                map.read(file);
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
