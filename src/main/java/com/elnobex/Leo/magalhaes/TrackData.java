/*
 * Immutable holder for a track's duration, as produced by TrackDataLoader.
 */
package com.elnobex.Leo.magalhaes;

final class TrackData {
    /**
     * The track's length in milliseconds.
     */
    final long duration;

    TrackData(long duration) {
        this.duration = duration;
    }
}
