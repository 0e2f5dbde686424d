/*
 * Turns one load request into a broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND
 * or ERROR, and registers the read map with AudioCacheService only on success.
 */
package com.elnobex.Leo.magalhaes;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache map and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.player.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = readMap(fileName);
            if (map != null) {
                AudioCacheService.registerMap(fileName, map);
                result = "LOADED";
            } else {
                result = "CANCELLED";
            }
        } catch (FileNotFoundException fe) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Writes MERGE_AND_DELETE back with false as default, so the reply always carries the flag
        // even when the request lacked it.
        intent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcast("com.example.player.AudioCacheLoader.broadcast." + result, intent);
    }
}
