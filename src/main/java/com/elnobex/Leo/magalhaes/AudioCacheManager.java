/*
 * Declares the cache operations by key or URI: queries for an entry, its path and stored state,
 * setters for status, cached flag and progress, and calls to download or delete a file.
 */
package com.elnobex.Leo.magalhaes;

import android.app.PendingIntent;

/**
 * The audio cache's calls for a client bound to AudioCacheService.
 */
public interface AudioCacheManager {
    CacheItem getItem(String key);

    String getPath(String key);

    boolean hasEntry(String key);

    boolean isStored(String key);

    void setFileStatus(String key, CacheItem.Status status);

    void setFileCached(String key, boolean cached);

    void setFileProgress(String key, int progress);

    boolean downloadFile(String fromUri);

    boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent pendingIntent);

    boolean deleteCachedFile(String key);
}
