package com.ixdato.Badr.Almeshari.siranabawiya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its id and name, its metadata and its tracks. */
public class Playlist {

    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String artist;
    public String artworkPath;
    public String album;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from the app's files, or writes one there. The file is JSON and records the
     * time it was written. The state may be set to CANCELLED from another thread at any time; a
     * cancel is kept until the loader is done.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;

        /** When the file that was read last was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** A missing file throws FileNotFoundException; content that can't be parsed leaves FAILED. */
        public void read(Context context, String filename) throws IOException {
            start();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
                read.title = json.optString("title", null);
                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.artist = json.optString("artist", null);
                read.artworkPath = json.optString("artworkPath", null);
                read.album = json.optString("album", null);
                read.genre = json.optString("genre", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.optLong("timestamp");
                playlist = read;
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        /** Writes the playlist that this loader was made with, recording the current time. */
        public void write(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("artist", playlist.artist).put("artworkPath", playlist.artworkPath)
                        .put("album", playlist.album).put("genre", playlist.genre)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(State.DONE);
            } catch (JSONException | IOException e) {
                finish(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        private void finish(State result) {
            if (state == State.RUNNING) {
                state = result;
            }
        }
    }

    /**
     * Builds a new playlist with the given id, name and metadata from arrays of tracks. The caller
     * sets the metadata on the expander itself, which build() then hands out as the playlist.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Adds one track for each file, with the title, description and type at the same index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The new playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.DONE;
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }
    }
}
