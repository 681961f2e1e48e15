package com.ixdato.Badr.Almeshari.siranabawiya;

/** What listens to an audio cache. */
public interface AudioCacheListener {

    /** Told each time the status of a cached item changes. */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
