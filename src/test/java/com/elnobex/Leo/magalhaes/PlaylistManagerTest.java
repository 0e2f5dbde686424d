/*
 * Drives the playlist manager service through its intents under Robolectric and checks what each
 * request leaves behind: the broadcasts it sends, the current playlist, the persisted status and
 * the files it writes. Each test builds a request intent from an action name and a filename extra,
 * starts a new service instance with it, and then runs the main looper until the named broadcast
 * has been recorded. The current playlist is static state shared between tests, so setUp clears it
 * before every test, and tests set it directly when a request needs one.
 */
package com.elnobex.Leo.magalhaes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use the manager's own prefix, while extras use a fixed prefix. Both
     * must match what the manager reads and sends, or the broadcast never arrives and the wait
     * times out.
     */
    private static final String ACTION = Audio271328_PlaylistManager.getActionPrefix() + "action.";
    private static final String BROADCAST = Audio271328_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    private List<Intent> received;

    @Before
    public void setUp() {
        // Without this reset, a playlist set by an earlier test would still be current, and the
        // failure cases in expandAndSaveFailWithoutACurrentPlaylist would succeed instead.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        // The recorder is registered before any request starts, so no broadcast sent during a test
        // is missed. Every outcome broadcast that a test waits for must be listed here.
        this.received = TestHost.record(BROADCAST + "ERROR", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), Audio271328_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Hands the intent to a new manager and waits for its broadcast of the given name.
     */
    private Intent run(Intent intent, String broadcast) throws InterruptedException {
        // Passes no flags and start id 1. Each call builds a new instance, so only static state
        // carries over from an earlier request.
        Robolectric.buildService(Audio271328_PlaylistManager.class, intent).create().startCommand(0, 1);
        return TestHost.awaitBroadcast(this.received, BROADCAST + broadcast);
    }

    private static PlaylistStatus status() {
        return Audio271328_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static Playlist samplePlaylist() {
        Playlist.Expander expander = new Playlist.Expander("id1", "Mix");
        expander.artist = "Artist";
        // Gives two files but only one title and two descriptions and types. The second track
        // therefore has no title, and savesAndLoadsThePlaylist checks that it reads back as an
        // empty string.
        return expander.expand(new String[]{"a.mp3", "b.mp3"}, new String[]{"A"}, new String[]{"Da", "Db"}, new String[]{"file", "stream"}).build();
    }

    @Test
    public void expandsFromTheArraysAndSavesAfter() throws Exception {
        Playlist old = new Playlist.Expander("id0", "Old").build();
        Audio271328_PlaylistManager.setCurrentPlaylist(old);
        // Registers the old playlist with the audio service, so the test can check afterwards that
        // expanding leaves AudioService.playlist null.
        AudioService.onPlaylistLoaded(old);
        Intent intent = request("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The expanded broadcast carries the id of the playlist that was extended, id0, and not a
        // new one.
        assertEquals("id0", run(intent, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The save is requested after expanding, so its broadcast is awaited separately before the
        // file and status are checked.
        TestHost.awaitBroadcast(this.received, BROADCAST + "PLAYLIST_SAVED");

        Playlist playlist = Audio271328_PlaylistManager.getCurrentPlaylist();
        assertEquals("Old", playlist.name);
        assertEquals(3, playlist.tracks.size());
        assertEquals("Evening", playlist.tracks.get(1).title);
        assertEquals("stream", playlist.tracks.get(2).type);
        assertNull(AudioService.playlist);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("expanded").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void savesAndLoadsThePlaylist() throws Exception {
        Audio271328_PlaylistManager.setCurrentPlaylist(samplePlaylist());
        assertEquals("saved", run(request("SAVE", "saved"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Cleared so that the load below has to rebuild the playlist from the saved file.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audio271328_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "saved"), "PLAYLIST_LOADED");
        Playlist playlist = Audio271328_PlaylistManager.getCurrentPlaylist();
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Artist", playlist.artist);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        assertEquals("b.mp3 / Db / stream", track.file + " / " + track.description + " / " + track.type);
        assertEquals("", track.title);
        // Loading hands the very same instance to the audio service and leaves the status FRESH.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void cancelTurnsTheNextRequestIntoCancelled() throws Exception {
        ServiceController<Audio271328_PlaylistManager> manager = Robolectric.buildService(Audio271328_PlaylistManager.class,
                request("CANCEL", null)).create().startCommand(0, 1);
        // Uses the same controller, so this second start reaches the instance that received
        // CANCEL. That instance reports the load as an ERROR with status CANCELLED_LOADING.
        manager.withIntent(request("LOAD", "saved")).startCommand(0, 2);
        Intent error = TestHost.awaitBroadcast(this.received, BROADCAST + "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void loadReportsMissingAndStalePlaylists() throws Exception {
        Intent missing = run(request("LOAD", "missing"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Audio271328_PlaylistManager.setCurrentPlaylist(samplePlaylist());
        run(request("SAVE", "old"), "PLAYLIST_SAVED");
        // find returns the first match, so without this clear the earlier PLAYLIST_NOT_LOADED for
        // "missing" would be returned again for the stale load.
        this.received.clear();
        // After this sleep the saved file is at least 20 ms old, which is over the 10 ms
        // MAX_AGE_MILLISECS. The load therefore reports STALE.
        Thread.sleep(20);
        Intent stale = run(request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandAndSaveFailWithoutACurrentPlaylist() throws Exception {
        // setUp left no current playlist, so expanding fails with ERROR_EXPANDING even though a
        // files array is given.
        Intent expand = run(request("EXPAND", "x").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files), "ERROR");
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        this.received.clear();
        Intent save = run(request("SAVE", "x"), "ERROR");
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }
}
