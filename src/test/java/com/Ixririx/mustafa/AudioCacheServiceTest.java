/*
 * Tests the audio cache service end to end on an AndroidHost: downloads from a local HTTP server,
 * deleting, saving and loading cache files, switching caches mid-download, status broadcasts, and
 * the AudioCacheMap's eviction and merge rules. Each test builds intents with intent and starts
 * them with run, which lets the host run until idle before the assertions read host.broadcasts or
 * the service got from host.bind. Tests that stand for a restart replace host with a new
 * AndroidHost, so earlier broadcasts are gone while cache files saved before can still be loaded.
 */
package com.Ixririx.mustafa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.Ixririx.mustafa.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action names and by the broadcast group passed to
     * host.broadcasts.
     */
    private static final String CACHE = "com.Ixririx.mustafa.AudioCache";
    /**
     * Body the server returns for every path; downloaded files are compared against it byte for
     * byte.
     */
    private static final byte[] SONG = "not really a song".getBytes();
    private HttpServer server;
    private String url;
    private AndroidHost host = new AndroidHost();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in page.mp3 is served as text/html with the same body, which
            // downloadFailures uses to make the service reject the file.
            boolean html = exchange.getRequestURI().getPath().endsWith("page.mp3");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * extras come as name, value pairs, each name given the extra prefix; an odd count throws on
     * extras[i + 1].
     */
    private Intent intent(Class<?> service, String action, String... extras) {
        Intent intent = new Intent(action, null, host.app, service);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra("com.Ixririx.mustafa.extra." + extras[i], extras[i + 1]);
        return intent;
    }

    private void run(Intent intent) {
        host.start(intent);
        host.runUntilIdle();
    }

    /**
     * Downloads url through a started DOWNLOAD intent, then binds to the same service so the test
     * can inspect its cache.
     */
    private AudioCacheService downloaded() {
        run(intent(AudioCacheService.class, CACHE + ".action.DOWNLOAD", "FROM_URI", url));
        return host.bind(AudioCacheService.class);
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        // With AUTOPLAY set, the service is expected to send this PendingIntent once the file is
        // in, which shows up as a started activity with action play.
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        run(intent(AudioCacheService.class, CACHE + ".action.DOWNLOAD", "FROM_URI", url)
                .putExtra("com.Ixririx.mustafa.extra.AUTOPLAY", true)
                .putExtra("com.Ixririx.mustafa.extra.AUTOPLAY_INTENT", play));
        AudioCacheService service = host.bind(AudioCacheService.class);
        assertEquals(1, host.broadcasts(CACHE, "DOWNLOADING").size());
        assertEquals(1, host.broadcasts(CACHE, "DOWNLOADED").size());
        File file = new File(service.getItemPath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(service.getCachePath(), file.getParent());
        assertEquals("song.mp3", service.getItemName(url));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        // The download ran in the foreground under the download notification id and left the
        // foreground once done.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached url is still accepted, but reports ALREADY_IN_CACHE
        // instead of fetching again, so DOWNLOADED stays at one.
        assertTrue(service.enqueueDownload(url));
        host.runUntilIdle();
        assertEquals(1, host.broadcasts(CACHE, "ALREADY_IN_CACHE").size());
        assertEquals(1, host.broadcasts(CACHE, "DOWNLOADED").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailures() {
        AudioCacheService service = host.bind(AudioCacheService.class);
        // Same server, but the path now ends in page.mp3 and gets text/html, so the item ends in
        // ERROR and the message names that type.
        String page = url.replace("song", "page");
        assertTrue(service.enqueueDownload(page));
        host.runUntilIdle();
        assertEquals(CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));
        assertTrue(host.broadcasts(CACHE, "ERROR").get(0).getStringExtra("com.Ixririx.mustafa.extra.ERROR_MESSAGE").contains("text/html"));

        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, enqueueDownload refuses at once with false and starts no
        // service.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(url));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService service = downloaded();
        File file = new File(service.getItemPath(url));
        run(intent(AudioCacheService.class, CACHE + ".action.DELETE", "FROM_URI", url));
        assertFalse(file.exists());
        assertEquals(1, host.broadcasts(CACHE, "DELETED").size());
        assertFalse(service.isCached(url));
        assertEquals(CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void deleteEndsAfterTheServiceIsDestroyed() {
        AudioCacheService service = downloaded();
        File file = new File(service.getItemPath(url));
        assertTrue(service.deleteCached(url));
        // Removes the service from the host and destroys it right after the delete is queued; the
        // file still goes and DELETED is still sent once the host runs.
        host.services.remove(new ComponentName(host.app, AudioCacheService.class)).destroy();
        host.runUntilIdle();
        assertFalse(file.exists());
        assertEquals(1, host.broadcasts(CACHE, "DELETED").size());
    }

    @Test
    public void savedCacheComesBackAfterARestart() {
        downloaded();
        run(intent(AudioCacheService.class, CACHE + ".action.SAVE_CACHE", "FILENAME", "cache.txt"));
        assertEquals(1, host.broadcasts(CACHE, "SAVED").size());
        String path = host.bind(AudioCacheService.class).getItemPath(url);

        // A fresh host stands for a restart; switching in the saved cache.txt brings its items
        // back with the same paths and status.
        host = new AndroidHost();
        AudioCacheService service = host.bind(AudioCacheService.class);
        service.switchCache("cache.txt", false);
        host.runUntilIdle();
        assertEquals(1, host.broadcasts(CACHE, "LOADED").size());
        assertTrue(service.isCached(url));
        assertEquals(path, service.getItemPath(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);

        // Switching to a file that was never saved broadcasts ERROR.
        service.switchCache("missing.txt", false);
        host.runUntilIdle();
        assertEquals(1, host.broadcasts(CACHE, "ERROR").size());
    }

    @Test
    public void loadsOfOtherFiles() throws Exception {
        downloaded();
        run(intent(AudioCacheService.class, CACHE + ".action.SAVE_CACHE", "FILENAME", "other.txt"));
        host = new AndroidHost();
        AudioCacheService service = host.bind(AudioCacheService.class);
        // Only registered: the current cache stays as it is
        run(intent(AudioCacheService.class, CACHE + ".action.LOAD_CACHE", "FILENAME", "other.txt"));
        // getCache reaches the registered map by its file name, apart from the service's current
        // cache.
        assertTrue(AudioCacheService.getCache("other.txt").isCached(url));
        assertFalse(service.hasItem(url));
        assertTrue(host.broadcasts(CACHE, "LOADED").isEmpty());
        // Merged into the current cache, and the file deleted
        run(intent(AudioCacheLoader.class, null, "FILENAME", "other.txt")
                .putExtra("com.Ixririx.mustafa.extra.MERGE_AND_DELETE", true));
        assertTrue(service.isCached(url));
        assertFalse(host.app.getFileStreamPath("other.txt").exists());
        assertEquals(1, host.broadcasts(CACHE, "LOADED").size());
        // A file that holds no cache
        Files.write(host.app.getFileStreamPath("bad.txt").toPath(), "no tabs here".getBytes());
        run(intent(AudioCacheLoader.class, null, "FILENAME", "bad.txt"));
        assertEquals(1, host.broadcasts("com.Ixririx.mustafa.AudioCacheLoader", "ERROR").size());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        // The download is queued while first.txt is current, then the cache switches to second.txt
        // before it runs; the finished item is written into first.txt through the updater, not
        // into the now current cache.
        service.switchCache("first.txt", false);
        host.runUntilIdle();
        assertTrue(service.enqueueDownload(url));
        service.switchCache("second.txt", false);
        host.runUntilIdle();
        assertEquals(1, host.broadcasts("com.Ixririx.mustafa.AudioCacheUpdater", "SAVED").size());
        assertEquals(1, host.broadcasts(CACHE, "DOWNLOADED").size());
        assertFalse(service.hasItem(url));
        AudioCacheMap first = AudioCacheLoader.read(host.app.getFileStreamPath("first.txt"));
        assertTrue(first.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, first.getItem(url).status);
    }

    @Test
    public void itemCallsBroadcastEachStatusChange() {
        AudioCacheService service = host.bind(AudioCacheService.class);
        service.setItemStatus(url, CacheStatus.QUEUED);
        // Setting the same status twice broadcasts once, and value or flag changes send no
        // STATUS_CHANGE, so the list holds just QUEUED and CANCELLED.
        service.setItemStatus(url, CacheStatus.QUEUED);
        service.setItemValueAndStatus(url, 7, CacheStatus.CANCELLED);
        service.setItemValue(url, 8);
        service.setItemFlag(url, true);
        host.runUntilIdle();
        List<String> statuses = new ArrayList<>();
        for (Intent change : host.broadcasts(CACHE, "STATUS_CHANGE"))
            statuses.add(change.getStringExtra("com.Ixririx.mustafa.extra.STATUS"));
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses);
        assertTrue(service.hasItem(url));
        assertTrue(service.isCached(url));
        assertEquals(8, service.getItem(url).value);
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the lambda records each call the map makes when it drops an item, as uri and
        // done flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, done) -> deleted.add(fromUri + " " + done));
        File file = File.createTempFile("song", ".mp3");
        map.setFilePath("a", file.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheStatus.QUEUED);
        // Trace: a and b are in, and reading a makes b the least recently used, so adding c drops
        // b; adding d then drops a, deletes its file and calls the listener, which is called for a
        // only.
        map.getItem("a");
        map.setStatus("c", CacheStatus.QUEUED);
        assertFalse(map.contains("b"));
        map.setStatus("d", CacheStatus.QUEUED);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }

    @Test
    public void mergeKeepsTheOtherMapsItem() {
        // A null listener is accepted here because no eviction is expected.
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setValue("a", 1);
        map.setValue("b", 1);
        other.setValue("b", 2);
        // On a key held by both maps, the other map's item wins; keys found only in this map are
        // kept.
        map.merge(other);
        assertEquals(1, map.getItem("a").value);
        assertEquals(2, map.getItem("b").value);
    }
}
