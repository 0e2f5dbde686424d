/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action. LOAD reads a
 * stored playlist through Playlist.Storage. EXPAND rebuilds the current playlist from four
 * string-array resources with Playlist.Expander and may then save it. SAVE writes the current
 * playlist to a private file. The static currentPlaylist holds what LOAD and EXPAND produce and
 * what SAVE writes, and every status change is committed to shared preferences so readStatus and
 * the is* helpers work without a running service.
 */
package com.elnobex.Leo.magalhaes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271328_PlaylistManager
        extends IntentService {
    private static final String PKG_PREFIX = "com.example.player.";
    private static final String CLASS_PREFIX = "Audio271328.";
    private static final String CLASS_NAME = "PlaylistManager";
    /**
     * The action and broadcast names share one dotted prefix, which getActionPrefix returns with a
     * trailing dot.
     */
    private static final String ACTION_PREFIX = "com.example.player.Audio271328.PlaylistManager." + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.player.Audio271328.PlaylistManager." + "broadcast.";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.example.player." + "PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Static, so it outlives each short-lived service instance; replaced only by a successful load
     * or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread; nothing here
     * resets it, so once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value that setStatus persisted; error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark the running load or save CANCELLED
     * from another thread.
     */
    private volatile Playlist.Storage loader;
    /**
     * Kept for the same reason as the loader, so a cancel can reach an expansion in progress.
     */
    private volatile Playlist.Expander expander;

    public Audio271328_PlaylistManager() {
        super("Audio271328_PlaylistManager");
    }

    /**
     * The explicit max age of 0 turns off the age check in loadPlaylist, so a stored playlist of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio271328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, ends FAILED, throws, or finds a stale copy. A cancel
     * or a FAILED state sets no status, so status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.Storage();
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // use the loaded data unless loading was cancelled or failed
                if (!this.loader.isCancelled() && (this.loader.state != Playlist.Storage.State.FAILED)) {
                    // The difference is the stored playlist's age. For example, a copy stored at
                    // 1,000 and loaded at 86,401,000 is 86,400,000 ms old, which the one-day
                    // default of 86,400,000 still accepts; one millisecond more gives STALE.
                    long timePassedSinceStart = startTime - this.loader.timestamp;
                    // a positive maximum age rejects stored playlists that are older or dated in the future
                    if ((maxAgeMilliSecs <= 0) || (timePassedSinceStart >= 0) && (timePassedSinceStart <= maxAgeMilliSecs)) {
                        // Only this branch yields a playlist and notifies AudioService.
                        playlist = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass; a missing file gives NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN until setStatus has stored something; valueOf throws IllegalArgumentException
     * if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PKG_PREFIX + CLASS_PREFIX + CLASS_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            s = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix() {
        return PKG_PREFIX + CLASS_PREFIX + CLASS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call, which may
     * come from an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster exists for every
        // handler below.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, an unfinished load is marked CANCELLED, but nothing is changed while the
        // status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                ((this.loader.state == Playlist.Storage.State.LOADING) || (this.loader.state == Playlist.Storage.State.SAVING))) {
            this.loader.state = Playlist.Storage.State.CANCELLED;
        }
        // An expander still WAITING or RUNNING is cancelled the same way.
        if ((this.expander != null) &&
                ((this.expander.state == Playlist.Expander.State.WAITING) || (this.expander.state == Playlist.Expander.State.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All requests run on the single worker thread, so each one finishes before the next
        // queued intent starts.
        if (intent != null) {
            Intent broadcastIntent;
            Playlist newPlaylist;

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any check so isLoadingOrExpanding reports LOADING while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is one day. createLoadIntent always passes 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends with ERROR_LOADING and an ERROR
                // broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A CANCEL intent, a cancelled loader or a cancelled expander each turn the
                    // outcome into CANCELLED_LOADING, even if a playlist was loaded.
                    if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) &&
                            ((this.expander == null) || !this.expander.isCancelled())) {

                        // broadcast the result of loading
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A failed load leaves the previous currentPlaylist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from this extra, such as NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } // not cancelled

                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } // filename not blank
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                // expand the current playlist
            } else if (ACTION_EXPAND.equals(action)) {
                // Without a current playlist, EXPAND ends with ERROR_EXPANDING and an ERROR
                // broadcast carrying neither filename nor playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                newPlaylist = null;
                Playlist oldPlaylist = currentPlaylist;
                // -----------------------------------------
                // old playlist must exist, or else there's something wrong
                if (oldPlaylist != null) {

                    String oldPlaylistId = oldPlaylist.id;
                    // Each id must name a string-array resource; the default 0 names none.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // save expanded playlist with this filename?
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // -----------------------------------------
                    // intent cancelled before this point?
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } // intent cancelled before this point

                    // -----------------------------------------
                    // not cancelled: expand the old playlist from the resource arrays
                    else {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Assigned to the field before expanding so a concurrent CANCEL or
                            // onDestroy can call cancel() on it.
                            this.expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                String[] fileList = res.getStringArray(filesResId);
                                String[] titleList = res.getStringArray(titlesResId);
                                String[] descList = res.getStringArray(descriptionsResId);
                                String[] typeList = res.getStringArray(trackTypesResId);
                                // use same playlist source to expand
                                this.expander.folder = oldPlaylist.folder;
                                this.expander.artist = oldPlaylist.artist;
                                this.expander.genre = oldPlaylist.genre;
                                this.expander.album = oldPlaylist.album;
                                newPlaylist = this.expander.expand(fileList, titleList, descList, typeList).build();
                            }
                        } // res != null
                    }

                    // -----------------------------------------
                    // cancelled by user during the process of expanding the current playlist?
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                    // -----------------------------------------
                    // there's indeed a newer, expanded version of the playlist - let's broadcast it!
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced by the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);

                        // Saving runs on this same thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } // newPlaylist != null

                    // -----------------------------------------
                    // expanding failed, unless a cancel before expanding was reported above
                    else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } // newPlaylist == null
                } // oldPlaylist != null

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // -----------------------------------------

                // save current playlist to file
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // this gets handled in onStartCommand()
            }
        } // intent != null
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect here while an earlier request is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    // let's the loader know that it should stop loading
                    this.loader.state = Playlist.Storage.State.CANCELLED;
                }

                // let's the expander know that it should stop expanding
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // onDestroy then cancels any loader or expander still running;
                // super.onStartCommand still queues the CANCEL intent, which onHandleIntent
                // ignores.
                this.stopSelf();
            } // ACTION_CANCEL
        } // intent != null
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new Playlist.Storage into a private app file, replacing any file of that
     * name. A null playlist, a null or empty filename, or any IOException ends in ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Storage(playlist);
            if (this.loader != null) {
                try {
                    // The loader moves from SAVING to DONE on success, or to FAILED on a write
                    // error.
                    this.loader.state = Playlist.Storage.State.SAVING;
                    DataOutputStream writer = null;
                    try {
                        writer = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                        this.loader.write(writer);
                        this.loader.state = Playlist.Storage.State.DONE;
                    } catch (IOException ie) {
                        this.loader.state = Playlist.Storage.State.FAILED;
                        // Rethrown so the outer catch logs it and control falls through to the
                        // ERROR_SAVING report.
                        throw ie;
                    } finally {
                        // An IOException from flush or close also reaches the outer catch and
                        // reports ERROR_SAVING; a failed flush still closes the stream.
                        if (writer != null) {
                            try {
                                writer.flush();
                            } finally {
                                // Also flushes and closes subordinate streams!
                                writer.close();
                            }
                        }
                    }

                    // ------------------------------------------------------------------------
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(resultIntent);
                    // Returning here is the only path that skips the error report below.
                    return;

                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is stored before the caller's next
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // save status in the shared preferences to be able to obtain that status
        // without instantiating the PlaylistManager
        SharedPreferences pref = this.getSharedPreferences(PKG_PREFIX + CLASS_PREFIX + CLASS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Every ERROR broadcast carries the status name; filename and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // provide the status of what was requested
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(resultIntent);
    }
}
