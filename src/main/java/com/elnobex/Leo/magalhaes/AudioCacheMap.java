/*
 * Holds cache entries keyed by URI and builds the paths of their files. The set methods create a
 * missing entry on first use, while the get methods leave the map unchanged and give defaults for
 * unknown keys. mergeFrom folds another map's entries in and deletes files that the winning
 * entries no longer point to, reporting each delete to the listener given at construction.
 */
package com.elnobex.Leo.magalhaes;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by URI. Maps are filled on loader threads, so the entries sit in a
 * concurrent map.
 */
public class AudioCacheMap {
    /**
     * One shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * Read and written by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * Told of every setFileStatus call; when null, nobody is told.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasEntry(String key) {
        return this.items.containsKey(key);
    }

    boolean isStored(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) && item.cached;
    }

    String getPath(String key) {
        CacheItem item = this.items.get(key);
        // An unknown key gives "".
        return (item != null) ? item.path : "";
    }

    CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // For an unknown key a new, unstored item comes back, so changing it does not change the
        // map.
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem entry(String key) {
        // computeIfAbsent creates and stores the entry atomically, so two threads setting the same
        // new key share one entry.
        return this.items.computeIfAbsent(key, k -> new CacheItem());
    }

    void setFileStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        // Read once into a local, so a listener cleared from another thread between the check and
        // the call is not used as null.
        StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setFileCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    void setFileProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    void setFilePath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * The folder of cached audio on external storage, the same for every map.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A file in the cache folder named after the URI, one per URI, with the URI's extension.
     */
    String createPath(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if ((extension != null) && (extension.length() > 0)) {
            name += "." + extension;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the other map's entries in, the other's entry winning on a shared key. A replaced
     * entry's file is deleted when it differs from the winner's, and the delete listener is told.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem source = entry.getValue();
            // Fields are copied into a new item, so the two maps never share a CacheItem object.
            CacheItem item = new CacheItem();
            item.path = source.path;
            item.cached = source.cached;
            item.status = source.status;
            item.progress = source.progress;
            CacheItem replaced = this.items.put(entry.getKey(), item);
            // Nothing is deleted when the old entry had no path, when both entries point to the
            // same file, or when the file is already gone.
            if ((replaced != null) && (replaced.path.length() > 0) && !replaced.path.equals(item.path)) {
                File file = new File(replaced.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    DeleteListener listener = this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(entry.getKey(), replaced.path, deleted);
                    }
                }
            }
        }
    }
}
