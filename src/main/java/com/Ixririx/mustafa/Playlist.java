/*
 * Holds a playlist's tracks and its playback state: shuffle, repeat, current index and position.
 * PlaylistLoader reads and writes that state as a UTF-8 Properties file in the app's files folder,
 * with keys id, title, shuffle, repeat, currentIndex, currentPosition, tracks and track.N.file,
 * .title, .description and .trackType. Each worker's state moves from PENDING to RUNNING and then
 * to an end state, but a CANCELLED set from another thread is never overwritten. PlaylistExpander
 * builds tracks from parallel arrays, and toPlaylist copies the result into a plain Playlist
 * through the private copy constructor, which the loader-based constructor also uses.
 */
package com.Ixririx.mustafa;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A playlist of the audio player: its tracks and where playback stands in them. */
public class Playlist {

    /** One track: its file, title, description and track type. */
    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String title;
    boolean shuffle;
    boolean repeat;
    int currentIndex;
    long currentPosition;
    /**
     * Each playlist has its own list; copies share the Track objects, which cannot change because
     * all their fields are final.
     */
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds a new track list holding the same Track objects, so adding or removing tracks on the
     * copy leaves the source untouched.
     */
    private Playlist(Playlist source) {
        this(source.id, source.title);
        shuffle = source.shuffle;
        repeat = source.repeat;
        currentIndex = source.currentIndex;
        currentPosition = source.currentPosition;
        tracks.addAll(source.tracks);
    }

    /** The playlist that a finished load read. */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist);
    }

    /** Loads a playlist from, or saves one to, a file of the app's files folder. */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load or save. */
        volatile LoaderState state = LoaderState.PENDING;
        /** The modified time of the loaded file. */
        long lastModified;
        /**
         * Set by a load that parses the whole file, or given to the constructor for a save; a
         * failed or cancelled load keeps the earlier value.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the file; a file that holds no playlist leaves the state FAILED. */
        void load(Context context, String filename) throws IOException {
            // A cancel made before the call is kept, because the state becomes RUNNING only when
            // it is not already CANCELLED.
            if (!isCancelled())
                state = LoaderState.RUNNING;
            // A missing or unreadable file throws an IOException out of the method before
            // lastModified is set.
            File file = context.getFileStreamPath(filename);
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                properties.load(reader);
            }
            // Recorded as soon as the file has been read, even if parsing it fails afterwards.
            lastModified = file.lastModified();
            try {
                Playlist loaded = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
                // A missing boolean key parses as false, while a missing or non-numeric number
                // throws NumberFormatException, a subclass of IllegalArgumentException, and so
                // ends in FAILED.
                loaded.shuffle = Boolean.parseBoolean(properties.getProperty("shuffle"));
                loaded.repeat = Boolean.parseBoolean(properties.getProperty("repeat"));
                loaded.currentIndex = Integer.parseInt(properties.getProperty("currentIndex"));
                loaded.currentPosition = Long.parseLong(properties.getProperty("currentPosition"));
                // For example, tracks=2 reads the keys track.0.* and track.1.*; a missing track
                // key gives a null field.
                int trackCount = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < trackCount; i++) {
                    // Returns with the track list only partly read, leaving the playlist field
                    // unchanged and the state CANCELLED.
                    if (isCancelled())
                        return;
                    String track = "track." + i + ".";
                    loaded.tracks.add(new Track(properties.getProperty(track + "file"),
                            properties.getProperty(track + "title"),
                            properties.getProperty(track + "description"),
                            properties.getProperty(track + "trackType")));
                }
                // Checked only after the tracks are read, so a file with no id fails in the same
                // way as a malformed number.
                if (loaded.id == null)
                    throw new IllegalArgumentException("No playlist in " + filename);
                playlist = loaded;
            } catch (IllegalArgumentException e) { // A missing or malformed entry
                state = LoaderState.FAILED;
                return;
            }
            // A cancel that arrives after parsing keeps the state CANCELLED, even though the
            // playlist field has already been replaced.
            if (!isCancelled())
                state = LoaderState.FINISHED;
        }

        /** Writes everything the playlist holds; once cancelled, nothing is written and it throws. */
        void save(Context context, String filename) throws IOException {
            if (!isCancelled())
                state = LoaderState.RUNNING;
            Properties properties = new Properties();
            properties.setProperty("id", playlist.id);
            properties.setProperty("title", playlist.title);
            properties.setProperty("shuffle", String.valueOf(playlist.shuffle));
            properties.setProperty("repeat", String.valueOf(playlist.repeat));
            properties.setProperty("currentIndex", String.valueOf(playlist.currentIndex));
            properties.setProperty("currentPosition", String.valueOf(playlist.currentPosition));
            properties.setProperty("tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                properties.setProperty("track." + i + ".file", track.file);
                properties.setProperty("track." + i + ".title", track.title);
                properties.setProperty("track." + i + ".description", track.description);
                properties.setProperty("track." + i + ".trackType", track.trackType);
            }
            // Checked after the properties are built and before the file is opened, so a cancel
            // seen here leaves the existing file as it was.
            if (isCancelled())
                throw new InterruptedIOException("Saving " + filename + " was cancelled");
            // MODE_PRIVATE replaces the file's whole contents rather than appending to them.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                properties.store(writer, null);
            }
            // A cancel that arrives after writing leaves the new file in place with the state
            // CANCELLED.
            if (!isCancelled())
                state = LoaderState.FINISHED;
        }
    }

    /** Makes a playlist's tracks from the player's string arrays. */
    static class PlaylistExpander extends Playlist {
        enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so a cancel made on another thread is seen by the loop in expand.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /** One track for each file, with the same index of the other arrays, or empty text where one is shorter. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(ExpanderState.RUNNING);
            // The files array sets the track count; entries of the other arrays beyond its length
            // are ignored.
            for (int i = 0; i < files.length; i++) {
                // Returns with the tracks added so far and without moving to FINISHED.
                if (isCancelled())
                    return this;
                tracks.add(new Track(files[i], itemOrEmpty(titles, i), itemOrEmpty(descriptions, i), itemOrEmpty(trackTypes, i)));
            }
            moveTo(ExpanderState.FINISHED);
            return this;
        }

        // A cancel made before or during the expansion stays
        private synchronized void moveTo(ExpanderState next) {
            // The check and the write are made under the same lock that cancel takes, so a cancel
            // cannot fall between them and be overwritten.
            if (!isCancelled())
                state = next;
        }

        private static String itemOrEmpty(String[] items, int index) {
            // For example, with three files and two titles, the third track's title is "".
            return index < items.length ? items[index] : "";
        }

        /**
         * Returns a copy, so tracks that expand adds later do not change the returned playlist.
         */
        Playlist toPlaylist() {
            return new Playlist(this);
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
