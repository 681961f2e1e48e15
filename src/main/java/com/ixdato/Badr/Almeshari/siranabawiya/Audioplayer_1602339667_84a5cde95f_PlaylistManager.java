/*
 * Runs playlist work one request at a time on the IntentService worker thread. ACTION_LOAD reads a
 * playlist file, ACTION_EXPAND adds tracks from resource string arrays to the current playlist and
 * may save it, and ACTION_SAVE writes the current playlist to a file. Each step records a
 * LoadStatus both in the status field and in shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any context. Results go out as local broadcasts
 * carrying filename, playlist ID or status extras, and the loaded or expanded playlist is kept in
 * the static currentPlaylist. ACTION_CANCEL is caught in onStartCommand, ahead of the queue, so it
 * can stop work that is already running.
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602339667_84a5cde95f_PlaylistManager extends IntentService {

    /**
     * Every action, broadcast and the preferences file name are built from this prefix; its
     * trailing dot lets suffixes be appended directly.
     */
    private static final String ACTION_PREFIX = "com.ixdato.Badr.Almeshari.siranabawiya.Audioplayer_1602339667_84a5cde95f.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    // IntentService-specific actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Drops the trailing dot from ACTION_PREFIX to name the shared preferences file that holds the
     * persisted status.
     */
    private static final String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);

    // Extras
    public static final String EXTRA_FILENAME = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions; each broadcast also carries the default category.
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Error broadcast and the status extra that it carries.
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
    public static final String EXTRA_STATUS = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.STATUS";

    // The Playlist currently handled by this PlaylistManager
    private static Playlist currentPlaylist;

    // Local broadcast manager used to report results
    private LocalBroadcastManager broadcastManager;

    // Playlist loader/expander instances
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Loader/expander status
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before either is sent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audioplayer_1602339667_84a5cde95f_PlaylistManager() {
        super("Audioplayer_1602339667_84a5cde95f_PlaylistManager");
    }

    /** Creates an intent that directs this PlaylistManager to load the given playlist file. */
    @NonNull
    static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
        // The explicit component class means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602339667_84a5cde95f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started this way
        // accepts the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the loader field, so onStartCommand and
     * onDestroy can cancel it while read runs. Returns the playlist only when the read finished
     * without failure or cancellation and, for a positive maxAgeMillisecs, is within age;
     * otherwise returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
     * LOADING when cancelled.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the file's timestamp at the start of the read: a start of 10000 and a
                    // timestamp of 4000 give 6000, which a max age of 5000 rejects; a timestamp of
                    // 12000 gives -2000.
                    long deltaTime = startTime - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0L && (deltaTime < 0L || deltaTime > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent broadcasts
                    // it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; putStatus stores enum names, which valueOf
     * maps back to constants.
     */
    static LoadStatus readStatus(@NonNull ContextWrapper wrapper) {
        LoadStatus currentStatus = LoadStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            currentStatus = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * The playlist lives in a static field, so it is shared across service instances and with
     * callers that never start the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result is sent through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new PlaylistLoader held in the loader field
     * and writes it. The write ends at SAVED with a saved broadcast, or at ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static boolean isExpanding(@NonNull ContextWrapper wrapper) {
        return readStatus(wrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(@NonNull ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        // EXPANDING counts as loading too, so a caller sees the service busy during either step.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Carries the current status field as EXTRA_STATUS, so callers set the status first. Filename
     * and playlist ID are added only when non-null, which tells receivers which request failed.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isSaving(@NonNull ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        // EXPANDING counts here as well, as it does in isLoading.
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write in progress is not cut short;
        // otherwise a running or pending read is marked cancelled.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is set before the filename check, so a missing name still ends with
            // ERROR_LOADING stored in preferences.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0, which disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // 1 day default
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the read, so a cancel from onStartCommand during
                // loading wins over any result, even a loaded playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the static current one, which ACTION_EXPAND and
                    // ACTION_SAVE then work on.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion starts from the static current playlist; with none loaded it ends at
                // ERROR_EXPANDING, and the error broadcast carries only the status.
                setStatus(LoadStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistIdToExpand = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when EXTRA_SAVE_AFTER_EXPANDING is set and the filename is not the
                    // empty string; a null filename passes, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpansion = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources res;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                        return;
                    } else if ((res = getResources()) != null) {
                        // The expander is stored in the field before building, so onStartCommand
                        // and onDestroy can cancel it mid-build. It starts from the current
                        // playlist's ID and name, and the lines below copy the title, author,
                        // description and artwork.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING, even
                    // if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified with the class name because the local currentPlaylist
                            // shadows the static field.
                            Audioplayer_1602339667_84a5cde95f_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers hear of the
                        // expansion before SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpansion) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                        return;
                    }
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                    return;
                }
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports its own outcome by broadcast.
                setStatus(LoadStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, onStartCommand() already handled the cancellation
            }
        }
    }
    /**
     * Extras naming the string array resources whose entries ACTION_EXPAND passes to addTracks as
     * filenames, titles, descriptions and track types.
     */
    static final String EXTRA_PREFIX = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    /**
     * Sent with the expanded playlist's ID after a successful expansion.
     */
    static final String ACTION_PLAYLIST_EXPANDED = Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // We need this method to be able to respond to ACTION_CANCEL even while another action is
        // running.
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may still be busy on the worker thread;
            // the volatile fields make these writes visible there. stopSelf then ends the service,
            // and its onDestroy cancels once more.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is queued as well and reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus from another component sees the new value once
     * this returns.
     */
    private void putStatus(@NonNull String key, @NonNull LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(@NonNull LoadStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
}
