/*
 * Marks one key as downloaded, with its path, in the cache map for a given file, then writes that
 * map back. A map registered with AudioCacheService is used directly; otherwise the file is read,
 * and a missing file starts an empty map. The answer is a broadcast ending in SAVED, CANCELLED or
 * ERROR.
 */
package com.elnobex.Leo.magalhaes;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: records a finished download in a cache file other than the service's
 * current one.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = readMap(fileName);
                } catch (FileNotFoundException fe) {
                    // A first download recorded for a never-saved file creates that file when the
                    // map is written.
                    map = new AudioCacheMap(null);
                }
            }
            // no map: the load was stopped mid-way
            result = "CANCELLED";
            if (map != null) {
                map.setFilePath(key, intent.getStringExtra("com.example.player.extra.PATH"));
                map.setFileCached(key, true);
                // A map read from the file here has no status listener, so nobody is told of this
                // change.
                map.setFileStatus(key, CacheItem.Status.DOWNLOADED);
                // A write that returns false keeps the result at "CANCELLED".
                if (writeMap(map, fileName)) {
                    result = "SAVED";
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        broadcast("com.example.player.AudioCacheUpdater.broadcast." + result, intent);
    }
}
