package com.ixdato.Badr.Almeshari.siranabawiya;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Fetches the last 128 bytes of a URL off the main thread. Over HTTP it asks for just those bytes;
 * a server that ignores the range, or a file: URL, is read through. The listener hears, on the
 * main thread, each status and then the result. Status codes: the HTTP status as it arrives; -1
 * an I/O error (message: the exception's); -3 an HTTP error status (message: the status line).
 */
class Fetcher extends AsyncTask<String, Object, FetchResult> {

    interface FetchListener {
        void onResult(FetchResult result);

        void onStatus(String message, int code);
    }

    private final FetchListener listener;

    Fetcher(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        try {
            URLConnection connection = new URL(urls[0]).openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestProperty("Range", "bytes=-" + TrackInfo.TAG_LENGTH);
                int code = http.getResponseCode();
                publishProgress(http.getResponseMessage(), code);
                if (code >= 400) {
                    publishProgress(http.getHeaderField(0), -3);
                    return new FetchResult(null);
                }
            }
            byte[] buffer = new byte[8192 + TrackInfo.TAG_LENGTH];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
                    length += n;
                    if (length > TrackInfo.TAG_LENGTH) {
                        System.arraycopy(buffer, length - TrackInfo.TAG_LENGTH, buffer, 0, TrackInfo.TAG_LENGTH);
                        length = TrackInfo.TAG_LENGTH;
                    }
                }
            }
            return new FetchResult(Arrays.copyOf(buffer, length));
        } catch (IOException e) {
            publishProgress(e.getMessage(), -1);
            return new FetchResult(null);
        }
    }

    @Override
    protected void onProgressUpdate(Object... status) {
        listener.onStatus((String) status[0], (Integer) status[1]);
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        listener.onResult(result);
    }
}
