package com.ixdato.Badr.Almeshari.siranabawiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the key is set
 * downloaded, with the file name taken from PATH, in that file (and in its map, if one is held).
 * SAVED or ERROR is broadcast with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixdato.Badr.Almeshari.siranabawiya.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ixdato.Badr.Almeshari.siranabawiya.extra.KEY";
    private static final String EXTRA_PATH = "com.ixdato.Badr.Almeshari.siranabawiya.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                if (file.exists()) {
                    map.read(file);
                }
            }
            map.setFilename(key, new File(request.getStringExtra(EXTRA_PATH)).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
