package com.ixdato.Badr.Almeshari.siranabawiya;

/**
 * The part of the playback service that the PlaylistManagers call: it keeps the playlist that the
 * player is to use. The playback service itself is not in this project, and nothing starts it.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
