/*
 * Callback handed a track's title, artist and album once they have been read.
 */
package com.elnobex.Leo.magalhaes;

interface TrackLoadListener {
    void onTrackLoaded(TrackInfo trackInfo);
}
