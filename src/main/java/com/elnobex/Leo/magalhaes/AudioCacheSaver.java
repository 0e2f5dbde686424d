/*
 * Saves the map registered under one file name while running as a foreground service, then answers
 * with a broadcast ending in SAVED, CANCELLED or ERROR.
 */
package com.elnobex.Leo.magalhaes;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR stands when no map is registered under the name or when the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                result = writeMap(map, fileName) ? "SAVED" : "CANCELLED";
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // The notification is removed before the answer goes out.
        stopForeground(true);
        broadcast("com.example.player.AudioCacheSaver.broadcast." + result, intent);
    }
}
