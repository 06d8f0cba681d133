package com.Ixririx.mustafa;

import android.os.Handler;
import android.os.Looper;

// The audio player service. The first commit does not hold the player itself, only the hooks that
// AudioplayerPlaylistManager calls and the playlist they change.
public class AudioService {
    // The playlist the player plays
    static volatile Playlist playlist;

    // A loaded playlist becomes the one the player plays
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // Called before the manager makes the expanded playlist its current one, so the player takes
    // it on the main thread, once the manager is done, in place of the one it played
    static void onPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (playlist == original)
                    playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
            }
        });
    }
}
