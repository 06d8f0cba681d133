/*
 * Tests the playlist manager service on an AndroidHost: expanding the current playlist from array
 * resources and saving it, loading it in a fresh host, load and save failures, the stored status
 * rules, and cancelling an expansion part-way. playing sets one Playlist as both the manager's
 * current playlist and AudioService.playlist, so tests can check with assertSame whether a step
 * replaced it. sent reduces each broadcast to its name and status for comparison in order, and
 * runHeld stalls the worker on a lock to place a CANCEL at a chosen point.
 */
package com.Ixririx.mustafa;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names, and name of the preferences holding its
     * status.
     */
    private static final String PM = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager";
    private static final String X = "com.example.player.PlaylistManager.extra.";

    private AndroidHost host = new AndroidHost();

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PM + ".action." + action, null, host.app, AudioplayerPlaylistManager.class);
        return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    /**
     * Expands with the four array resources holding the tracks' files, titles, descriptions and
     * types, and asks for a save afterwards.
     */
    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1605138547_4c5dac6752_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1605138547_4c5dac6752_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605138547_4c5dac6752_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1605138547_4c5dac6752_track_types);
    }

    private void run(Intent intent) {
        host.start(intent);
        host.runUntilIdle();
    }

    // Starts the intent while holding a lock that the manager's worker takes, runs meanwhile once the worker waits for it
    private void runHeld(Object lock, Intent intent, Runnable meanwhile) {
        synchronized (lock) {
            host.start(intent);
            Object service = host.services.get(new ComponentName(host.app, AudioplayerPlaylistManager.class)).get();
            // Finds the started service's worker thread through its mServiceLooper field.
            Thread worker = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
            long end = System.currentTimeMillis() + 10000;
            // Polls the worker's lock info until it is blocked on this very lock, matched by
            // identity hash, and fails after 10 seconds.
            for (LockInfo on = null; on == null || on.getIdentityHashCode() != System.identityHashCode(lock); ) {
                assertTrue("The worker did not take the lock", System.currentTimeMillis() < end);
                on = ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId()).getLockInfo();
            }
            // meanwhile runs while the worker is stuck; leaving the synchronized block frees the
            // worker to go on.
            meanwhile.run();
        }
        host.runUntilIdle();
    }

    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent b : host.broadcasts)
            names.add(b.getAction().substring(PM.length() + 11) + (b.hasExtra(X + "STATUS") ? " " + b.getStringExtra(X + "STATUS") : ""));
        return names;
    }

    private static Playlist playing() {
        Playlist playlist = new Playlist("p1", "Mix");
        playlist.shuffle = true;
        playlist.repeat = true;
        playlist.currentIndex = 1;
        playlist.currentPosition = 4321;
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        return AudioService.playlist = playlist;
    }

    /**
     * The expanded list must keep the id, title, shuffle, repeat, index and position set by
     * playing, and hold the two tracks from the arrays.
     */
    private static void assertExpanded(Playlist playlist) {
        Playlist.Track first = playlist.tracks.get(0), second = playlist.tracks.get(1);
        assertEquals("p1 Mix true true 1 4321 2", playlist.id + " " + playlist.title + " " + playlist.shuffle + " "
                + playlist.repeat + " " + playlist.currentIndex + " " + playlist.currentPosition + " " + playlist.tracks.size());
        assertEquals("https://example.com/audio/first.mp3", first.file);
        assertEquals("https://example.com/audio/second.mp3|Second track|The second track|audio",
                second.file + "|" + second.title + "|" + second.description + "|" + second.trackType);
    }

    @Test
    public void expandSavesAndANewProcessLoadsIt() {
        playing();
        run(expand("mix"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertEquals("p1", host.broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertExpanded(expanded);
        assertSame(expanded, AudioService.playlist);

        // A fresh host stands for a new process; loading "mix" must restore the same list and
        // leave the status FRESH.
        host = new AndroidHost();
        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "mix"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertExpanded(loaded);
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadAndSaveFailures() {
        Playlist playing = playing();
        run(intent("SAVE", "old"));
        // Backdates "old" by 25 hours, so the next LOAD reports it STALE instead of loading it.
        assertTrue(host.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        run(intent("LOAD", "old"));
        run(intent("LOAD", "missing"));
        // A SAVE without a file name, and a SAVE with no current playlist, each send ERROR_SAVING;
        // the latter writes no file.
        run(intent("SAVE", null));
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        run(intent("SAVE", "new"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), sent());
        assertEquals("old", host.broadcasts.get(1).getStringExtra(X + "FILENAME"));
        // Failed loads leave the playing list in AudioService untouched.
        assertSame(playing, AudioService.playlist);
        assertFalse(host.app.getFileStreamPath("new").exists());
    }

    @Test
    public void statusRules() {
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.readStatus(host.app));
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // Each status is written under STATUS in the preferences named PM; only EXPANDING
            // counts as expanding, and it also counts for both loading-or-expanding and
            // saving-or-expanding.
            host.app.getSharedPreferences(PM, 0).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, AudioplayerPlaylistManager.readStatus(host.app));
            boolean expanding = s == PlaylistStatus.EXPANDING;
            assertEquals(expanding, AudioplayerPlaylistManager.isExpanding(host.app));
            assertEquals(expanding || s == PlaylistStatus.LOADING, AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
            assertEquals(expanding || s == PlaylistStatus.SAVING, AudioplayerPlaylistManager.isSavingOrExpanding(host.app));
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // CANCEL arrives as EXPAND writes its status, then once the expander is made and reads the arrays
        for (Object lock : new Object[] { Class.forName("android.app.ContextImpl"), host.app.getAssets() }) {
            host = new AndroidHost();
            Playlist original = playing();
            // CANCEL is started while the worker is blocked on the lock inside the expansion.
            runHeld(lock, expand("cancelled"), () -> host.start(intent("CANCEL", null)));
            // Only CANCELLED_EXPANDING is sent, with no EXPANDED or SAVED; the playing list stays
            // and no file is written.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), sent());
            assertEquals("p1", host.broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertSame(original, AudioService.playlist);
            assertFalse(host.app.getFileStreamPath("cancelled").exists());
        }
    }
}
