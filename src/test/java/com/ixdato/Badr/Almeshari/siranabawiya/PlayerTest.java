/*
 * Drives the player activity through Robolectric against an HTTP server on the loopback address.
 * setUp clears the playlist held by the PlaylistManager class and starts a fresh server, and
 * tearDown destroys the activity and stops the server. savePlaylist must run before open(),
 * because the activity reads the saved file as it starts and drains the service requests it makes.
 * tap() clicks a row and waits for progress dialog 3 to close, so the info dialog or toast that
 * follows can be checked.
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** The player screen lists its playlist and shows a track's info. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HttpServer server;
    private ActivityController<Audioplayer_1602339667_84a5cde95f> controller;

    @Before
    public void setUp() throws Exception {
        // Clears a playlist that the class holds across tests, so each test starts with no
        // playlist in memory, as a fresh launch would.
        Audioplayer_1602339667_84a5cde95f_PlaylistManager.setCurrentPlaylist(null);
        server = Host.server();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /** Launches the player and runs the PlaylistManager requests that it makes. */
    private RecyclerView open() throws Exception {
        // setup() takes the activity through create, start and resume. The services the activity
        // starts only wait in the shadow's queue, and Host.drain then runs them on this thread, so
        // the list is filled by the time open returns.
        controller = Robolectric.buildActivity(Audioplayer_1602339667_84a5cde95f.class).setup();
        Host.drain();
        // The list is found as the first child of the content view, so the activity must set its
        // RecyclerView as the root view.
        return (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String[] titles(RecyclerView list) {
        // Counts only the rows laid out as children, not the adapter's items, so the result equals
        // the whole playlist only while every track fits on screen.
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    private void savePlaylist(String... paths) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        for (String path : paths) {
            // Each URL carries this test's server port, and paths with no context, such as
            // "/missing.mp3", get a 404 from HttpServer.
            playlist.tracks.add(new AudioItem(Host.url(server, path), "Title " + path, "About " + path, "audio/mpeg"));
        }
        new Playlist.PlaylistLoader(playlist).write(Host.app(), Audioplayer_1602339667_84a5cde95f.PLAYLIST_FILENAME);
    }

    /** An audio file of some frames that ends in an ID3v1 tag. */
    private static byte[] tagged() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 300 zero bytes come before the tag, so the body is 428 bytes and its last 128 bytes are
        // the tag.
        bytes.write(new byte[300]);
        byte[] tag = new byte[128];
        // The ID3v1 layout is "TAG" at offset 0, then title at 3, artist at 33 and album at 63 (30
        // bytes each), then year at 93 (4 bytes). Unused bytes stay zero.
        System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, tag, 0, 3);
        System.arraycopy("Some title".getBytes("ISO-8859-1"), 0, tag, 3, 10);
        System.arraycopy("Al-Sheikh".getBytes("ISO-8859-1"), 0, tag, 33, 9);
        System.arraycopy("Seerah   ".getBytes("ISO-8859-1"), 0, tag, 63, 9);
        System.arraycopy("1999".getBytes("ISO-8859-1"), 0, tag, 93, 4);
        bytes.write(tag);
        return bytes.toByteArray();
    }

    /** Taps the track: dialog 3 shows until the fetch ends; answers the dialog that is then the latest. */
    private Dialog tap(RecyclerView list, int position) throws Exception {
        list.getChildAt(position).performClick();
        // The progress dialog must already be showing straight after the click, before the looper
        // has run anything.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.await(() -> shadowOf(controller.get()).getDialogById(3) == null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithoutASavedPlaylist() throws Exception {
        RecyclerView list = open();

        String[] titles = Host.app().getResources().getStringArray(R.array.lecture_titles);
        assertArrayEquals(titles, titles(list));
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertTrue(Host.app().getFileStreamPath(Audioplayer_1602339667_84a5cde95f.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void opensTheSavedPlaylist() throws Exception {
        savePlaylist("/a.mp3", "/b.mp3");
        assertArrayEquals(new String[] {"Title /a.mp3", "Title /b.mp3"}, titles(open()));
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        byte[] tagged = tagged();
        server.createContext("/tagged.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only a Range of exactly "bytes=-128" gets 206 and the final 128 bytes; any other
            // request gets 200 and all 428 bytes.
            byte[] body = "bytes=-128".equals(range) ? Arrays.copyOfRange(tagged, tagged.length - 128, tagged.length) : tagged;
            exchange.sendResponseHeaders("bytes=-128".equals(range) ? 206 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // 500 zero bytes hold no "TAG" marker, so this track's dialog shows only its saved
        // description.
        Host.serve(server, "/plain.mp3", 200, "audio/mpeg", new byte[500]);
        savePlaylist("/tagged.mp3", "/plain.mp3", "/missing.mp3");
        RecyclerView list = open();

        AlertDialog info = (AlertDialog) tap(list, 0);
        assertTrue(info.isShowing());
        assertEquals("Title /tagged.mp3", shadowOf(info).getTitle().toString());
        // The title comes from the saved playlist, not the tag's "Some title". The message joins
        // artist, album and year, then the description, with newlines, and the padded "Seerah   "
        // appears trimmed.
        assertEquals("Al-Sheikh\nSeerah\n1999\nAbout /tagged.mp3", shadowOf(info).getMessage().toString());
        info.dismiss();
        Host.idle();
        // The flag only drops after idle, once the dismissal has run on the main looper.
        assertFalse(controller.get().showingTrackInfo);

        AlertDialog plain = (AlertDialog) tap(list, 1);
        assertTrue(plain.isShowing());
        assertEquals("Title /plain.mp3", shadowOf(plain).getTitle().toString());
        assertEquals("About /plain.mp3", shadowOf(plain).getMessage().toString());

        // The 404 brings a toast instead of a dialog, so only the toast text is checked.
        tap(list, 2);
        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
