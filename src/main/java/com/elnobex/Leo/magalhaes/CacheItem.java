/*
 * Holds one cache entry's fields, which default to an empty path, not cached, READY and zero
 * progress.
 */
package com.elnobex.Leo.magalhaes;

/**
 * One entry of the audio cache: where the file goes, whether it is cached and how its download
 * stands.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * Each call returns a new item, so a caller's changes reach no one else.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
