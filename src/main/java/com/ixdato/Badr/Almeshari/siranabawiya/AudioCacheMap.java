/*
 * Holds the cache items of one cache file in an access-ordered LinkedHashMap, so each get or put
 * moves a key to the most recently used end, and a put past capacity evicts the eldest entry and
 * hands its file to a background delete. Most methods that touch the items synchronize on this
 * map; setStatus and mergeFrom hold the lock only around the map work, and setStatus calls its
 * callback after releasing it. write and read turn the items into a JSON array and back in
 * iteration order, so a saved file reloads with the same use order.
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file by key (the audio's URL), in least recently used order. Past its
 * capacity the least recently used item is dropped and its file deleted. Setters create a missing
 * item; getters answer CacheItem.empty() for one.
 */
public class AudioCacheMap {

    /**
     * Given the key and full path of a file removed on eviction, with whether the delete
     * succeeded.
     */
    interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0 means any item put into EMPTY is evicted at once: after the put the size is 1,
     * which exceeds 0.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each use reads these volatile fields into a local first, so a callback swapped from another
     * thread cannot turn null between the check and the call.
     */
    volatile FileDeleteCallback deleteCallback;
    volatile AudioCacheListener.StatusCallback statusCallback;

    private final int capacity;
    /**
     * With accessOrder true, iteration runs least recently used first. removeEldestEntry runs
     * after each insertion: with capacity 2 and keys a then b, inserting c evicts a, unless a was
     * read since, which makes b the eldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private void evict(final String key, CacheItem item) {
        final String path = pathOf(item);
        // An item with no filename, or whose file is already gone, is dropped with no delete and
        // no callback.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(success -> {
                FileDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Creating the item can evict the eldest entry; the new item's label comes from the key's URL
     * and its other fields keep CacheItem's defaults.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.label = getLabel(key);
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.filename.length() == 0 ? "" : new File(getDirectory(), item.filename).getPath();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * For a known key this returns the stored item itself and marks the key as used. An unknown
     * key gets a fresh item that is not added, so it reports READY, not downloaded, progress 0 and
     * an empty path.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    String getPath(String key) {
        return pathOf(getItem(key));
    }

    /** The last path segment of the key's URL. */
    String getLabel(String key) {
        String segment = key == null ? null : Uri.parse(key).getLastPathSegment();
        return segment != null ? segment : "";
    }

    /** A folder named after the app's package in the public Music folder. */
    String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, AudioCacheMap.class.getPackage().getName()).getPath();
    }

    /** A file name unique to the key, keeping the extension of its label. */
    String generateFilename(String key) {
        String label = getLabel(key);
        int dot = label.lastIndexOf('.');
        // nameUUIDFromBytes gives a name-based UUID, so the same key always yields the same name.
        // A label one.mp3 keeps .mp3; dot > 0 adds nothing for a label with no dot or one that
        // only begins with a dot, such as .mp3.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + (dot > 0 ? label.substring(dot) : "");
    }

    synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** Tells the status callback when the status changes. */
    void setStatus(String key, CacheItem.Status status) {
        // The item is created even when its status already matches, and an unchanged status
        // notifies no one.
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    void setProgressStatus(String key, int progress, CacheItem.Status status) {
        // Each step takes the lock on its own, so another thread can see the new progress before
        // the new status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Takes in every item of the other map; an item of the other map replaces one of this. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> taken;
        // Copying under the other map's lock and then putting under this one's means the two
        // monitors are never held together, so two maps merging into each other cannot deadlock.
        // The CacheItem objects are shared, not copied, and putting them in may evict eldest
        // entries here.
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /** Writes the items as a JSON array, least recently used first. */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet is not an access, so writing leaves the order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                        .put("label", item.label).put("downloaded", item.downloaded)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            // Wrapping the JSON error lets callers handle a single IOException.
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds the items that write left in the file. */
    void read(File file) throws IOException {
        // readFully fills exactly the file's length and throws EOFException if the file turns out
        // shorter.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        try {
            JSONArray array = new JSONArray(text);
            // Parsing happens before taking the lock. Items are put in file order, so the first
            // entry stays eldest; an existing key is replaced, and a file with more items than the
            // capacity evicts its first items and deletes their files.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.filename = json.getString("filename");
                    item.label = json.getString("label");
                    item.downloaded = json.getBoolean("downloaded");
                    item.status = CacheItem.Status.valueOf(json.getString("status"));
                    item.progress = json.getInt("progress");
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or a status name not in CacheItem.Status all become
            // one IOException; items put before the bad entry stay in the map.
            throw new IOException(e);
        }
    }
}
