/*
 * Holds one row's track fields, copied from a playlist track, and the duration text that
 * showDuration fills in once the track's data loads.
 */
package com.elnobex.Leo.magalhaes;

/**
 * A row of the audio screen: one of the playlist's tracks.
 */
final class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;
    /**
     * The track's length as m:ss, "" until known.
     */
    String duration = "";

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
