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

    void setFileStatus(String fileName, CacheItem.Status status);

    void setFileCached(String fileName, boolean cached);

    void setFileProgress(String fileName, int progress);

    boolean downloadFile(String fromUri);

    boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent pendingIntent);

    boolean deleteCachedFile(String fileName);
}
