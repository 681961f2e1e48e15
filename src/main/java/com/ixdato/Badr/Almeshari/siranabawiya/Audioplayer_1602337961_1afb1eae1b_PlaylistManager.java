package com.ixdato.Badr.Almeshari.siranabawiya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. The current status is also written to SharedPreferences so
 * that other components can read it through readStatus.
 */
public class Audioplayer_1602337961_1afb1eae1b_PlaylistManager extends IntentService
{
    private static final String EXTRA_STATUS_PREFIX = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.";

    /**
     * Built from getActionPrefix() rather than from another field, so its value does not depend on
     * the order of the static initialisers.
     */
    public static final String ACTION_PREFIX = getActionPrefix() + "action.";

    /**
     * Action to load a playlist
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * Action to expand the current playlist
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Action to save the current playlist
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Action to cancel the current operation
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    /**
     * Broadcast extras share the request prefix, so EXTRA_BROADCAST_FILENAME and EXTRA_FILENAME
     * are the same key string. The loaded broadcast relies on this when it uses EXTRA_FILENAME.
     */
    private static final String EXTRA_BROADCAST_PREFIX = EXTRA_STATUS_PREFIX;

    /**
     * Broadcast sent after playlist has loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast sent if playlist loading has failed
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent after playlist has been saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast sent if an operation failed or was cancelled
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast sent after playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String EXTRA_FILES_RES_ID = EXTRA_STATUS_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_STATUS_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_STATUS_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_STATUS_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_STATUS_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILENAME = EXTRA_STATUS_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_STATUS_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_BROADCAST_STATUS = EXTRA_BROADCAST_PREFIX + "STATUS";

    private static final String EXTRA_BROADCAST_FILENAME = EXTRA_BROADCAST_PREFIX + "FILENAME";

    private static final String EXTRA_BROADCAST_PLAYLIST_ID = EXTRA_BROADCAST_PREFIX + "PLAYLIST_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. This still fits in int arithmetic
     * before widening to long.
     */
    public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * The volatile fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    private volatile boolean cancelled;

    private static final String PROP_PLAYLIST_MANAGER_PREFS = "com.ixdato.Badr.Almeshari.siranabawiya.Audioplayer_1602337961_1afb1eae1b.PlaylistManager";
    
    private static final String PROP_STATUS = "STATUS";
    
    public Audioplayer_1602337961_1afb1eae1b_PlaylistManager()
    {
        super(Audioplayer_1602337961_1afb1eae1b_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates and returns an Intent with action ACTION_LOAD
     *
     * @param   context     Context
     * @param   filename    Name of file describing playlist
     *
     * @return              Intent to load playlist
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // create intent to load specified file
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602337961_1afb1eae1b_PlaylistManager.class);

        // add extras
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, which only applies when it is positive.
        // Without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // return requested Intent
        return intent;
    }
    
    public static String getActionPrefix()
    {
        return "com.ixdato.Badr.Almeshari.siranabawiya.Audioplayer_1602337961_1afb1eae1b.PlaylistManager.";
    }

    /**
     * Loads the playlist from the given file.
     *
     * @return      loaded playlist, null if the playlist is older than
     *              maxAgeMillis (when maxAgeMillis is positive), the file
     *              cannot be found, loading was cancelled or failed, or
     *              there is some other kind of error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // assume no playlist will be loaded
        Playlist playlist = null;

        // create loader
        loader = new Playlist.PlaylistLoader();

        // if loader successfully created
        if (loader != null)
        {
            // load playlist from file
            try
            {
                // Taken before loading, so the playlist's age is measured from the moment the load
                // started.
                long startTimeMillis = System.currentTimeMillis();

                loader.read(this, filename);

                // if loading of playlist was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A cancel is reported by the caller; content that can't be read is an error.
                    if (loader.hasFailed())
                    {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                }

                // else check the age of the loaded playlist
                else
                {
                    long playlistLastModifiedMillis = loader
                        .timestamp;
                    // For example, a start of 10,000,000 and a modification time of 9,000,000 give
                    // an age of 1,000,000 ms. A negative age, meaning a modification time after
                    // the start, also counts as stale.
                    long playlistAgeInMillis = startTimeMillis -
                                               playlistLastModifiedMillis;
                    if ((maxAgeMillis > 0) &&
                        ((playlistAgeInMillis < 0) ||
                         (playlistAgeInMillis > maxAgeMillis)))
                    {
                        setStatus(LoadStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is notified only for a fresh playlist, never for a stale or
                        // failed one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Must stay above the IOException catch, because FileNotFoundException is its
                // subclass.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        // Null for stale, missing, unreadable, cancelled or failed. In the cancelled case the status
        // is left as it was before the call.
        return playlist;
    }

    /**
     * Keeps the in-memory status and the persisted copy in step, so static readers see the same
     * value as this instance.
     */
    private void setStatus(LoadStatus newStatus)
    {
        status = newStatus;
        
        putStatus(PROP_STATUS, newStatus);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // build broadcast intent
        Intent broadcastIntent = new Intent();

        // set broadcast action and indicate use of default category
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add status
        broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());

        // add filename if available
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
        }

        // add playlist id if available
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
        }

        // broadcast intent
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // build broadcast intent
        Intent broadcastIntent = new Intent();

        // set broadcast action and indicate use of default category
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add filename extra
        broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);

        // broadcast intent
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a LoadStatus name.
     */
    static LoadStatus readStatus(ContextWrapper wrapper)
    {
        // assume no status known
        LoadStatus localStatus = LoadStatus.UNKNOWN;

        // get SharedPreferences object for playlist loader
        SharedPreferences playlistPrefs = wrapper.getSharedPreferences(PROP_PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        // if the playlist properties contain a status
        if ((playlistPrefs != null) && playlistPrefs.contains(PROP_STATUS))
        {
            // read status from playlist properties
            localStatus = LoadStatus.valueOf(playlistPrefs.getString(PROP_STATUS, LoadStatus.UNKNOWN.name()));
        }

        return localStatus;
    }

    private void putStatus(String key, LoadStatus status)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(PROP_PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
                // put status in preferences
                editor.putString(key, status.name());

                // commit changes to preferences
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        LoadStatus localStatus = readStatus(wrapper);

        return (localStatus == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        LoadStatus localStatus = readStatus(wrapper);

        return ((localStatus == LoadStatus.LOADING) ||
                (localStatus == LoadStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        LoadStatus localStatus = readStatus(wrapper);

        return ((localStatus == LoadStatus.SAVING) ||
                (localStatus == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // if there is a loader and it's worth cancelling
        // and not saving
        if ((status != LoadStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader
                .state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // if there is an expander and it's worth cancelling
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning()))
        {
            expander
                .cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(LoadStatus.LOADING);

                final String argFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the sender set no max age.
                final long argMaxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                   DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                // A null or empty filename is reported as ERROR_LOADING without any attempt to
                // read a file.
                if ((argFilename == null) || ("".equals(argFilename)))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(argFilename, null);
                }
                else
                {
                    //load the playlist
                    Playlist playlist =
                        loadPlaylist(argFilename, argMaxAgeMillis);
                    
                    // A cancel flag on either the loader or the expander reports
                    // CANCELLED_LOADING, even if a playlist was returned.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(argFilename, null);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            // send a broadcast indicating have failed to load playlist
                            // build broadcast intent
                            Intent broadcastIntent = new Intent();
                    
                            // set broadcast action and indicate use of default category
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                            // add status and filename extras
                            broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, argFilename);
                    
                            // broadcast intent
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            // send a broadcast indicating have loaded playlist
                            if (playlist != null)
                            {
                                // build broadcast intent
                                Intent broadcastIntent = new Intent();

                                // set broadcast action and indicate use of default category
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                // add filename and playlist id to extras
                                broadcastIntent.putExtra(EXTRA_FILENAME, argFilename);
                                broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);

                                // broadcast intent
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);

                Playlist playlist = null;
                // This local shadows the static field. The later assignment names the class
                // explicitly so that it updates the static one.
                Playlist currentPlaylist = getCurrentPlaylist();

                // nothing to expand without a current playlist
                if (currentPlaylist == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = null;
                if (currentPlaylist != null)
                {
                    currentPlaylistId = currentPlaylist.id;
                }
                // A missing resource id extra stays 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four ids are required.
                int argFilesResId =
                    intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0);
                int argTitlesResId =
                    intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0);
                int argDescriptionsResId =
                    intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                int argTrackTypesResId =
                    intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0);
                String argFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean argSaveAfterExpanding =
                    !("".equals(argFilename)) &&
                    intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                // A cancel that arrived before expansion skips the expander entirely.
                if (cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                                 currentPlaylist.title);

                        if (expander != null)
                        {
                            // use Resources to get arrays from indicated resource
                            // ids
                            String[] files =
                                resources.getStringArray(argFilesResId);
                            String[] titles =
                                resources.getStringArray(argTitlesResId);
                            String[] descriptions =
                                resources.getStringArray(argDescriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(argTrackTypesResId);

                            expander
                                .artist = currentPlaylist.artist;
                            expander
                                .artworkPath = currentPlaylist.artworkPath;
                            expander
                                .album = currentPlaylist.album;
                            expander
                                .genre = currentPlaylist.genre;

                            // pass arrays to PlaylistExpander.expand
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (playlist != null)
                {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        // build broadcast intent
                        Intent broadcastIntent = new Intent();

                        // set broadcast action and indicate use of default category
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Audioplayer_1602337961_1afb1eae1b_PlaylistManager.currentPlaylist = playlist;

                        // add playlist id to extras
                        broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);

                        // broadcast intent
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // if requested to save playlist
                    if (argSaveAfterExpanding)
                    {
                        // Saving moves the status on to SAVED or ERROR_SAVING, replacing EXPANDED.
                        savePlaylist(playlist, argFilename);
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static current playlist. If none is set, the request ends in
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                savePlaylist(currentPlaylist, 
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for every start request before it is queued. A cancel therefore
     * takes effect while a long operation is still running in onHandleIntent. The cancelled flag
     * is never cleared for this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // assume playlist will not be saved
        boolean savedPlaylist = false;

        if ((playlist != null) &&
            (filename != null) && !("".equals(filename)))
        {
            setStatus(LoadStatus.SAVING);

            // create loader using specified playlist
            loader =
                new Playlist.PlaylistLoader(playlist);

            // if loader successfully created
            if (loader != null)
            {
                // save playlist to file
                try
                {
                    loader.write(this, filename);

                    setStatus(LoadStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    savedPlaylist = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // A missing playlist, a missing filename and an IOException all end in ERROR_SAVING plus
        // an error broadcast.
        if (!savedPlaylist)
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
