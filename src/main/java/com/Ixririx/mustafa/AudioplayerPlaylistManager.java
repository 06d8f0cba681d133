package com.Ixririx.mustafa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /** Load the playlist from the file given in the EXTRA_FILENAME extra. */
    private static final String ACTION_LOAD = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.action.LOAD";
    /** Expand the current playlist. */
    private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.action.EXPAND";
    /** Save the current playlist to the file given in the EXTRA_FILENAME extra. */
    private static final String ACTION_SAVE = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.action.SAVE";
    /** Cancel the current load/save/expand task. */
    private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.action.CANCEL";

    /** Broadcast when the playlist is loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast when the playlist could not be loaded. The EXTRA_FILENAME and EXTRA_STATUS 
     * extras will be set. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast when the playlist is expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast when the playlist is saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast when a load/save/expand task fails or is cancelled. The EXTRA_STATUS extra will be set. */
    private static final String BROADCAST_ERROR = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    /** The current status of the PlaylistManager. */
    private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    /** The name of the file to load from when the action is ACTION_LOAD,
     * or to save to when the action is ACTION_SAVE. */
    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    /** True to save the expanded playlist to the filename specified with the EXTRA_FILENAME extra. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Reference to the array of the playlist paths. */
    private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    /** Reference to the array of the playlist titles. */
    private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    /** Reference to the array of the playlist descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Reference to the array of the playlist track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** An optional extra to the ACTION_LOAD method (default is 1 day). If the modified date of the saved 
     * playlist is older than this, the playlist load is aborted. Set to 0 to ignore the modified date. */
    private static final String EXTRA_MAX_AGE = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The tag where the status will be saved to in preferences. */
    private final static String TAG = "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager";
    private final static String TAG_STATUS = "STATUS";

    /** Default max age for the EXTRA_MAX_AGE extra (1 day in milliseconds). */
    private final static long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

    /** The Playlist object being expanded/loaded/saved. */
    private static Playlist currentPlaylist;
    
    /** Keep the status of the playlist loader. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** True if the user canceled loading or expanding the playlist. */
    private volatile boolean cancelled;

    @Nullable
    private volatile Playlist.PlaylistLoader playlistLoader;
    @Nullable
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Broadcast out the playlist availability message. */
    @Nullable
    private LocalBroadcastManager broadcastManager;
    
    /** Create the PlaylistManager with the super to pass in the intent name string (useful for debugging). */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1605138547_4c5dac6752_PlaylistManager");
    }

    /** Return the intent to load the playlist from the specified filename, ignoring its modified date. */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string alone routes the intent in onHandleIntent; a data URI of null keeps it
        // out of intent matching.
        Intent result = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    /** Load the playlist from the specified filename. */
    @Nullable
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                // Read the playlist. Throws an IOException on error.
                playlistLoader.load(this, filename);

                // A cancelled or failed loader leaves the status at LOADING and returns null; the
                // caller decides what to broadcast.
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // Age is measured from the time taken before reading, so time spent loading
                    // never counts against the file.
                    long ageDiff = now - playlistLoader.lastModified;
                    // A modified time in the future gives a negative age and is treated as stale
                    // unless the age check is off.
                    if (maxAgeMillisecs <= 0 || (ageDiff >= 0 && ageDiff <= maxAgeMillisecs)) {
                        result = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the status is final for the caller;
                        // onHandleIntent still checks for cancellation afterwards and may
                        // broadcast an error in place of the loaded message.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    /** Read the PlaylistManager status from SharedPreferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (pref != null && pref.contains(TAG_STATUS)) {
            // getString is given UNKNOWN as its default, but contains() has already confirmed the
            // key; a stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(pref.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Return the action prefix that all actions start with (for use in registering a receiver). */
    public static String getActionPrefix() {
        // Every action and broadcast string starts with TAG, so a receiver can match them all with
        // this prefix.
        return TAG + ".";
    }
    
    /** Set the current playlist so the expander knows which playlist to expand. */
    static void setCurrentPlaylist(@Nullable Playlist currentPlaylist) {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Save the playlist to the specified filename. */
    private void savePlaylist(Playlist playlist, @Nullable String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING without
        // touching the disk.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                // Save the playlist. Throws an IOException on error.
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast below from following a
                // successful save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Set the current status. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written through to preferences so other components can read it with
        // readStatus without binding to this service.
        saveStatus(TAG_STATUS, status);
    }
    
    /** Broadcast out the playlist saved message with the filename specified. */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Save the PlaylistManager status to SharedPreferences. */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit() writes synchronously, so readStatus from another thread sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /** Broadcast out the error message with the filename and/or playlist ID specified. The EXTRA_STATUS will automatically be set. */
    private void broadcastError(@Nullable String filename, @Nullable String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so setStatus must be called before this method for
        // receivers to see the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /** Make the loaded playlist the current one and broadcast its filename and ID. */
    private void broadcastPlaylistLoaded(String filename, @Nullable Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only when a non-null playlist is broadcast; a
            // failed load leaves the previous one in place.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Broadcast that the playlist was not loaded, with the current status and the filename. */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Make the expanded playlist the current one and broadcast its ID. */
    private void broadcastPlaylistExpanded(@Nullable Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Return a reference to the current playlist. If no playlist has been loaded, return null. */
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Return true if the PlaylistManager status is EXPANDING. */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Return true if the PlaylistManager status is LOADING or EXPANDING. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Return true if the PlaylistManager status is SAVING or EXPANDING. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the broadcaster.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a partly written file is not abandoned; the
        // expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If saving to disk, let the loader work to completion. Otherwise, cancel it.
            if (playlistLoader != null
                    && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default of one day applies, so a playlist saved more than
                // a day ago is reported as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // wins over a successful result.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied once so a concurrent setCurrentPlaylist cannot swap
                // the playlist during expansion.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistID = originalPlaylist.id;

                    // A missing resource ID defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes this test; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        // Expand the current playlist with the resource arrays given in the intent.
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResourceID);
                                String[] titles = res.getStringArray(titlesResourceID);
                                String[] descriptions = res.getStringArray(descriptionsResourceID);
                                String[] trackTypes = res.getStringArray(trackTypesResourceID);
                                // Shuffle, repeat, index and position are copied so the expanded
                                // playlist resumes where the original was.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.shuffle = originalPlaylist.shuffle;
                                expander.currentIndex = originalPlaylist.currentIndex;
                                expander.repeat = originalPlaylist.repeat;
                                expander.currentPosition = originalPlaylist.currentPosition;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .toPlaylist();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Notify the audio service that the playlist was expanded, once the
                        // expanded playlist is the current one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (shouldSave) {
                            // Saving runs after the expanded broadcast, so receivers hear EXPANDED
                            // before SAVED or the save error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistID);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /** Handle cancel requests as soon as they arrive, before the queued intents are processed. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set the cancelled flag, cancel the running loader and expander, then stop the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread when the intent arrives, ahead of the queued
            // work, which is why these fields are volatile.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) playlistExpander.cancel();
            // Stopping the service triggers onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        // The cancel intent is still queued to the worker thread, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
