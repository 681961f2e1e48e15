/*
 * Keeps a record of which audio items have been downloaded for the currently selected cache file,
 * starts downloads, deletes files, and loads and saves cache files, reporting every change as a
 * local broadcast. The actual work is handed to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services, and their results return through four inner
 * receivers registered in onCreate. State shared by all paths: currentMap and currentFileName for
 * the active cache, a static name-to-map registry, pending load and save names that drop duplicate
 * requests, downloadingSet of tracked keys, and foregroundCount. Each download() that starts the
 * downloader raises foregroundCount by one, and each terminal event for a tracked key lowers it;
 * at zero the cache is saved and the notification removed.
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The unqualified StatusCallback used for the statusCallback field further down is the nested type
 * inherited from AudioCacheListener, the same type that the statusListener field names in full.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    ///////////////////////////////////////////////////////////////////////////
    // class
    ///////////////////////////////////////////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles the five downloader broadcasts. Each branch reads the item key from
         * EXTRA_FROM_URI and treats an empty or missing key as nothing to do.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the broadcast names the cache file that is loaded now. download()
            // stamps currentFileName into each request, so after setCurrentFile switches files,
            // events for the older file come back with isCurrentCache false. A missing extra also
            // counts as false.
            final boolean isCurrentCache = audioCacheFilename!=null && audioCacheFilename.equals(currentFileName);

            if ("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // The event is ignored unless it belongs to the loaded file or the loaded map
                // already knows the key.
                if (key==null || key.length()==0 || (!isCurrentCache && !currentMap.contains(key))) {
                    return;
                }
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                // downloadingSet is a set, so a key that download() already tracked is not counted
                // twice here.
                trackDownload(key);
                broadcastDownloading(key, path);
            }

            // Two independent steps can both run. First, if the loaded map is involved, it is
            // updated and the foreground count released. Second, if the event belongs to another
            // cache file, the result is forwarded so that file records it.
            if ("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key==null || key.length()==0) {
                    return;
                }

                // A key can be known to currentMap even when the event is for another file, so
                // this block and the one below are not exclusive.
                if (isCurrentCache || currentMap.contains(key)) {
                    final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    // The downloaded flag and the status are set as separate calls on the map.
                    currentMap.setDownloaded(key, true);
                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                    // The PendingIntent given to download() travels through the downloader intent
                    // and comes back here. A cancelled PendingIntent is ignored so that the
                    // bookkeeping below still runs.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        // do autoplay
                        final PendingIntent playIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (playIntent!=null) {
                            try {
                                playIntent.send();
                            } catch (final PendingIntent.CanceledException e) {/* ignore */}
                        }
                    }

                    // done must be computed before the key is removed from downloadingSet, because
                    // isPending reads that set. Computed afterwards it would be false for every
                    // tracked key, and foregroundCount would never drop, so the cache would not be
                    // saved and the notification would not be removed.
                    boolean done = isCurrentCache || isPending(key);

                    // The set is reset to null once empty. isPending and trackDownload both treat
                    // null as an empty set.
                    if (downloadingSet!=null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // A download() call that starts the downloader adds one to foregroundCount.
                    // Each terminal event for a tracked key takes one away. When the count reaches
                    // zero, the cache is saved and the notification dropped together.
                    if (done) {
                        // Example: two downloads started give a count of 2. The first DOWNLOADED
                        // brings it to 1 and nothing else happens. The second brings it to 0,
                        // which saves the cache and removes the notification. Clamping at 0 stops
                        // extra terminal events from driving the count negative.
                        foregroundCount--;
                        if (foregroundCount<=0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                if (!isCurrentCache) {
                    final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // All four strings must be non-empty. Otherwise nothing is forwarded, and the
                    // other cache file is left without this result.
                    if (audioCacheFilename!=null && !audioCacheFilename.isEmpty() && key!=null && !key.isEmpty() && path!=null && !path.isEmpty()) {
                        // we don't have the cache currently loaded, so save the result of the download for later
                        final Intent serviceIntent = new Intent("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent!=null) {
                            // The downloader's extras, including the autoplay flag and
                            // PendingIntent, are copied first. The explicit puts that follow then
                            // set the file name, key and path under this service's own extra
                            // names.
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                        serviceIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
                        serviceIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
                        // Uses startForegroundService rather than startService, which on Android O
                        // and later allows the updater to start from the background provided it
                        // calls startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
                return;
            }

            // Progress only updates the shared notification. Cache state and broadcasts are left
            // untouched.
            if ("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key==null || key.length()==0 || (!isCurrentCache && !currentMap.contains(key))) {
                    return;
                }
                final long bytes      = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
                final long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0);
                // Only the last path segment is shown. For example, "/files/audio/abc.mp3" becomes
                // "abc.mp3". A backslash is tried when there is no slash, and a null path shows
                // empty text.
                String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                if (path==null) {
                    path = "";
                } else {
                    int idx = path.lastIndexOf('/');
                    if (idx<0) {
                        idx = path.lastIndexOf('\\');
                    }
                    if (idx>=0) {
                        path = path.substring(idx + 1);
                    }
                }
                // Both byte counts are narrowed to int for setProgress. Missing extras give 0 for
                // both.
                final Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int)totalBytes, (int)bytes, false)
                        .build();
                // The id is the same one used by startForeground, so this replaces the foreground
                // notification's content instead of posting a second notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // The CANCELLED status is recorded for any key that passes the filter. The foreground
            // count is released only when the event is for the loaded file or the key is tracked.
            if ("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key==null || key.length()==0 || (!isCurrentCache && !currentMap.contains(key))) {
                    return;
                }

                currentMap.setStatus(key, CacheItem.Status.CANCELLED);

                if (isCurrentCache || isPending(key)) {
                    if (downloadingSet!=null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount<=0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }

            if ("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (key==null || key.length()==0 || (!isCurrentCache && !currentMap.contains(key))) {
                    return;
                }

                currentMap.setStatus(key, CacheItem.Status.ERROR);

                // If the downloader sent a message, it is broadcast in EXTRA_FILE. Otherwise
                // broadcastError sends an empty EXTRA_FILE.
                String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                if (message!=null && message.length()>0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(AudioCacheService.EXTRA_FILE, message);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // The release is the same as for CANCELLED: drop the key from the tracked set,
                // lower the count, and at zero save and leave the foreground.
                if (isCurrentCache || isPending(key)) {
                    if (downloadingSet!=null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount<=0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the result whose filename matches pendingSaveFileName
     * is acted on. On any of the three outcomes the pending slot is cleared, and a load waiting in
     * queuedFileName, if there is one, is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename!=null && filename.equals(pendingSaveFileName)) {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until some later change
                    // moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the pending name lets startSaver accept another save of the same
                    // file, since it drops any request whose name equals pendingSaveFileName.
                    pendingSaveFileName = "";

                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename!=null && filename.equals(pendingSaveFileName)) {
                    broadcastCancelled(filename);
                    pendingSaveFileName = "";

                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename!=null && filename.equals(pendingSaveFileName)) {
                    broadcastError();
                    pendingSaveFileName = "";

                    if (queuedFileName!=null && queuedFileName.length()>0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which record a download into a cache file that was not
     * loaded. The foreground count is released only for keys still in downloadingSet.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

                    // Autoplay follows the same rule as in the downloader receiver: the
                    // PendingIntent is sent if present, and cancellation is ignored.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        // do autoplay
                        final PendingIntent playIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (playIntent!=null) {
                            try {
                                playIntent.send();
                            } catch (final PendingIntent.CanceledException e) {/* ignore */}
                        }
                    }

                    // A tracked key gets the full release, the same as a DOWNLOADED event for the
                    // loaded file.
                    if (isPending(key)) {
                        if (downloadingSet!=null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount<=0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // An untracked key still produces a DOWNLOADED broadcast so that listeners
                        // learn the file exists.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                // Cancel and error outcomes release only tracked keys, and they send no broadcast
                // to listeners.
                if (key!=null && key.length()>0 && isPending(key)) {
                    if (downloadingSet!=null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount<=0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key!=null && key.length()>0 && isPending(key)) {
                    if (downloadingSet!=null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount<=0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by EXTRA_MERGE_AND_DELETE. In the
     * normal mode, a load completes for the current file. In merge mode, requested by
     * mergeAndDeleteCache, an old file is folded into the current cache and then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename!=null && filename.length()>0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // just merge and delete this cache
                        if (filename==null || filename.length()==0 || filename.equals(currentFileName)) {
                            return;
                        }
                        // If the registry holds no map under this name, nothing happens and no
                        // broadcast is sent.
                        final AudioCacheMap cache = getCache(filename);
                        if (cache==null) {
                            return;
                        }

                        // The callbacks are reattached so that deletions and status changes in
                        // this map reach this service's broadcasts.
                        cache.deleteCallback = mapListener;
                        cache.statusCallback = statusCallback;

                        // cache.mergeFrom(currentMap) combines the two. The loaded map then
                        // becomes currentMap and is registered under currentFileName, so the
                        // merged result belongs to the current file name and not the old one.
                        if (cache!=currentMap && currentMap!=null) {
                            cache.mergeFrom(currentMap);
                        }

                        currentMap = cache;
                        putCache(currentFileName, currentMap);

                        // The old file sits in app-private storage and is deleted in the
                        // background. The result of the delete is not used.
                        final File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {}
                            }).execute(path);
                        }

                        // Flagging the name in preferences stops mergeAndDeleteCache from asking
                        // to load it again.
                        markNotFound(AudioCacheService.this, filename);

                        // The old name is dropped from the registry so getCache no longer returns
                        // the merged map under it.
                        if (filename!=null && filename.length()>0 && caches!=null) {
                            caches.remove(filename);
                        }

                        // Moving lastChangeTime forward marks the merged map as unsaved, so the
                        // next saveCurrentCache writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else {
                        // A load is only applied when it is for the file that is current now. A
                        // load for a name the caller has since switched away from changes nothing.
                        if (filename.equals(currentFileName)) {
                            // what we loaded is what we want currently
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadFileName = "";
                        }
                    }
                }
                return;
            }

            // Cancel and error results matter only for the load that is pending. Results for other
            // names are dropped.
            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename!=null && filename.equals(pendingLoadFileName)) {
                    broadcastCancelled(filename);
                    pendingLoadFileName = "";
                }
                return;
            }

            // In merge mode a missing file is only flagged so it is not requested again. In normal
            // mode it is reported as an error.
            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    // just merge and delete this cache
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename!=null && filename.equals(pendingLoadFileName)) {
                        broadcastError();
                        pendingLoadFileName = "";
                    }
                }
                return;
            }

            if ("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors from merge-mode loads are ignored without any broadcast.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename!=null && filename.equals(pendingLoadFileName)) {
                        broadcastError();
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // constants
    ///////////////////////////////////////////////////////////////////////////

    private static final int FOREGROUND_NOTIFICATION = R.id.audio_download_notification;

    /**
     * Notification channel id. onCreate creates the channel on Android O and later, and
     * getNotificationBuilder posts to it.
     */
    private static final String CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * Actions accepted by onStartCommand. The START and SET_ITEM branches there do nothing.
     */
    private static final String ACTION_AUDIO_CACHE_START      = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.action.START";
    private static final String ACTION_AUDIO_CACHE_SAVE_CACHE = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_AUDIO_CACHE_LOAD_CACHE = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_AUDIO_CACHE_SET_ITEM   = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.action.SET_ITEM";
    private static final String ACTION_AUDIO_CACHE_DOWNLOAD   = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.action.DOWNLOAD";
    private static final String ACTION_AUDIO_CACHE_DELETE     = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.action.DELETE";

    /**
     * Results sent to listeners through LocalBroadcastManager, so they reach only receivers in
     * this process. Each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_DOWNLOADING   = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED    = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_SAVED         = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED        = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DELETED       = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CANCELLED     = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR         = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used both when building intents for the helper services and when reading the
     * broadcasts they send back.
     */
    private static final String EXTRA_STATUS                   = "com.ixdato.Badr.Almeshari.siranabawiya.extra.STATUS";
    private static final String EXTRA_FILE                     = "com.ixdato.Badr.Almeshari.siranabawiya.extra.FILE";
    private static final String EXTRA_FILENAME                 = "com.ixdato.Badr.Almeshari.siranabawiya.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME     = "com.ixdato.Badr.Almeshari.siranabawiya.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY                      = "com.ixdato.Badr.Almeshari.siranabawiya.extra.KEY";
    private static final String EXTRA_PATH                     = "com.ixdato.Badr.Almeshari.siranabawiya.extra.PATH";
    private static final String EXTRA_FROM_URI                 = "com.ixdato.Badr.Almeshari.siranabawiya.extra.FROM_URI";
    private static final String EXTRA_TO_PATH                  = "com.ixdato.Badr.Almeshari.siranabawiya.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER            = "com.ixdato.Badr.Almeshari.siranabawiya.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY                 = "com.ixdato.Badr.Almeshari.siranabawiya.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT          = "com.ixdato.Badr.Almeshari.siranabawiya.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP                = "com.ixdato.Badr.Almeshari.siranabawiya.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE                = "com.ixdato.Badr.Almeshari.siranabawiya.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES  = "com.ixdato.Badr.Almeshari.siranabawiya.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE            = "com.ixdato.Badr.Almeshari.siranabawiya.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES           = "com.ixdato.Badr.Almeshari.siranabawiya.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES              = "com.ixdato.Badr.Almeshari.siranabawiya.extra.TOTAL_BYTES";
    /**
     * Marks a load as merge-and-delete rather than a normal load, both in the request and in the
     * loader's result.
     */
    private static final String EXTRA_MERGE_AND_DELETE         = "com.ixdato.Badr.Almeshari.siranabawiya.extra.MERGE_AND_DELETE";
    /**
     * With this extra set to true, SAVE_CACHE writes only when hasUnsavedChanges reports true.
     */
    private static final String EXTRA_ONLY_IF_CHANGED          = "com.ixdato.Badr.Almeshari.siranabawiya.extra.ONLY_IF_CHANGED";

    /**
     * Preference key prefix. For example, a file named "x" is flagged as "notfound_x" = true in
     * the preferences named after this class.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    ///////////////////////////////////////////////////////////////////////////
    // fields
    ///////////////////////////////////////////////////////////////////////////

    LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onCreate. Used to post progress updates and to create the notification channel.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty name means no file has been chosen yet. setCurrentFile then merges the existing map
     * into the first file chosen.
     */
    private String currentFileName = "";
    /**
     * Together these two times drive hasUnsavedChanges: a change newer than the last completed
     * save means the cache needs writing.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Names of the load and save in flight, used to drop duplicate requests and to match result
     * broadcasts. Both are null until onCreate sets them to "".
     */
    private String pendingLoadFileName;
    private String pendingSaveFileName;
    /**
     * When non-empty, the saver receiver starts a load for this name once the pending save
     * finishes.
     */
    private String queuedFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, it is told of every status change after the broadcast is sent.
     */
    private AudioCacheListener.StatusCallback statusListener;

    /**
     * A static registry, so it is shared by every instance in the process and outlives onDestroy.
     * It is created lazily by putCache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Count of foreground holds. It is raised in startForegroundNotification and lowered by
     * terminal download events, never below 0.
     */
    private int foregroundCount;
    /**
     * Keys of downloads this service is waiting on. It is null rather than empty when there are
     * none.
     */
    private Set<String> downloadingSet;

    /**
     * Turns file deletions reported by a cache map into a DELETED broadcast on success, or an
     * error broadcast naming the path on failure.
     */
    private AudioCacheMap.FileDeleteCallback mapListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map is built when the object is constructed, so every method has one before onCreate.
     * onCreate replaces it only if it is null or EMPTY, and then attaches the status callback.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);

    ///////////////////////////////////////////////////////////////////////////
    // statics
    ///////////////////////////////////////////////////////////////////////////

    static int getCacheCapacity() {
        // Every AudioCacheMap created in this service is built with a capacity of 1024.
        return 1024;
    }

    /**
     * download() is the only caller. Each call adds one hold, and calling startForeground again
     * with the same id only updates the existing notification.
     */
    private void startForegroundNotification(final Notification notification) {
        foregroundCount++;
        this.startForeground(FOREGROUND_NOTIFICATION, notification);
    }

    /**
     * Ignores an empty name. A null cache removes the entry for that name instead of storing null.
     */
    public static void putCache(final String filename, final AudioCacheMap cache) {
        if (filename==null || filename.length()==0) {
            return;
        }
        if (caches==null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches==null) {
            return;
        }
        if (cache!=null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, when the registry does not exist yet, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename==null || filename.length()==0 || caches==null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * The flag is written with apply, which updates memory at once and writes to disk in the
     * background. The same preferences file is read by mergeAndDeleteCache.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename==null || filename.length()==0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs==null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor==null) {
            return;
        }
        editor.putBoolean(NOTFOUND_PREFIX+filename, true);
        editor.apply();
    }

    ///////////////////////////////////////////////////////////////////////////
    // broadcast
    ///////////////////////////////////////////////////////////////////////////

    private void broadcastStatus(final String key, final CacheItem.Status status) {
        // Every status change moves lastChangeTime forward, so it also marks the cache as unsaved
        // for hasUnsavedChanges.
        lastChangeTime = System.currentTimeMillis();
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener!=null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Item broadcasts such as this one, DOWNLOADED, ALREADY_IN_CACHE and DELETED carry the key in
     * EXTRA_FROM_URI and the local path in EXTRA_TO_PATH.
     */
    void broadcastDownloading(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cache-file broadcasts such as this one, LOADED and CANCELLED carry the cache file name in
     * EXTRA_FILENAME.
     */
    void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String key) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error carries an empty EXTRA_FILE, whereas the downloader receiver puts the
     * downloader's message in EXTRA_FILE when it has one.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this puts the item key in EXTRA_FILE and the message in
     * EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // impl
    ///////////////////////////////////////////////////////////////////////////

    private void switchCache(final String newCache, final boolean moveFiles) {
        // If the name is unknown, a new empty map is registered and a load is requested; moveFiles
        // has no effect in that branch. If the map exists, its callbacks are reattached, and with
        // moveFiles set it takes in currentMap's entries. In both cases the result becomes
        // current.
        AudioCacheMap map = getCache(newCache);
        if (map==null) {
            map = new AudioCacheMap(getCacheCapacity(), mapListener);
            map.statusCallback = statusCallback;
            putCache(newCache, map);
            // startLoader drops the request if the same name is already loading.
            startLoader(newCache);
        } else {
            map.deleteCallback = mapListener;
            map.statusCallback = statusCallback;
            if (moveFiles && currentMap!=null && map!=currentMap) {
                map.mergeFrom(currentMap);
            }
        }
        currentMap = map;
        currentFileName = newCache;
    }

    private void saveCurrentCache() {
        // Saving happens only when some change is newer than the last completed save.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: with lastChangeTime at 5000 and lastSaveTime at 4000 this is true. After the
        // SAVED broadcast sets lastSaveTime to the current time, it is false until the next
        // change.
        return lastChangeTime>lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused for every build, so values set on it persist. PROGRESS sets the
        // text and the progress bar, and download() resets the text to empty before building.
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_AUDIO_CACHE)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The map is registered under the file name before the saver starts, and the intent carries
     * only that name.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename==null || filename.length()==0 || cache==null) {
            return;
        }
        // A save of the same name already in flight makes this request a no-op until a result
        // clears pendingSaveFileName.
        if (filename.equals(pendingSaveFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        pendingSaveFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    final void startLoader(final String filename) {
        if (filename==null || filename.length()==0 || filename.equals(pendingLoadFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The pending name is set before the service starts, so a repeated request for the same
        // name returns early at the check above.
        pendingLoadFileName = filename;
        startService(intent);

        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Always writes currentMap, whatever name it is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * The set is created lazily and only on the first tracked key.
     */
    private void trackDownload(final String key) {
        if (downloadingSet==null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }

    /**
     * False when nothing is tracked or the key is null.
     */
    final boolean isPending(final String key) {
        return downloadingSet!=null && key!=null && downloadingSet.contains(key);
    }

    /**
     * Attached to each map that becomes current, so its status changes come out as STATUS_CHANGE
     * broadcasts.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            broadcastStatus(key, status);
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // API
    ///////////////////////////////////////////////////////////////////////////

    public void mergeAndDeleteCache(final String filename) {
        // just merge and delete this cache
        if (filename.length()>0) {
            // filename must not be null, because length() is called on it. Unless the name is
            // flagged as not found or is the current file, a merge-mode load is requested, and the
            // rest happens in AudioCacheLoaderReceiver when it reports back.
            final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            final boolean notFound = filename.length()>0 && prefs!=null && prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
            if (!notFound && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    public void setCurrentFile(final String filename) {
        // filename must not be null, and an empty name is ignored.
        if (filename.length()==0) {
            return;
        }
        // currentMap is null only after onDestroy. A plain switch is done then.
        if (currentMap==null) {
            switchCache(filename, false);
            return;
        }
        if (filename.equals(currentFileName)) {
            return;
        }

        // While no file has been chosen, items recorded so far are merged into the first file
        // chosen.
        if (currentFileName==null || currentFileName.length()==0) {
            switchCache(filename, true);
            return;
        }

        // Example: with "a" current, calling setCurrentFile("b") registers the map under "a",
        // starts its save, and then switches to "b" without merging.
        putCache(currentFileName, currentMap);
        saveCache(currentFileName);

        switchCache(filename, false);
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is cached with its file present, or a download
     * was started. Returns false when there is no map, the key is empty, or the connectivity check
     * fails.
     */
    public boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent playIntent) {
        if (isPending(key)) {
            return true;
        }

        AudioCacheMap cacheMap = currentMap;
        if (cacheMap==null || key==null || key.length()==0) {
            return false;
        }

        // If a cached record exists but the file is gone, the code falls through and downloads the
        // file again.
        if (!overwrite && cacheMap.isCached(key)) {
            // already downloaded
            String path = cacheMap.getPath(key);
            File file = new File(path);
            if (!file.exists()) {
                // have a record of downloading it, but we now can't find it
            } else {
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // The foreground hold is taken before the download starts. It is paired with one later
        // terminal event for this key.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // cancelDownload acts only on items in QUEUED or DOWNLOADING, so this status is what makes
        // a new request cancellable.
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);

        // create the destination directory
        final File dir = new File(cacheMap.getDirectory());
        // The mkdirs result is not checked, and a directory that already exists is fine.
        dir.mkdirs();

        // generate filename
        String filename = cacheMap.generateFilename(key);
        cacheMap.setFilename(key, filename);

        // download the file
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(key));
        intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        // This stamp is what the downloader receiver compares against currentFileName to tell
        // whether the loaded file still owns the download.
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (playIntent!=null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, playIntent);
        }
        intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
        startService(intent);

        // Tracking happens after the request is sent. This key then counts as pending and makes
        // later calls return true at once.
        trackDownload(key);
        return true;
    }

    public void cancelDownload(String key) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap==null || key==null || key.length()==0) {
            return;
        }
        final CacheItem.Status status = cacheMap.getStatus(key);
        // Only unfinished items are cancelled. The foreground hold is released when the
        // downloader's CANCELLED broadcast arrives, not here.
        if (status==CacheItem.Status.QUEUED || status==CacheItem.Status.DOWNLOADING) {
            // have a record of downloading it but it isn't complete, so stop downloading it
            final Intent intent = new Intent("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
            intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    public boolean deleteItem(final String key) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap==null || key==null || key.length()==0) {
            return false;
        }

        // Deleting also requires the connectivity check to pass, and false is returned otherwise.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        if (!cacheMap.isCached(key)) {
            return false;
        }

        // true is returned once the item is cached, even with an empty path, in which case nothing
        // is changed.
        final String path = cacheMap.getPath(key);
        if (path!=null && path.length()>0) {
            File file = new File(path);
            if (file.exists()) {
                // Deletion runs in the background. The callback updates whatever map is current
                // when it runs and broadcasts the outcome.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            currentMap.setDownloaded(key, false);
                            currentMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // If the file is already gone, the record is cleared straight away and no DELETED
                // broadcast is sent.
                currentMap.setDownloaded(key, false);
                currentMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public String getCacheDirectory() {
        // This and each accessor below copies currentMap into a local, so the null check and the
        // call use the same reference. With no map, getters return "", false or CacheItem.empty(),
        // and setters do nothing.
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public CacheItem getItem(final String key) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(final String key) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public boolean isItemCached(final String key) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public String getItemPath(final String key) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public String getItemLabel(final String key) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            return cacheMap.getLabel(key);
        }
        return "";
    }

    public void setItemDownloaded(final String key, final boolean value) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            cacheMap.setDownloaded(key, value);
        }
    }

    public void setItemStatus(final String key, final CacheItem.Status value) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            cacheMap.setStatus(key, value);
        }
    }

    public void setItemProgress(final String key, final int value) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            cacheMap.setProgress(key, value);
        }
    }

    public void setItemProgressStatus(final String key, final int pct, final CacheItem.Status status) {
        AudioCacheMap cacheMap = currentMap;
        if (cacheMap!=null) {
            cacheMap.setProgressStatus(key, pct, status);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // lifecycle/binder
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind. Since onUnbind returns true, the system calls
        // onRebind when clients later bind again.
        return new ServiceBinder<>(this);
    }

    // Called by the system when the service is first created.  Do not call this method directly.
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel before posting. It is created at low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_AUDIO_CACHE, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map is created here only if it was cleared or is the shared EMPTY map. After that, the
        // status callback is attached.
        if (currentMap==null || currentMap==AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getCacheCapacity(), mapListener);
        }

        currentMap.statusCallback = statusCallback;

        // Each receiver is registered only once, and each listens only for its own service's
        // actions, all under CATEGORY_DEFAULT.
        if (downloaderReceiver==null) {
            IntentFilter downFilter = new IntentFilter("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.DOWNLOADED");
            downFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.DOWNLOADING");
            downFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.PROGRESS");
            downFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.CANCELLED");
            downFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.ERROR");
            downFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downFilter);
            }
        }

        if (saverReceiver==null) {
            IntentFilter saveFilter = new IntentFilter("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Pending slots are reset along with registration, so stale names cannot block new
                // requests.
                pendingSaveFileName = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter loadFilter = new IntentFilter("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                pendingLoadFileName = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter updateFilter = new IntentFilter("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.ixdato.Badr.Almeshari.siranabawiya.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    // Called by the system when the service is no longer in use.  Do not call this method directly.
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive later, including the save
        // started below, are not handled by this instance.
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFileName = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in the static registry, which keeps it reachable even after
        // currentMap is set to null below.
        saveCurrentCache();

        if (currentMap!=null) {
            // The callbacks are detached so the map no longer calls into this destroyed service.
            currentMap.statusCallback = null;
            currentMap.deleteCallback = null;
        }

        // With currentMap null, the public accessors return their empty defaults and
        // setCurrentFile takes its first-switch branch.
        currentMap = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Called when there is a low memory situation.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Called when the service component is unbound from an activity (activity exit/destroy).  Do not call this method directly.
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Called when the component is started by a call to Context.startService() (may be multiple times).
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because getAction() is dereferenced directly.
        String action = intent.getAction();

        if (action.equals(ACTION_AUDIO_CACHE_START)) {
        } else if (action.equals(ACTION_AUDIO_CACHE_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If no file name is given, the current file is used.
            if ((filename==null || filename.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only if some
            // change is newer than the last completed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_AUDIO_CACHE_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename==null || filename.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_AUDIO_CACHE_SET_ITEM)) {
        } else if (action.equals(ACTION_AUDIO_CACHE_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The same path as a bound call to download(). The boolean result is discarded here.
            download(key, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_AUDIO_CACHE_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    // Called when the task containing the service is removed from the recent list
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
