/*
 * Gives the three cache services one binary file format for a cache map, a foreground notification
 * and a reply broadcast. A map is stored as an entry count followed, per entry, by key, path,
 * cached flag, status name and progress, and readMap must read these in the order writeMap writes
 * them. Writes go to a ".tmp" file that is renamed over the real one only after a complete write.
 * onDestroy sets a flag that both loops check per entry, ending a read with null or a write with
 * false.
 */
package com.elnobex.Leo.magalhaes;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: reading and writing a cache
 * map in an app-private file, the foreground notification and the answer by local broadcast. A
 * service stopped mid-way stops its read or write.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.example.player.extra.FILENAME";

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the
     * service's worker thread.
     */
    private volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    void startForeground() {
        // Posted on the "audio_cache" channel and marked ongoing, so it cannot be swiped away
        // while the service works.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_cache_file_notification, notification);
    }

    /**
     * A missing file throws FileNotFoundException, one that can't be read IOException. Returns
     * null when stopped mid-way.
     */
    AudioCacheMap readMap(String fileName) throws IOException {
        // A map read here gets no delete listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            // A stored count of zero or less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                if (this.cancelled) {
                    return null;
                }
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    // Status is stored by enum name, so renaming a Status constant makes files
                    // written earlier fail here with an IOException.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown status in " + fileName, e);
                }
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * Replaces the file only once the whole map is written. Returns false when stopped mid-way.
     */
    boolean writeMap(AudioCacheMap map, String fileName) throws IOException {
        File temp = getFileStreamPath(fileName + ".tmp");
        // The entries are copied before writing, so the count written first matches the records
        // that follow even if the concurrent map changes during the write.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(map.items.entrySet());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (this.cancelled) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // A cancelled write stopped after fewer records than its count, so the temp file is
        // deleted and the real file keeps its previous content.
        if (this.cancelled) {
            temp.delete();
            return false;
        }
        // When renameTo returns false, the previous file stays as it was.
        if (!temp.renameTo(getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
        return true;
    }

    /**
     * Sends the action with the request's extras.
     */
    void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, FILENAME included, so a receiver can tell
        // which file it answers for.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
