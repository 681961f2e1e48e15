/*
 * Tests AudioCacheService under Robolectric against a local HTTP server. setUp clears the
 * service's static caches, binds a fresh service and records the cache and downloader broadcasts.
 * Each test then drives the service through its bound methods or through direct onStartCommand
 * calls. Results are checked in three ways: the item state the service reports, the files left in
 * the app's storage (read back through a separate AudioCacheMap), and the sequence of event names
 * from events().
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/** AudioCacheService with its downloader, loader, saver and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * DOWNLOADER and EXTRA equal FileDownloader's broadcast and extra prefixes, so a name such as
     * EXTRA + "TO_PATH" reads the extra that FileDownloader copies from the request.
     */
    private static final String CACHE = "com.ixdato.Badr.Almeshari.siranabawiya.AudioCache.";
    private static final String DOWNLOADER = "com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixdato.Badr.Almeshari.siranabawiya.extra.";
    /**
     * The 21-byte body served for /talk.mp3. Downloads are compared with it byte for byte, and the
     * slow endpoint sends it twice.
     */
    private static final byte[] AUDIO = "ID3 some audio frames".getBytes();

    private HttpServer server;
    private String key;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // caches is static, so it outlives the service that each test builds; setting it to null
        // keeps one test's items from showing up in the next.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        server = Host.server();
        Host.serve(server, "/talk.mp3", 200, "audio/mpeg", AUDIO);
        key = Host.url(server, "/talk.mp3");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is taken from its binder so the tests call its methods directly, as a bound
        // client would.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        String[] events = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR"};
        String[] actions = new String[events.length + 1];
        for (int i = 0; i < events.length; i++) {
            actions[i] = CACHE + "broadcast." + events[i];
        }
        // FileDownloader's own CANCELLED broadcast is recorded too, because
        // cancelStopsADownloadAndRemovesItsPart reads FROM_URI from it.
        actions[events.length] = DOWNLOADER + "CANCELLED";
        broadcasts = Host.record(actions);
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /**
     * Keeps the last dotted segment of each action, so "...AudioCache.broadcast.DOWNLOADED"
     * becomes "DOWNLOADED". It drops STATUS_CHANGE so that sequences list only the lifecycle
     * events.
     */
    private List<String> events() {
        return broadcasts.stream().map(intent -> intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
                .filter(event -> !event.equals("STATUS_CHANGE")).collect(Collectors.toList());
    }

    private Intent last(String event) {
        // Searches from the newest broadcast. Matching on "." + event compares the whole last
        // segment, so "LOADED" does not match "...DOWNLOADED".
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + event)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + event + " in " + events());
    }

    /** Hands the service a start command with one extra, as startService does. */
    private void start(String action, String extra, String value) {
        // Start id 1 is given on the bound instance itself, so the command reaches the same
        // service whose state the test inspects.
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    private void saveIfChanged() {
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
    }

    private static File cacheFile(String name) {
        // getFileStreamPath resolves a bare name such as "a" or "b" in the app's files directory.
        return Host.app().getFileStreamPath(name);
    }

    private static AudioCacheMap read(String name) throws Exception {
        // A fresh map reads the file on its own, so assertions on it check what was written to
        // disk rather than the service's memory.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(cacheFile(name));
        return map;
    }

    /** Writes a cache file, as an earlier run would have left it, holding one downloaded key. */
    private static void writeCache(String name, String downloaded) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setDownloaded(downloaded, true);
        map.write(cacheFile(name));
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // Cache file "a" is made current first, so the SAVED after the download writes there.
        service.setCurrentFile("a");
        Host.drain();
        List<CharSequence> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // On each PROGRESS broadcast, records the download notification's text at that moment; the
        // test expects exactly one entry, the file name.
        Host.listen(intent -> shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getCharSequence(Notification.EXTRA_TEXT)), DOWNLOADER + "PROGRESS");
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Drops the broadcasts from switching to "a", so events() holds only this download's
        // events.
        broadcasts.clear();

        assertTrue(service.download(key, false, true, play));
        Host.drain();

        File file = new File(service.getItemPath(key));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertTrue(service.isItemCached(key));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), events());
        assertEquals(List.of(file.getName()), shown);
        // The PendingIntent handed to download is expected to be the first broadcast the app sent.
        assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(read("a").isCached(key));

        // Downloading a key that is already cached starts nothing new: ALREADY_IN_CACHE carries
        // the existing path as TO_PATH, and the service leaves the foreground.
        assertTrue(service.download(key, false, false, null));
        Host.idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsThatAreRefused() throws Exception {
        // The page is served as "text/html; charset=utf-8", which FileDownloader reduces to
        // "text/html" before checking the refused types. The ERROR path deletes the file, so
        // nothing is left at the item's path.
        Host.serve(server, "/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        String page = Host.url(server, "/page.mp3");
        assertTrue(service.download(page, false, false, null));
        Host.drain();
        assertEquals(List.of("DOWNLOADING", "ERROR"), events());
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());

        // With no connectivity reported, download returns false and starts no downloader. The
        // finally block reports the network back even if an assertion fails.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.idle();
        try {
            assertFalse(service.download(key, false, false, null));
            assertNull(shadowOf(Host.app()).getNextStartedService());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.idle();
        }
    }

    @Test
    public void cancelStopsADownloadAndRemovesItsPart() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler announces 42 bytes, sends the first 21, flushes and then blocks until
        // release counts down, so the download stays mid-stream with a partial file on disk.
        server.createContext("/long.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await();
                out.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String slow = Host.url(server, "/long.mp3");
        service.download(slow, false, false, null);
        // The start request that the service made for FileDownloader is taken here and handled on
        // a separate thread, as the IntentService worker would handle it.
        Intent request = shadowOf(Host.app()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> Host.handle(downloader, request));
        worker.start();
        File part = new File(service.getItemPath(slow));
        // Waiting for both a non-empty part file and DOWNLOADING makes the cancel land mid-read; a
        // cancel made before the download started would skip DOWNLOADING altogether.
        Host.await(() -> part.length() > 0 && service.getItem(slow).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(slow);
        // cancelDownload started FileDownloader with a CANCEL. Passing that intent to
        // onStartCommand on this thread records the cancel time while the worker is still blocked
        // in read, as the main thread would.
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked read return. The downloader then finds the cancel
        // before its next read, stops, deletes the part and broadcasts CANCELLED.
        release.countDown();
        worker.join();
        Host.idle();

        assertFalse(part.exists());
        assertEquals(slow, last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
    }

    @Test
    public void deletesACachedItem() throws Exception {
        service.download(key, false, false, null);
        Host.drain();
        File file = new File(service.getItemPath(key));
        assertTrue(file.exists());

        // Deletion completes in the background, so the test waits for DELETED to appear.
        start("DELETE", "FROM_URI", key);
        Host.await(() -> !broadcasts.isEmpty() && events().contains("DELETED"));

        assertFalse(file.exists());
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemCached(key));
    }

    @Test
    public void boundClientsReachTheItems() {
        assertFalse(service.hasItem(key));
        // These calls act on a key that was never downloaded. The later setItemProgress replaces
        // the 40 set here, so progress reads 50.
        service.setItemProgressStatus(key, 40, CacheItem.Status.QUEUED);
        service.setItemDownloaded(key, true);
        service.setItemStatus(key, CacheItem.Status.QUEUED);
        service.setItemProgress(key, 50);
        Host.idle();

        assertTrue(service.hasItem(key));
        assertTrue(service.isItemCached(key));
        assertEquals(50, service.getItem(key).progress);
        assertEquals("talk.mp3", service.getItemLabel(key));
        // The item has no downloaded file, so its path is empty, while its label is the last
        // segment of its URL.
        assertEquals("", service.getItemPath(key));
        assertTrue(service.getCacheDirectory().endsWith("/com.ixdato.Badr.Almeshari.siranabawiya"));
        // Of the four setters, only one broadcast is recorded, carrying the status QUEUED and the
        // key as FILE.
        assertEquals(1, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void switchingFilesSavesOneAndLoadsTheOther() throws Exception {
        // File "b" is written beforehand as an earlier run would leave it, so switching to it must
        // load other.mp3 from disk.
        writeCache("b", "http://localhost/other.mp3");
        service.setCurrentFile("a");
        Host.drain();
        service.download(key, false, false, null);
        Host.drain();

        // Switching saves "a" with the downloaded key and replaces the items in memory with those
        // of "b"; switching back reads "a" again.
        service.setCurrentFile("b");
        Host.drain();
        assertTrue(read("a").isCached(key));
        assertFalse(service.hasItem(key));
        assertTrue(service.isItemCached("http://localhost/other.mp3"));
        assertEquals("b", last("LOADED").getStringExtra(EXTRA + "FILENAME"));

        service.setCurrentFile("a");
        Host.drain();
        assertTrue(service.isItemCached(key));
    }

    @Test
    public void saveAndLoadCacheCommands() throws Exception {
        service.setCurrentFile("c");
        Host.drain();
        // Nothing has changed since "c" became current, so ONLY_IF_CHANGED writes no file.
        saveIfChanged();
        Host.drain();
        assertFalse(cacheFile("c").exists());

        service.setItemStatus(key, CacheItem.Status.QUEUED);
        saveIfChanged();
        Host.drain();
        assertEquals(CacheItem.Status.QUEUED, read("c").getStatus(key));

        // After "c" is overwritten on disk, LOAD_CACHE makes the service take the file's items,
        // new.mp3 among them.
        writeCache("c", "http://localhost/new.mp3");
        start("LOAD_CACHE", "FILENAME", "c");
        Host.drain();
        assertTrue(service.isItemCached("http://localhost/new.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCache() throws Exception {
        writeCache("old", "http://localhost/old.mp3");
        service.setCurrentFile("current");
        Host.drain();

        // Merging adds the items of "old" to the current cache and removes the file in the
        // background, hence the wait for it to disappear.
        service.mergeAndDeleteCache("old");
        Host.drain();
        assertTrue(service.isItemCached("http://localhost/old.mp3"));
        Host.await(() -> !cacheFile("old").exists());

        // Once "old" is gone, merging it again starts no service.
        service.mergeAndDeleteCache("old");
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.setCurrentFile("a");
        Host.drain();
        // The download is started under "a", and the file is switched to "b" with no drain in
        // between. Its DOWNLOADED must therefore be recorded in "a" on disk, not among the items
        // of "b".
        service.download(key, false, false, null);
        service.setCurrentFile("b");
        Host.drain();

        assertEquals(key, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(key));
        AudioCacheMap a = read("a");
        assertTrue(a.isCached(key));
        assertTrue(new File(a.getPath(key)).exists());
    }

    @Test
    public void theLeastRecentlyUsedItemBeyondCapacityIsDropped() throws Exception {
        service.download(key, false, false, null);
        Host.drain();
        File file = new File(service.getItemPath(key));
        // With a capacity of, say, 10, the tenth new key makes 11 items. The downloaded key, used
        // least recently, is then dropped and its file deleted.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setItemProgress("http://localhost/" + i, 0);
        }
        Host.await(() -> events().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(key));

        service.download(key, false, false, null);
        Host.drain();
        // The file is replaced by a directory with a subdirectory inside, which File.delete cannot
        // remove. The second eviction therefore fails and reports ERROR with the
        // unable_to_delete_file message for that path.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setItemProgress("http://localhost/again/" + i, 0);
        }
        Host.await(() -> events().contains("ERROR"));
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, file.getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
