/*
 * Exercises AudioCacheService together with the helper services it starts: AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater and FileDownloader. A local HTTP server serves five bytes as
 * audio. Services started by the service aren't run on their own, so each test runs the next one
 * with TestHost.startNextService. It then waits for that service's broadcast among those captured
 * by TestHost.record. Cache maps are registered by file name through static registerMap and
 * getCacheMap calls, so a test unregisters what it registers.
 */
package com.elnobex.Leo.magalhaes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache service's action and broadcast names, completed by a suffix such as
     * action.DOWNLOAD or broadcast.SAVED.
     */
    private static final String CACHE = "com.example.player.AudioCache.";
    /**
     * Prefix of every extra key the services read and write, as in EXTRA + "TO_PATH".
     */
    private static final String EXTRA = "com.example.player.extra.";
    /**
     * Body the server returns. Downloaded and hand-written cache files are compared byte for byte
     * against it.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String uri;
    private List<Intent> received;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        this.server = TestHost.startServer();
        this.server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length of 5, with Content-Type audio/mpeg so the response is taken as audio.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        this.uri = TestHost.url(this.server, "/track.mp3");
        // Only these actions are recorded, so a test can wait only for broadcasts named here,
        // including the helper services' own.
        this.received = TestHost.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR",
                "com.example.player.FileDownloader.broadcast.DOWNLOADED", "com.example.player.AudioCacheSaver.broadcast.SAVED",
                "com.example.player.AudioCacheSaver.broadcast.ERROR");
        // Each test begins with a newly created service that hasn't received a start command yet.
        createService();
    }

    @After
    public void tearDown() {
        // Destroys whichever instance the controller holds now, including one created again
        // partway through a test.
        this.controller.destroy();
        this.server.stop(0);
    }

    private void createService() {
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        this.service = this.controller.get();
    }

    private void command(String action, String extra, String value) {
        // Delivers the intent straight to onStartCommand with start id 1. Any helper service it
        // starts still waits for startNextService.
        this.controller.withIntent(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        return TestHost.awaitBroadcast(this.received, action);
    }

    /**
     * Switches to a cache file that doesn't exist yet: its load ends with the service's ERROR.
     */
    private void switchTo(String fileName) throws Exception {
        // Switching starts a loader service, which runs only when startNextService pulls it.
        this.service.switchToFile(fileName, false);
        TestHost.startNextService();
        // The file doesn't exist yet, so the load ends in ERROR. The test then works on the
        // service's cache map as it stands after the switch.
        await(CACHE + "broadcast.ERROR");
        // Cleared so that later waits can't match this switch's broadcasts.
        this.received.clear();
    }

    /**
     * Writes the map to the cache file through AudioCacheSaver, leaving nothing registered.
     */
    private void saveMap(String fileName, AudioCacheMap map) throws InterruptedException {
        // The saver looks the map up by file name, so the map is registered just for the length of
        // this save.
        AudioCacheService.registerMap(fileName, map);
        Robolectric.buildService(AudioCacheSaver.class, new Intent().putExtra(EXTRA + "FILENAME", fileName)).create().startCommand(0, 1);
        await("com.example.player.AudioCacheSaver.broadcast.SAVED");
        // Unregistered so that a later load must read the file from storage, not the registered
        // object.
        AudioCacheService.registerMap(fileName, null);
    }

    private File cachedFile(String name) throws Exception {
        // Files are placed in the cache map's own directory, the same folder downloads land in.
        File file = new File(this.service.cacheMap.getDirectory(), name);
        // The directory may not exist before the first download, so it is created.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void downloadsIntoTheCacheFolder() throws Exception {
        switchTo("c1");
        command("DOWNLOAD", "FROM_URI", this.uri);
        // Runs the FileDownloader that the command started; its result reaches the cache service,
        // which then sends its own DOWNLOADED.
        TestHost.startNextService();
        // The cache service's DOWNLOADED carries the stored file's path under TO_PATH.
        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        CacheItem item = this.service.getItem(this.uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.path);
        assertTrue(path.endsWith(".mp3"));
        assertEquals(this.service.cacheMap.getDirectory(), new File(path).getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // A second request for the same URI is answered from the map with ALREADY_IN_CACHE and the
        // same path; no downloader is run.
        command("DOWNLOAD", "FROM_URI", this.uri);
        assertEquals(path, await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // With nothing left to download, the service has left the foreground.
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        switchTo("c2");
        File file = cachedFile("track.mp3");
        // The entry is made by hand, with a path and the cached flag, as a finished download would
        // leave it.
        this.service.cacheMap.setFilePath(this.uri, file.getPath());
        this.service.setFileCached(this.uri, true);
        command("DELETE", "FROM_URI", this.uri);
        // Deleting reports the removed path, deletes the file, clears the stored flag and resets
        // the item to READY.
        assertEquals(file.getPath(), await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(this.service.isStored(this.uri));
        assertEquals(CacheItem.Status.READY, this.service.getItem(this.uri).status);
    }

    @Test
    public void savedEntriesComeBackInANewService() throws Exception {
        switchTo("c3");
        // The path need not exist, because only the map's entries are saved.
        this.service.cacheMap.setFilePath(this.uri, "/music/track.mp3");
        this.service.setFileCached(this.uri, true);
        this.service.setFileStatus(this.uri, CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE starts a saver service, run next, which writes file c3.
        command("SAVE_CACHE", "FILENAME", "c3");
        TestHost.startNextService();
        await(CACHE + "broadcast.SAVED");
        this.controller.destroy();
        // Both the old service and its registered map are dropped, so the new service must read c3
        // from storage.
        AudioCacheService.registerMap("c3", null);

        createService();
        this.service.switchToFile("c3", false);
        TestHost.startNextService();
        await(CACHE + "broadcast.LOADED");
        // The cached flag, the path and the DOWNLOADED status all survive the save and reload.
        assertTrue(this.service.isStored(this.uri));
        assertEquals("/music/track.mp3", this.service.getPath(this.uri));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(this.uri).status);
    }

    @Test
    public void loadCommandSwitchesToTheNamedFile() throws Exception {
        // A standalone map, not the service's, saved under l1 with only the cached flag for uri.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFileCached(this.uri, true);
        saveMap("l1", saved);

        // LOAD_CACHE both loads the named file and makes it the current one.
        command("LOAD_CACHE", "FILENAME", "l1");
        TestHost.startNextService();
        assertEquals("l1", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("l1", this.service.currentFileName);
        assertTrue(this.service.isStored(this.uri));
    }

    @Test
    public void mergeLoadFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        switchTo("m1");
        File mine = cachedFile("mine.mp3");
        File theirs = cachedFile("theirs.mp3");
        this.service.cacheMap.setFilePath(this.uri, mine.getPath());
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath(this.uri, theirs.getPath());
        other.setFileCached("http://other/b.mp3", true);
        saveMap("m2", other);

        // The loader is started directly with MERGE_AND_DELETE, folding m2 into the service's
        // current map m1.
        Robolectric.buildService(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "m2")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        assertEquals("m2", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // On a conflict the current map's path wins, so uri keeps mine.mp3.
        assertEquals(mine.getPath(), this.service.getPath(this.uri));
        // Entries found only in m2 are added.
        assertTrue(this.service.isStored("http://other/b.mp3"));
        // The merge fills the existing m1 map in place, and the same object stays registered under
        // m1.
        assertSame(this.service.cacheMap, AudioCacheService.getCacheMap("m1"));
        // The losing copy, theirs.mp3, is deleted from disk and reported with DELETED.
        assertEquals(theirs.getPath(), await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(theirs.exists());
        // m2's own file disappears only after the merge, not at once, hence the wait; afterward m2
        // counts as not found.
        TestHost.await("m2 deleted", () -> !this.app.getFileStreamPath("m2").exists());
        assertTrue(AudioCacheService.wasNotFound(this.app, "m2"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is requested while u1 is current.
        switchTo("u1");
        command("DOWNLOAD", "FROM_URI", this.uri);
        // Switching to u2 before the download has run; the result must still land in u1.
        this.service.switchToFile("u2", false);
        // The two started services run in start order: first the downloader, then the loader for
        // u2.
        TestHost.startNextService();
        TestHost.startNextService();
        await("com.example.player.FileDownloader.broadcast.DOWNLOADED");
        await(CACHE + "broadcast.ERROR");
        // Since u1 is no longer current, the result goes to an AudioCacheUpdater instead of the
        // live map.
        assertEquals(AudioCacheUpdater.class.getName(), TestHost.startNextService().getComponent().getClassName());
        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap u1 = AudioCacheService.getCacheMap("u1");
        // The updater records the entry in u1's map and writes u1 to storage; the current u2 map
        // gets no entry.
        assertTrue(u1.isStored(this.uri));
        assertEquals(path, u1.getPath(this.uri));
        assertTrue(this.app.getFileStreamPath("u1").exists());
        assertFalse(this.service.hasEntry(this.uri));
    }

    @Test
    public void failuresAreReported() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile refuses at once, returns false and leaves the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(this.service.downloadFile(this.uri));
        assertTrue(shadowOf(this.service).isForegroundStopped());

        // A saver for a file name with no registered map reports its own ERROR.
        Robolectric.buildService(AudioCacheSaver.class, new Intent().putExtra(EXTRA + "FILENAME", "none")).create().startCommand(0, 1);
        await("com.example.player.AudioCacheSaver.broadcast.ERROR");

        // Loading a cache file that doesn't exist ends in the service's ERROR.
        command("LOAD_CACHE", "FILENAME", "absent");
        TestHost.startNextService();
        await(CACHE + "broadcast.ERROR");
    }
}
