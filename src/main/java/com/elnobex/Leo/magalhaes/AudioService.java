/*
 * Holds the single playlist meant for playback in a static volatile field, so other threads see
 * each update.
 */
package com.elnobex.Leo.magalhaes;

/**
 * Keeps the playlist that playback is to use. The app has no playback engine of its own: the
 * playlist manager tells this class of each loaded playlist and of each one that an expanded
 * playlist replaces.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist old) {
        // the replaced playlist is no longer played
        if (playlist == old) {
            playlist = null;
        }
    }
}
