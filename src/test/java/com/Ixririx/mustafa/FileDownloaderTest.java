/*
 * Tests the FileDownloader service against a local HTTP server whose answer depends on the path:
 * /missing answers 404, .html paths carry a text/html type, and /slow stops after its first 1000
 * bytes until the test releases it. Each case starts an intent built by download on an
 * AndroidHost, then checks the broadcast names in order, their extras, and what is left in the
 * temporary folder. The server thread and the test thread share accept, requests and the two
 * latches.
 */
package com.Ixririx.mustafa;

import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra the downloader reads or sends.
     */
    private static final String X = "com.Ixririx.mustafa.extra.";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 5000 random bytes from a fixed seed, so every run serves the same body.
     */
    private final byte[] body = new byte[5000];
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    /**
     * sent fires once a /slow response has flushed its first 1000 bytes, and release lets that
     * response finish; both are replaced for each cancel case.
     */
    private volatile CountDownLatch sent, release;
    private HttpServer server;
    private AndroidHost host = new AndroidHost();
    private String base;

    @Before
    public void startServer() throws Exception {
        new Random(1).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            accept = ex.getRequestHeaders().getFirst("Accept");
            String path = ex.getRequestURI().getPath();
            // The type comes in mixed case with a charset, so the unacceptable "text/html" must
            // still match it for the failure test to pass.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "Text/HTML; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body, 0, 1000);
            if (path.startsWith("/slow")) {
                out.flush();
                sent.countDown();
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            out.write(body, 1000, body.length - 1000);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A null uri or target leaves that extra out, which the failure test relies on.
     */
    private Intent download(String uri, String to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        if (uri != null)
            intent.putExtra(X + "FROM_URI", uri);
        return to == null ? intent : intent.putExtra(X + "TO_PATH", to);
    }

    private void run(Intent intent) {
        host.start(intent);
        host.runUntilIdle();
    }

    private List<Intent> got(String name) {
        return host.broadcasts("com.Ixririx.mustafa.FileDownloader", name);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    @Test
    public void downloadsToFileAndFolderAndKeepsExistingWithoutOverwrite() throws Exception {
        File file = tmp.newFile("a.mp3");
        // The first download goes to an existing file, the second to a folder, where the file
        // takes its name from the URI's last path segment.
        run(download(base + "/x/song.mp3", file.getPath()).putExtra(X + "ACCEPT_HEADER", "audio/*"));
        assertEquals("audio/*", accept);
        run(download(base + "/x/song.mp3", tmp.getRoot().getPath()));
        File named = new File(tmp.getRoot(), "song.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertArrayEquals(body, Files.readAllBytes(named.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), names());
        // get(1) is the second download's progress, which reaches the full 5000 bytes.
        assertEquals(body.length, got("PROGRESS").get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(body.length, got("PROGRESS").get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), got("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(named.getAbsolutePath(), got("DOWNLOADED").get(1).getStringExtra(X + "TO_PATH"));

        Files.write(file.toPath(), new byte[] { 7 });
        // With OVERWRITE false and the file present, no request is made (the count stays at 2),
        // yet DOWNLOADED is still sent and the one byte stays.
        run(download(base + "/x/song.mp3", file.getPath()).putExtra(X + "OVERWRITE", false));
        assertEquals(2, requests.get());
        assertEquals(3, got("DOWNLOADED").size());
        assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresBroadcastErrorAndLeaveNoFile() {
        String to = new File(tmp.getRoot(), "a.mp3").getPath();
        run(download(base + "/missing.mp3", to));
        run(download(base + "/page.html", to).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        // A missing uri or target fails before any DOWNLOADING, with the invalid-parameters
        // message.
        run(download(null, to));
        run(download(base + "/a.mp3", null));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR", "ERROR"), names());
        List<Intent> errors = got("ERROR");
        assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        String invalid = host.app.getString(R.string.error_invalid_parameters);
        assertEquals(invalid, errors.get(2).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(invalid, errors.get(3).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test
    public void cancelStopsOnlyTheRunningUriNotOlderOrEmpty() throws Exception {
        String uri = base + "/slow.mp3";
        File file = new File(tmp.getRoot(), "slow.mp3");
        // Each case is cancel uri, cancel timestamp and expected stop, against a download stamped
        // 200: a later cancel (300) stops it, while an earlier one (100) or an empty uri does not.
        for (Object[] c : new Object[][] { { uri, 300L, true }, { uri, 100L, false }, { "", 0L, false } }) {
            host = new AndroidHost();
            sent = new CountDownLatch(1);
            release = new CountDownLatch(1);
            host.start(download(uri, file.getPath()).putExtra(X + "TIMESTAMP", 200L));
            // Waits until the server is holding the body part-way, so the cancel arrives
            // mid-download.
            assertTrue(sent.await(30, TimeUnit.SECONDS));
            host.start(download((String) c[0], null).setAction("com.Ixririx.mustafa.FileDownloader.action.CANCEL")
                    .putExtra(X + "TIMESTAMP", (long) c[1]));
            release.countDown();
            host.runUntilIdle();
            boolean stopped = (boolean) c[2];
            assertEquals(stopped ? Arrays.asList("DOWNLOADING", "CANCELLED") : Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                    new ArrayList<>(new LinkedHashSet<>(names())));
            // delete returns true only if the file exists, so a finished download must leave it
            // and a cancelled one must not; either way the folder ends empty.
            assertEquals(!stopped, file.delete());
            assertEquals(0, tmp.getRoot().list().length);
        }
    }
}
