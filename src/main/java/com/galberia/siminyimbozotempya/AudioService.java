package com.galberia.siminyimbozotempya;

/**
 * Told by the playlist managers of each playlist they load or expand. No playback: it only keeps
 * the playlist it was told of last.
 */
final class AudioService {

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
