/*
 * Keeps an in-memory audio cache map and coordinates separate services that download audio files
 * and load, save and update cache files, turning their local broadcasts into its own AudioCache
 * broadcasts. Requests arrive through onStartCommand or the binder. startDownload launches
 * FileDownloader, and four inner receivers react to the downloader, saver, loader and updater by
 * updating cacheMap, pendingDownloads and the active-download count. Maps pass to the saver and
 * loader through the static cacheMaps registry, keyed by file name. The service stays in the
 * foreground while counted downloads remain, and saves the current map when the last one ends, or
 * on destroy if it changed.
 */
package com.elnobex.Leo.magalhaes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by delegating each item query and update to whatever map cacheMap
 * holds at the moment of the call, so calls made after a file switch act on the new map.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Shared by the foreground notification and the progress notifications, so each progress
     * update replaces the foreground notification instead of adding a second one.
     */
    private final static int NOTIFICATION_ID = R.id.audio_download_notification;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a save is running for, or empty. startSaver refuses a second save
     * under the same name, and AudioCacheSaverReceiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file a load is running for, or empty. It plays the same guarding role for
     * startLoad and AudioCacheLoaderReceiver.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * isChanged compares these two times. For example, a status change at 5000 ms and a save at
     * 4000 ms means the map is changed. Both start at 0, so a fresh service reports no change
     * until a status change or load stamps lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs whose download end events should end a counted download. The set is put back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Name of the cache file whose map sits in cacheMap; empty until switchToFile runs.
     * startDownload sends it with each download, and the downloader receiver compares the echoed
     * name against it to tell its own downloads from those of other files.
     */
    String currentFileName = "";
    /**
     * When non-empty, this load is started after the running save finishes, is cancelled or fails.
     */
    private String pendingLoadFileName = "";

    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. The service
     * attaches this listener to every map it makes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced whenever the service switches or merges files, and set to null in onDestroy, which
     * is why the delegating methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Optional second receiver of status changes, called after the broadcast only when non-null.
     */
    private StatusListener listener;

    /**
     * Each status change stamps lastChangeTime, so the next saveIfChanged writes the map, then
     * broadcasts STATUS_CHANGE with the status name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.player.extra.STATUS", status.name());
            broadcast.putExtra("com.example.player.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(broadcast);
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Number of downloads the foreground state is held for. startDownload raises it and
     * endDownload lowers it, clamping it at zero.
     */
    private int activeDownloads;


    /**
     * Static, so maps outlive a single service instance and can be found by file name. A
     * ConcurrentHashMap, created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes the name's entry instead of storing it.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            // ConcurrentHashMap rejects null values with a NullPointerException, so a null map has
            // to become a removal.
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    private final static String NOT_FOUND_PREFERENCES = "AudioCacheService";
    /**
     * Prefix for the per-file flag keys; a file named a.cache is stored under notfound_a.cache.
     */
    private final static String EXTRA_NOT_FOUND = "notfound_";

    /**
     * Reads the flag markNotFound sets. An empty name gives false. The name must not be null,
     * because length() is called on it without a check.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(NOT_FOUND_PREFERENCES, MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean(EXTRA_NOT_FOUND + fileName, false);
        }
        return notFound;
    }

    /**
     * Sets the flag to true and writes it with apply(), which returns before the write reaches
     * storage. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(NOT_FOUND_PREFERENCES, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(EXTRA_NOT_FOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Handles the downloader's five broadcasts. Each one is acted on only when it carries
     * currentFileName or its URI is stored in the current map; other broadcasts pass without
     * effect.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");

                // Adding the URI here as well as in startDownload is harmless, because adding a
                // URI the set already holds changes nothing.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isStored(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    cacheMap.setFileStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isStored(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cacheMap.setFileCached(fromUri, true);
                        cacheMap.setFileStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The downloader broadcast carries the caller's PendingIntent. It is fired
                        // here, and a cancelled one is dropped without effect.
                        if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Worked out before the removal below, because afterwards isPending would
                        // return false and the download would never end its count.
                        boolean decrementActive = isCurrent || isPending(fromUri);
                        // Once isPending is true, pendingDownloads is non-null, so the removal
                        // needs no separate null check.
                        if (isPending(fromUri)) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementActive)
                            endDownload();
                    }
                    // When the URI is also stored in the current map, both this block and the one
                    // above run for the same broadcast.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // All three values must be non-empty. Otherwise the updater is never told
                        // and the download is recorded nowhere but in the current map.
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent setDownloaded = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader broadcast, so the autoplay flag
                            // and PendingIntent reach the updater along with the renamed KEY and
                            // PATH extras.
                            setDownloaded.putExtras(intent.getExtras());
                            setDownloaded.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", fileName);
                            setDownloaded.putExtra("com.example.player.extra.KEY", fromUri);
                            setDownloaded.putExtra("com.example.player.extra.PATH", toPath);
                            // Started as a foreground service. On API 26 and later this requires
                            // AudioCacheUpdater to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isStored(fromUri))) {
                    long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    String displayName = "";
                    // Keeps only the last path segment as the notification text, for example
                    // /music/cache/song.mp3 becomes song.mp3. A backslash is tried when no slash
                    // is found.
                    if (filePath != null) {
                        displayName = filePath;
                        int slash = displayName.lastIndexOf('/');
                        if (slash < 0)
                            slash = displayName.lastIndexOf('\\');
                        if (slash >= 0)
                            displayName = displayName.substring(slash + 1);
                    }
                    // The long byte counts are narrowed to the ints setProgress takes. Missing
                    // extras default to 0 for both values.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
            // Unlike DOWNLOADED, this checks pendingDownloads for null, because isCurrent can be
            // true while the set is null.
            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isStored(fromUri))) {
                    cacheMap.setFileStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        endDownload();
                    }
                }
            }
            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isStored(fromUri))) {
                    cacheMap.setFileStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    // Without a message, broadcastError sends an ERROR whose FILE extra is empty,
                    // so receivers cannot tell which URI failed.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        broadcastError();
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        endDownload();
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes releases the saving slot by clearing savingFileName, then
     * starts any load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFileName)) {
                    // Stamping the save time makes isChanged false until the next status change or
                    // load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.player.extra.FILENAME", savedFileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // startLoad clears pendingLoadFileName itself when it starts that name.
                        // The clear that follows also covers the case where startLoad declined
                        // because the same name was already loading.
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFileName)) {
                    broadcastCancelled(savedFileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Two kinds of load exist: a plain load makes the named file current,
     * and a MERGE_AND_DELETE load folds that file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // This path ignores loadingFileName and leaves it set. mergeCacheMap returns
                    // false when no map is registered under the name or when the name is the
                    // current file, and then nothing is broadcast.
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCacheMap(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load applies to the file being loaded or the current file;
                        // results for any other name are ignored.
                        if (fileName.equals(loadingFileName) || fileName.equals(currentFileName)) {
                            // loadingFileName still holds this name here. If no map is registered
                            // for it, the startLoad inside switchToFile therefore sees the same
                            // name and starts no second load.
                            switchToFile(fileName, true);

                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a merge, a missing file is only remembered so wasNotFound reports it. A
                // plain load that finds no file reports an error instead.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that the downloader receiver
     * forwarded for another cache file. These broadcasts carry KEY and PATH rather than FROM_URI
     * and TO_PATH, and a download ends its count here only while it is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.player.extra.PATH");
                    // The same autoplay handling as the downloader's DOWNLOADED case.
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(fromUri, toPath);
                        endDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        endDownload();
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.player.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        endDownload();
                    }
                }
            }
        }
    }

    /**
     * The null checks keep each receiver registered once, and onDestroy unregisters all four.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.setContext(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. The id audio_cache must match the id
        // getNotificationBuilder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the static EMPTY map, so the listener below is never set on a map
        // held in a static field.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // With this listener attached, every status change in the map stamps lastChangeTime and is
        // broadcast.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action. The intent and its action must be non-null, because both
     * are dereferenced without a check. The START and SET_ITEM actions only ensure the service is
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.player.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            // A missing name falls back to the current file. If both are empty, startSaver ignores
            // the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load came after
            // the last save.
            if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || isChanged())
                saveFile(fileName);
        } else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoad(fileName);
        } else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overWrite, autoPlay, pendingIntent);
        } else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new intents are delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so no late broadcast touches state during teardown.
     * savingFileName is reset before saveIfChanged, so the final save is not refused as a
     * duplicate of a save still in flight.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop callbacks into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Saves under currentFileName. startSaver ignores the call while that name is empty.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The map is registered under the name before the saver starts, which lets the saver find it
     * through getCacheMap. A save already running for the same name makes this a no-op.
     */
    private void startSaver(String fileName, AudioCacheMap cacheToSave) {
        if (fileName != null && fileName.length() > 0 && cacheToSave != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cacheToSave);
            saverIntent.putExtra("com.example.player.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service. A load already running for the same name makes
     * this a no-op.
     */
    void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.player.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Folds the map registered under fileName into the current one. For example, with current file
     * main and fileName old, the map loaded for old absorbs main's entries and is re-registered as
     * main. The old file is then deleted asynchronously, flagged as not found and dropped from the
     * registry. Returns false when fileName is empty, equals currentFileName, or has no registered
     * map.
     */
    private boolean mergeCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCacheMap(fileName);
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = statusListener;
                if (cache != cacheMap && cacheMap != null) {
                    cache.mergeFrom(cacheMap);
                }
                cacheMap = cache;
                // registerMap ignores this call while currentFileName is empty, so the merged map
                // is then held only in cacheMap.
                registerMap(currentFileName, cacheMap);
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion result is ignored. The not-found flag is set below, whether or
                    // not the file is removed.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                        }
                    });
                    deleteTask.execute(path);
                }
                markNotFound(AudioCacheService.this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }


    /**
     * With no map registered for the name, an empty one is registered and a load is started to
     * fill it. Otherwise the registered map is reused, and with overWrite set it first absorbs the
     * entries of the map being replaced. The name becomes current in both cases.
     */
    void switchToFile(String fileName, boolean overWrite) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            startLoad(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (overWrite && cacheMap != null && cache != cacheMap)
                cache.mergeFrom(cacheMap);
            cacheMap = cache;
        }
        currentFileName = fileName;
    }


    /**
     * Each delegating method below is a no-op, or returns an empty value, once onDestroy has set
     * cacheMap to null.
     */
    public void setFileStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setFileStatus(key, status);
    }

    public void setFileCached(String key, boolean cached) {
        if (cacheMap != null)
            cacheMap.setFileCached(key, cached);
    }

    public void setFileProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setFileProgress(key, progress);
    }


    public String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public boolean hasEntry(String key) {
        return cacheMap != null && cacheMap.hasEntry(key);
    }

    public boolean isStored(String key) {
        return cacheMap != null && cacheMap.isStored(key);
    }

    public CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() when there is no map, rather than returning null.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Deletion needs connectivity and a non-empty key. Returns true whenever the key has an
     * entry, even with an empty path. The file is removed asynchronously and the result is
     * broadcast later.
     */
    public boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && ConnectivityUtils.isConnected()) {
            if (cacheMap.hasEntry(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // When the file is already gone, the entry is reset to not cached and READY at
                    // once, and no DELETED broadcast is sent.
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                // Runs after the delete finishes and reads the cacheMap field at
                                // that time, so after a file switch it updates the map that is
                                // then current.
                                if (deleted) {
                                    cacheMap.setFileCached(key, false);
                                    cacheMap.setFileStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setFileCached(key, false);
                        cacheMap.setFileStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Treats a null set or a null key as not pending.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    /**
     * Returns true when the URI is already pending, already cached, or its download was started.
     * Returns false when there is no map, the URI is empty, or there is no connection. For
     * example, two started downloads raise the count to 2; when the first ends the count drops to
     * 1, and when the second ends it reaches 0, the map is saved if changed and the foreground is
     * left.
     */
    public boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(fromUri))
            return true;
        // The shared builder keeps the last file name shown, so the text is cleared before
        // entering the foreground.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Every call that gets past the pending check raises the active count and enters the
        // foreground, before the cache and connectivity checks below; a call that starts no
        // download ends its count again.
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file still exists is reported as ALREADY_IN_CACHE
            // and set to READY, and the count raised above is ended.
            if (!overWrite && cacheMap.hasEntry(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setFileStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.player.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.example.player.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                    endDownload();
                    return true;
                }
            }
            if (ConnectivityUtils.isConnected()) {
                cacheMap.setFileStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created and the target path is fixed before the
                // downloader starts, so the TO_PATH extra below reads the new path.
                new File(cacheMap.getDirectory()).mkdirs();
                cacheMap.setFilePath(fromUri, cacheMap.createPath(fromUri));
                Intent fileDownloader = new Intent(this, FileDownloader.class);
                fileDownloader.putExtra("com.example.player.extra.FROM_URI", fromUri);
                fileDownloader.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(fromUri));
                fileDownloader.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                fileDownloader.putExtra("com.example.player.extra.AUTOPLAY", autoPlay);
                // The downloader echoes this name back. If the current file changes before the
                // download finishes, the receiver forwards the result to AudioCacheUpdater
                // instead.
                fileDownloader.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloader.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    fileDownloader.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                fileDownloader.putExtra("com.example.player.extra.OVERWRITE", false);
                // reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses of this type are listed as unacceptable, so an HTML error page is not
                // stored as audio.
                unacceptableMimeTypes.add("text/html");
                fileDownloader.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(fileDownloader);
                addPendingDownload(fromUri);
                return true;
            }
        }
        endDownload();
        return false;
    }

    /**
     * Ends one counted download; the last one saves changes and leaves the foreground. The count
     * is clamped at zero so extra end events cannot push it negative.
     */
    private void endDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The set is created lazily, because end events put it back to null once it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Built once and reused, so each caller sets the content text and progress it needs before
     * calling build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends the DOWNLOADING event, with the source URI and target path, to local receivers.
     */
    private void broadcastDownloading(String fromUrl, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.example.player.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent both for downloads recorded in the current map and for those recorded by the updater.
     */
    private void broadcastDownloaded(String fromUrl, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.example.player.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a successful asynchronous deletion, whether reported by a map or by
     * deleteCachedFile.
     */
    private void broadcastDeleted(String fromUrl, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.example.player.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after both plain loads and merges, with the name of the file that was read.
     */
    private void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both cancelled saves and cancelled loads, identified only by file name.
     */
    private void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The FILE extra is empty, so receivers learn only that some operation failed.
     */
    private void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR broadcast that names a file but carries no message.
     */
    private void broadcastErrorMessage(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * ERROR broadcast carrying both the URI and a readable message, used for download and delete
     * failures.
     */
    private void broadcastErrorMessage(String uri, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.player.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
