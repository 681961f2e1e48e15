/*
 * Download requests run one at a time on the IntentService worker thread, while onStartCommand
 * runs on the main thread as each intent arrives, so a CANCEL can be recorded while a download is
 * still reading. The cancel times are kept in a concurrent map because onStartCommand writes them
 * on the main thread and isCancelled reads them on the worker. onHandleIntent checks isCancelled
 * before starting, download checks it before each read, and onHandleIntent checks it again at the
 * end to choose which result to broadcast. Entries in the map are only ever put and never removed,
 * so a later cancel of the same key overwrites the earlier time.
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file for AudioCacheService and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts, each carrying the request's extras. A file
 * whose MIME type the request refuses is not kept. A CANCEL for a key, handled in onStartCommand
 * as the PlaylistManagers do, stops each download of that key requested before the cancel.
 */
public class FileDownloader extends IntentService {

    /**
     * A broadcast's action is BROADCAST_PREFIX plus the event name, such as
     * ...FileDownloader.broadcast.PROGRESS.
     */
    private static final String PREFIX = "com.ixdato.Badr.Almeshari.siranabawiya.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    private static final String EXTRA_PREFIX = "com.ixdato.Badr.Almeshari.siranabawiya.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * PROGRESS goes out at most once per interval, but the first chunk is always reported because
     * the last report time starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /** The time of the last cancel of each key. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            if (key != null) {
                // A cancel without a timestamp counts as made now, so it stops every request of
                // that key stamped up to this moment.
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The superclass still queues the intent for onHandleIntent, which returns at once for a
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long requested) {
        Long cancelled = cancelTimes.get(key);
        // Ties count as cancelled: a cancel stamped 1000 stops a request stamped 1000 but not one
        // stamped 1001. A request without a timestamp reads as 0, so any recorded cancel of its
        // key stops it.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String key = request.getStringExtra(EXTRA_FROM_URI);
        long requested = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        IOException failure = null;
        // A request that is cancelled before it starts sends no DOWNLOADING and goes straight to
        // CANCELLED.
        if (!isCancelled(key, requested)) {
            send(result("DOWNLOADING", request));
            try {
                download(request, key, requested, file);
            } catch (IOException e) {
                failure = e;
            }
        }
        // Cancel is checked first, so a cancel that arrives during the read wins over both an
        // IOException and a finished read. In both the cancel and the error case, whatever is at
        // the target path is deleted before the broadcast.
        if (isCancelled(key, requested)) {
            file.delete();
            send(result("CANCELLED", request));
        } else if (failure != null) {
            file.delete();
            send(result("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, failure.getMessage()));
        } else {
            send(result("DOWNLOADED", request));
        }
    }

    private void download(Intent request, String key, long requested, File file) throws IOException {
        URLConnection connection = new URL(key).openConnection();
        connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
        // An HTTP status of 400 or above fails with the status line as its message, before the
        // output file is opened.
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
            throw new IOException(connection.getHeaderField(0));
        }
        String type = connection.getContentType();
        List<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Only the media type before any parameters is compared, so "text/html; charset=utf-8" is
        // checked as "text/html".
        if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
            throw new IOException("Refused content type " + type);
        }
        // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
        // TOTAL_BYTES.
        long total = connection.getContentLength();
        long bytes = 0L;
        long reported = 0L;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // A cancel takes effect at the next chunk boundary. The loop then returns normally,
            // and onHandleIntent sees the cancel and reports CANCELLED. read returns -1 at the end
            // of the stream.
            for (int n; !isCancelled(key, requested) && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                bytes += n;
                long now = System.currentTimeMillis();
                if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                    reported = now;
                    send(result("PROGRESS", request).putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
        }
    }

    private static Intent result(String event, Intent request) {
        // putExtras copies every extra of the request, so each broadcast carries FROM_URI, TO_PATH
        // and the rest, alongside any result extras added afterwards.
        return new Intent(BROADCAST_PREFIX + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
