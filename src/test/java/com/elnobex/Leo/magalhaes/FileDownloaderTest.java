/*
 * Runs FileDownloader against a local HTTP server and checks the broadcasts it sends and the file
 * it leaves. Three server paths cover a large audio body, an HTML page and a 404. respond counts
 * requests and the audio path records the Accept header, so tests can show whether and how a
 * request was made. download builds the intent with the extras AudioCacheService sends, start runs
 * it through onStartCommand, and await waits on the recorded broadcasts.
 */
package com.elnobex.Leo.magalhaes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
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
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    /**
     * 3 MiB plus 5 bytes is 3145733 bytes, more than enough to pass the 2 MiB point a PROGRESS
     * broadcast is checked against.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024 + 5];

    private HttpServer server;
    /**
     * Counts requests on every path, so a test can prove that none was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private List<Intent> received;
    private File target;

    @Before
    public void setUp() throws IOException {
        // The static array is refilled before each test with 7s, so the written file can be
        // compared whole.
        Arrays.fill(AUDIO, (byte) 7);
        this.server = TestHost.startServer();
        this.server.createContext("/song.mp3", exchange -> {
            this.acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, 200, "audio/mpeg", AUDIO);
        });
        // An accepted status whose type is on the refused list. The error names it as text/html,
        // so the "; charset" part doesn't stop the match.
        this.server.createContext("/page", exchange -> respond(exchange, 200, "text/html; charset=utf-8", new byte[10]));
        // A 404 with a short body, to check that an error status fails the download.
        this.server.createContext("/missing", exchange -> respond(exchange, 404, "text/plain", new byte[3]));
        this.received = TestHost.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        // Target inside the app's cache dir; the failure tests check that it is absent afterward.
        this.target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        // Counted before responding, so the count already includes a request by the time the
        // client sees its headers.
        this.requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length, so the downloader can report TOTAL_BYTES equal to the body size.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A download request as AudioCacheService sends it.
     */
    private Intent download(String path) {
        // Refused types travel as a list; here only text/html is refused.
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        // OVERWRITE false makes an existing target count as already downloaded. The cache file
        // name "cache" is echoed back in the broadcasts.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", TestHost.url(this.server, path))
                .putExtra(EXTRA + "TO_PATH", this.target.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "cache")
                .putExtra(EXTRA + "TIMESTAMP", 5L)
                .putExtra(EXTRA + "OVERWRITE", false)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Start id 1; later commands to the same controller use 2.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private Intent await(String broadcast) throws InterruptedException {
        return TestHost.awaitBroadcast(this.received, BROADCAST + broadcast);
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        start(download("/song.mp3"));
        Intent downloaded = await("DOWNLOADED");
        assertArrayEquals(AUDIO, Files.readAllBytes(this.target.toPath()));
        // The ACCEPT_HEADER extra is sent as the request's Accept header.
        assertEquals("audio/*", this.acceptHeader);
        assertEquals(this.target.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Both DOWNLOADING and DOWNLOADED carry the cache file name given in the request.
        assertEquals("cache", downloaded.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        assertEquals("cache", TestHost.find(this.received, BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        Intent progress = TestHost.find(this.received, BROADCAST + "PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // TOTAL_BYTES is the full 3145733, and the PROGRESS found must report about 2097152 bytes,
        // within 8192.
        assertEquals(2 * 1024 * 1024, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0), 8192);
    }

    @Test
    public void unacceptableTypesAndErrorStatusesLeaveNoFile() throws Exception {
        start(download("/page"));
        // Refused by type before anything is written; the message names the type and the URI.
        assertEquals("Unacceptable content type text/html for " + TestHost.url(this.server, "/page"),
                await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        this.received.clear();
        start(download("/missing"));
        assertEquals("HTTP status 404 for " + TestHost.url(this.server, "/missing"),
                await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Neither failure leaves a file behind or sends DOWNLOADED.
        assertFalse(this.target.exists());
        assertNull(TestHost.find(this.received, BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void keepsAnExistingFileWithoutARequest() throws Exception {
        // A two-byte file already sits at the target.
        Files.write(this.target.toPath(), new byte[]{1, 2});
        start(download("/song.mp3"));
        assertEquals(this.target.getAbsolutePath(), await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // With OVERWRITE false the existing file is reported as downloaded without any request,
        // and its size stays 2.
        assertEquals(0, this.requests.get());
        assertEquals(2, this.target.length());
    }

    @Test
    public void missingParametersGiveAnError() throws Exception {
        // A missing TO_PATH, and likewise a missing FROM_URI, each yield ERROR with the
        // invalid-parameters message.
        start(download("/song.mp3").putExtra(EXTRA + "TO_PATH", (String) null));
        String message = RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters);
        assertEquals(message, await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        this.received.clear();
        start(download("/song.mp3").putExtra(EXTRA + "FROM_URI", (String) null));
        assertEquals(message, await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aCancelWithoutExtrasCancelsButIsNoDownloadRequest() throws Exception {
        ServiceController<FileDownloader> downloader = start(new Intent(FileDownloader.ACTION_CANCEL));
        // A cancel naming no URI still sends CANCELLED.
        await("CANCELLED");
        // the worker takes the queued cancel before this request without a target
        downloader.withIntent(new Intent().putExtra(EXTRA + "FROM_URI", "next")).startCommand(0, 2);
        // A request without TO_PATH fails, and its ERROR carries the FROM_URI back.
        assertEquals("next", await("ERROR").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        this.server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means a chunked body. After 1 KiB the handler blocks until released, which
            // keeps the download running.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                requested.countDown();
                released.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (InterruptedException ignored) {
            }
        });
        Intent intent = download("/slow.mp3");
        ServiceController<FileDownloader> downloader = start(intent);
        // The cancel is sent only after the first bytes are in flight, so it reaches a running
        // download.
        assertEquals(true, requested.await(10, TimeUnit.SECONDS));

        // The cancel names the same FROM_URI as the running download.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        downloader.withIntent(cancel).startCommand(0, 2);
        // Releases the server so the blocked transfer can move on and the worker can end the
        // download.
        released.countDown();
        // Two CANCELLED broadcasts are expected: a bare cancel sends one, as the earlier test
        // shows, and the stopped download sends the other.
        TestHost.await("the cancelled download's end", () -> this.received.stream()
                .filter(broadcast -> broadcast.getAction().endsWith("CANCELLED")).count() == 2);
        // A cancelled download leaves no partial file and sends no DOWNLOADED.
        assertFalse(this.target.exists());
        assertNull(TestHost.find(this.received, BROADCAST + "DOWNLOADED"));
    }
}
