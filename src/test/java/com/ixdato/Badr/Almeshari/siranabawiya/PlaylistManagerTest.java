/*
 * Runs every test once for each of the two PlaylistManager classes, calling each class's static
 * methods by name through reflection so both are driven the same way. A request is an intent whose
 * action is the class's prefix plus "action.X", and it runs in a fresh service through Host.run.
 * The result comes back as local broadcasts named prefix plus "broadcast.X", whose STATUS extra
 * gives the reason. setUp clears the static current playlist and starts recording those
 * broadcasts, and handle() returns the last one.
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Load, expand, save, cancel and status, for each of the two PlaylistManagers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this fixed prefix for both classes, while action names use the prefix each
     * class reports.
     */
    private static final String EXTRA = "com.ixdato.Badr.Almeshari.siranabawiya.PlaylistManager.extra.";

    @Parameters(name = "{1}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1602339667_84a5cde95f_PlaylistManager.class, "84a5"},
            {Audioplayer_1602337961_1afb1eae1b_PlaylistManager.class, "1afb"}});
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private List<Intent> broadcasts;

    public PlaylistManagerTest(Class<? extends IntentService> type, String name) throws Exception {
        this.type = type;
        // type must be assigned before call() runs, since call() looks up methods on it; the
        // method is static, so no instance is needed.
        this.prefix = (String) call("getActionPrefix");
    }

    /**
     * Matches on name and argument count only, not on parameter types, and invokes the method with
     * a null receiver, so only static methods work.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Before
    public void setUp() throws Exception {
        // The cast passes one null argument. Without it, args would itself be null, and
        // args.length would throw.
        call("setCurrentPlaylist", (Object) null);
        String broadcast = prefix + "broadcast.";
        // Registers a new recording receiver for each test. The list keeps the broadcasts in
        // arrival order.
        broadcasts = Host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private Intent request(String action) {
        // The explicit component lets Host.run find the service class from getComponent().
        return new Intent(prefix + "action." + action, null, Host.app(), type);
    }

    /** Runs the request in a new service and answers the broadcast that it ended with. */
    private Intent handle(Intent intent) throws Exception {
        // Clearing first means the broadcasts left afterwards all came from this request.
        broadcasts.clear();
        Host.run(intent);
        // The last one is taken because a single request can end with several broadcasts, such as
        // an expand followed by a save.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist playlist(String id, String... titles) {
        Playlist playlist = new Playlist(id, "name " + id);
        for (String title : titles) {
            playlist.tracks.add(new AudioItem("http://localhost/" + title, title, "about " + title, "audio/mpeg"));
        }
        return playlist;
    }

    private static String[] titles(Playlist playlist) {
        return playlist.tracks.stream().map(item -> item.title).toArray(String[]::new);
    }

    private void assertBroadcast(String event, String status, Intent intent) {
        assertEquals(prefix + "broadcast." + event, intent.getAction());
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("p1", "one", "two")).write(Host.app(), "saved.json");

        Intent loaded = handle((Intent) call("createLoadIntent", Host.app(), "saved.json"));

        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = (Playlist) call("getCurrentPlaylist");
        assertArrayEquals(new String[] {"one", "two"}, titles(current));
        assertEquals("about two", current.tracks.get(1).description);
    }

    @Test
    public void loadThatFindsNoPlaylistSaysWhy() throws Exception {
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", handle(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json")));
        // An empty filename ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED, with
        // status ERROR_LOADING.
        assertBroadcast("ERROR", "ERROR_LOADING", handle(request("LOAD").putExtra(EXTRA + "FILENAME", "")));

        new Playlist.PlaylistLoader(playlist("p2", "one")).write(Host.app(), "old.json");
        // The 20 ms sleep makes the file older than the 10 ms limit, which gives STALE. The limit
        // is passed as a long.
        Thread.sleep(20);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", handle(request("LOAD")
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        // Mode 0 writes a private file that is not valid JSON.
        try (FileOutputStream out = Host.app().openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", handle(request("LOAD").putExtra(EXTRA + "FILENAME", "broken.json")));
    }

    @Test
    public void expandsFromResourceArraysAndSaves() throws Exception {
        call("setCurrentPlaylist", new Playlist("p3", "lectures"));
        handle(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.lecture_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.lecture_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.lecture_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.lecture_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Exactly two broadcasts arrive: PLAYLIST_EXPANDED first, then PLAYLIST_SAVED, because
        // SAVE_AFTER_EXPANDING is set.
        assertEquals(2, broadcasts.size());
        assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(0));
        assertEquals("p3", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", null, broadcasts.get(1));
        String[] titles = Host.app().getResources().getStringArray(R.array.lecture_titles);
        assertArrayEquals(titles, titles((Playlist) call("getCurrentPlaylist")));
        // The expanded playlist is the same object that AudioService.playlist holds, not a copy.
        assertSame(call("getCurrentPlaylist"), AudioService.playlist);

        // Reloading from the saved file after clearing shows that the saved expansion reads back
        // with the same titles.
        call("setCurrentPlaylist", (Object) null);
        assertBroadcast("PLAYLIST_LOADED", null, handle((Intent) call("createLoadIntent", Host.app(), "expanded.json")));
        assertArrayEquals(titles, titles((Playlist) call("getCurrentPlaylist")));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() throws Exception {
        Intent error = handle(request("EXPAND"));
        assertBroadcast("ERROR", "ERROR_EXPANDING", error);
        // With no current playlist, the error carries no playlist id.
        assertFalse(error.hasExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        call("setCurrentPlaylist", playlist("p4", "one"));
        Intent saved = handle(request("SAVE").putExtra(EXTRA + "FILENAME", "current.json"));
        assertBroadcast("PLAYLIST_SAVED", null, saved);
        assertEquals("current.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertTrue(Host.app().getFileStreamPath("current.json").exists());

        // A save with no FILENAME fails. So does a save whose name is an existing directory,
        // because the file cannot be written there.
        assertBroadcast("ERROR", "ERROR_SAVING", handle(request("SAVE")));
        assertTrue(Host.app().getFileStreamPath("folder.json").mkdirs());
        assertBroadcast("ERROR", "ERROR_SAVING", handle(request("SAVE").putExtra(EXTRA + "FILENAME", "folder.json")));
    }

    @Test
    public void cancelBeforeALoadCancelsIt() throws Exception {
        new Playlist.PlaylistLoader(playlist("p5", "one")).write(Host.app(), "saved.json");
        // CANCEL goes through onStartCommand, and only then is the load handed to the same
        // instance's worker step, so the cancel is seen before the load.
        IntentService service = Robolectric.buildService(type).create().get();
        service.onStartCommand(request("CANCEL"), 0, 1);

        broadcasts.clear();
        Host.handle(service, (Intent) call("createLoadIntent", Host.app(), "saved.json"));
        // Local broadcasts are delivered on the main looper, so it must run before the list is
        // read.
        Host.idle();

        assertBroadcast("ERROR", "CANCELLED_LOADING", broadcasts.get(0));
    }

    @Test
    public void statusIsReadFromWhatWasPersisted() throws Exception {
        ContextWrapper context = Host.app();
        // Before any request has run, no status has been stored, and the status reads as UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, call("readStatus", context));
        handle(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(LoadStatus.NOT_FOUND, call("readStatus", context));

        // The preferences file is named by the prefix without its last character.
        String prefs = prefix.substring(0, prefix.length() - 1);
        // Each row holds a stored status, then the expected isLoading, isSaving and isExpanding,
        // in that order. EXPANDING counts as all three, LOADING as loading only, and SAVING as
        // saving only.
        String[][] flags = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"},
            {"SAVING", "false", "true", "false"}};
        for (String[] flag : flags) {
            // commit() writes synchronously, so the checks that follow see the new status. flag[0]
            // labels any failing assertion.
            context.getSharedPreferences(prefs, 0).edit().putString("STATUS", flag[0]).commit();
            assertEquals(flag[0], Boolean.parseBoolean(flag[1]), call("isLoading", context));
            assertEquals(flag[0], Boolean.parseBoolean(flag[2]), call("isSaving", context));
            assertEquals(flag[0], Boolean.parseBoolean(flag[3]), call("isExpanding", context));
        }
    }
}
