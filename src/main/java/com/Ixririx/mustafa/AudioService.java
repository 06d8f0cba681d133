package com.Ixririx.mustafa;

// The audio player service. The first commit does not hold the player itself, only the hooks that
// AudioplayerPlaylistManager calls and the playlist they change.
public class AudioService {
    // The playlist the player plays
    static volatile Playlist playlist;

    // A loaded playlist becomes the one the player plays
    static void onPlaylistLoaded(Playlist loaded) {
        // Volatile, so other threads see the new playlist.
        playlist = loaded;
    }

    // When the playlist it plays was expanded, the player takes the manager's current (expanded)
    // playlist in its place
    static void onPlaylistExpanded(Playlist original) {
        // Compared by reference: only the very instance that was expanded is replaced.
        if (playlist == original)
            playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
    }
}
