/*
 * Keeps one current AudioCacheMap plus a static registry of maps by file name, and coordinates the
 * helper services that load, save, download into and update those maps. Requests reach it as
 * intents in onStartCommand or as direct calls from clients bound through LocalBinder. Work is
 * passed to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, whose results
 * return as local broadcasts to four inner receivers. Those receivers update item statuses and
 * re-announce results under this service's own AudioCache broadcast actions. A load asked for
 * while the same name is being saved is held in nextLoadFilename and started when that save ends.
 * Each download keeps the service in the foreground, and the last one to finish saves any unsaved
 * changes and removes the notification.
 */
package com.Ixririx.mustafa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Ixririx.mustafa.AudioCacheMap.FileDeleteListener;
import com.Ixririx.mustafa.CacheItem.CacheStatus;
import com.Ixririx.mustafa.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Background service that keeps the current AudioCacheMap and handles loading, saving,
// downloading and deleting of cached audio files
public class AudioCacheService extends Service implements CacheOperations {
    /**
     * Registry of cache maps by file name, created on first registerCache. Because it is static,
     * code that only knows a name can fetch the same instance through getCache, as startSave
     * relies on for the saver.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * First constructor argument for every AudioCacheMap this service creates; getDefaultCacheSize
     * exposes the same value.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the one save being tracked; onCreate sets it to empty for idle. startSave overwrites
     * it, so if a second name is saved while the first runs, the saver receiver then ignores the
     * first save's result.
     */
    private String pendingSaveFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the one load being tracked, empty when idle. CANCELLED, FILE_NOT_FOUND and ERROR
     * results count only when they match it.
     */
    private String pendingLoadFilename;
    /**
     * Name under which the current map is registered and saved. It is empty until switchCache sets
     * it, and SAVE_CACHE and LOAD_CACHE intents with no name fall back to it.
     */
    String currentCacheName = "";
    /**
     * Load postponed by startLoad because that name was being saved at the time. Each of the
     * saver's SAVED, CANCELLED and ERROR results starts it and then clears it.
     */
    private String nextLoadFilename = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDeleteListener deleteListener = new FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted)
        {
            // Successful deletes become DELETED broadcasts. Failures become ERROR broadcasts whose
            // FILE extra is the source URI and whose message has the local path put into the
            // string resource.
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else {
                String message = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, message);
            }
        }
    };
    /**
     * The status listener is not attached here because statusListener is declared further down and
     * is still null when this initializer runs, so onCreate attaches it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private CacheStatusListener statusListener = new CacheStatusListener() {
        // Called by AudioCacheMap when a cache item status changes
        // Broadcast each change
        @Override
        public final void onStatusChanged(String filename, CacheStatus status)
        {
            // Stamping the time first means any status change makes hasUnsavedChanges true until a
            // save that started later than this moment is confirmed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name, so a receiver can turn it back with
            // CacheStatus.valueOf.
            intent.putExtra("com.Ixririx.mustafa.extra.STATUS", status.name());
            intent.putExtra("com.Ixririx.mustafa.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            // Called after the local broadcast, and only while a listener is set.
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(filename, status);
        }
    };
    private CacheStatusListener externalStatusListener;
    private long lastChangeTime;
    /**
     * Set only from saveStartTime when the saver confirms SAVED. A cancelled or failed save leaves
     * it as it was, so the changes still count as unsaved.
     */
    private long lastSavedTime;
    /**
     * Wall-clock time at which the tracked save was started; it becomes lastSavedTime on
     * confirmation.
     */
    private long saveStartTime;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Set<String> pendingUrls; // URLs currently being downloaded
    /**
     * Open download requests that hold the foreground notification. For example, two downloads
     * raise it to 2; the first completion lowers it to 1 and returns early, and the second lowers
     * it to 0, saves and leaves the foreground.
     */
    private int activeDownloads;

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    private void showForegroundNotification(Notification notification)
    {
        // download() calls this before it checks whether the URL is valid, already cached or
        // reachable, so those early returns call onDownloadComplete too.
        ++activeDownloads;
        // This is the same id that PROGRESS updates pass to notify(), so progress replaces this
        // notification's content instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Ask AudioCacheUpdater to record a finished download in the cache file it belongs to
    private void sendSetDownloaded(String cacheName, String url, String path, Intent sourceIntent)
    {
        // If the cache name, URL or path is missing, nothing is sent, so a DOWNLOADED broadcast
        // without AUDIO_CACHE_FILENAME is recorded nowhere but the current map.
        if (cacheName == null || cacheName.isEmpty())
            return;
        if (url == null || url.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;
        Intent requestToSet = new Intent("com.Ixririx.mustafa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // The source extras are copied first so the explicit puts below replace any same-named
        // extras, while keys such as AUTOPLAY and AUTOPLAY_INTENT still go with the request.
        if (sourceIntent != null)
            requestToSet.putExtras(sourceIntent.getExtras());
        requestToSet.putExtra("com.Ixririx.mustafa.extra.AUDIO_CACHE_FILENAME", cacheName);
        requestToSet.putExtra("com.Ixririx.mustafa.extra.KEY", url);
        requestToSet.putExtra("com.Ixririx.mustafa.extra.PATH", path);
        // On newer platform versions a service started this way has to call startForeground soon
        // after it starts, or the system stops it.
        ContextCompat.startForegroundService(this, requestToSet);
    }

    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Empty or null names are ignored. A null cache removes the entry, so registerCache(name,
        // null) is the way to drop a name.
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (cachesByName == null)
            cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cache != null)
            cachesByName.put(filename, cache);
        else
            cachesByName.remove(filename);
    }


    // Set a preference flag recording that this cache file was not found
    private static void markNotFound(Context context, String filename)
    {
        // Writes true under "notfound_" plus the name in the "AudioCacheService" preferences; for
        // the name "a" the key is "notfound_a". apply() writes to disk in the background, and this
        // class never sets the flag back to false.
        if ((filename == null) || (filename.length() <= 0))
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEd = prefs.edit();
        if (prefsEd == null)
            return;
        String key = "notfound_" + filename;
        prefsEd.putBoolean(key, true);
        prefsEd.apply();
    }

    private void startSave(String cacheName, AudioCacheMap cache)
    {
        // A save of the same name that is still running blocks a new one. A different name
        // replaces the tracked save, and only the newer one's result is then handled.
        if (cacheName == null || cacheName.length() <= 0 || cache == null)
            return;
        if (cacheName.equals(pendingSaveFilename)) // Already saving this cache?
            return;
        Intent savingIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(cacheName, cache); // Make instance available to the saver
        savingIntent.putExtra("com.Ixririx.mustafa.extra.FILENAME", cacheName);
        pendingSaveFilename = cacheName;
        // The time is taken before the saver starts. Changes made while the save runs are then
        // newer than the lastSavedTime that confirmation sets.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, savingIntent);
    }

    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for an empty name, and before anything has been registered, because the map
        // does not exist yet.
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            return cachesByName.get(filename);
        }
        return null;
    }

    private boolean mergeCache(String cacheName)
    {
        // Used for MERGE_AND_DELETE loads. The loaded map becomes current after absorbing the
        // previous one, its file is deleted and its registry entry dropped. It returns false, and
        // the caller broadcasts nothing, when there is no name, the name is current or no map is
        // registered.
        if ((cacheName == null) || (cacheName.length() <= 0))
            return false;
        // Without this check, the steps below would delete the file of the current name and remove
        // its registry entry.
        if (cacheName.equals(currentCacheName))
            return false;
        AudioCacheMap cacheToMerge = getCache(cacheName);
        if (cacheToMerge == null)
            return false;
        // Make sure the cache's listeners point to this service.
        cacheToMerge.deleteListener = deleteListener;
        // The adopted map then reports changes through this service, like maps built in
        // switchCache.
        cacheToMerge.statusListener = statusListener;
        // It's not necessary to merge two caches that are the same object.
        if (cacheToMerge != currentCache) {
            if (currentCache != null) // Merge existing cache first?
                cacheToMerge.merge(currentCache);
        }
        currentCache = cacheToMerge;
        // Re-register the merged cache under the current cache name
        registerCache(currentCacheName, currentCache);
        // Now that the cache's info is incorporated into the current cache, the file it was loaded from is redundant
        // so it should be deleted.
        File tempFile = getFileStreamPath(cacheName);
        String tempFileName = tempFile.getAbsolutePath();
        if (tempFile.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                // It's fine if the temp file could not be deleted.
                @Override
                public final void onDeleted(boolean deleted)
                {
                }
            });
            deleteTask.execute(tempFileName);
        }
        // This is the same preference flag that the loader receiver sets when a merge load finds
        // no file.
        markNotFound(this, cacheName);
        // Remove the incorporated map from the static collection, it is no longer needed
        if (cacheName != null && cacheName.length() > 0 && cachesByName != null) {
            cachesByName.remove(cacheName);
        }
        return true;
    }

    private void saveCurrentIfChanged()
    {
        // Does nothing when no status change or load is newer than the last confirmed save start.
        // startSave also skips an empty currentCacheName, so nothing is saved before switchCache
        // names the cache.
        if (hasUnsavedChanges()) {
            startSave(currentCacheName, currentCache);
        }
    }

    // Broadcast the notice that a url has been found already downloaded
    private void broadcastAlreadyInCache(String url, String toPath)
    {
        // Sent only by download() when the item is flagged cached and its file exists, in place of
        // starting FileDownloader.
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.ALREADY_IN_CACHE");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", url);
        downloadedIntent.putExtra("com.Ixririx.mustafa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * A change counts as unsaved when the last status change or load is newer than the start of
     * the last confirmed save. Both values are wall-clock milliseconds, so a change and a save in
     * the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        // For example, a save starts at 900, a status change comes at 950 and SAVED arrives later.
        // lastSavedTime becomes 900, which is less than 950, so the cache still counts as unsaved.
        return (lastChangeTime > lastSavedTime);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. PROGRESS sets the text and progress on this same builder, so the
        // next download() clears the text while the last progress values stay. Its channel id
        // matches the channel made in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void removePendingUrl(String url)
    {
        // The set is dropped once empty, so isPendingDownload can stop at the null check.
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    private void onDownloadComplete()
    {
        // Every showForegroundNotification call is matched by exactly one call here, either on an
        // early return in download() or when a receiver sees the tracked download end.
        --activeDownloads;
        if (activeDownloads > 0) // Still at least one download on top of the current one?
            return;
        // If more completions than starts arrive, the counter could go below zero, so it is reset
        // and the next download counts up from one again.
        activeDownloads = 0;
        // Changes are saved once the last download ends, and then the notification is removed with
        // the foreground state, since true is passed.
        saveCurrentIfChanged();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this service, so bound clients call its
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialised here because download() asks ConnectivityChecker.isConnected() before it
        // starts FileDownloader.
        ConnectivityChecker.init(this);
        // The field is static, so the path, "audio" under the app cache directory, applies to
        // every AudioCacheMap, including the one the field initializer built before onCreate ran.
        AudioCacheMap.cachePath = new File(getCacheDir(), "audio").getPath();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create a channel for the user's audio file save / download notification for API v26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The id has to match the "audio_cache" id the notification builder uses. Low
            // importance with lights, vibration and badge turned off keeps download notices quiet,
            // and VISIBILITY_SECRET hides them on the lock screen.
            String channelId = "audio_cache";
            int channelName = R.string.audio_manager_notification_channel;
            int channelImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, getString(channelName),
                    channelImportance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the static EMPTY instance so this service never attaches its listeners to an
        // object shared outside it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        // This completes the wiring the field initializer could not do.
        currentCache.statusListener = statusListener;
        // Check if downloaderReceiver is null and register it for local broadcasts if so
        if (downloaderReceiver == null)
        {
            // All four receivers are registered with LocalBroadcastManager, so they only get
            // broadcasts sent through that manager in this process.
            IntentFilter filter = new IntentFilter("com.Ixririx.mustafa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Ixririx.mustafa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Ixririx.mustafa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Ixririx.mustafa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Ixririx.mustafa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register to receive notification of downloaded, cancelled and error messages
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Check if saverReceiver is null and register it as a broadcast handler for this object if so
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Ixririx.mustafa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Ixririx.mustafa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Ixririx.mustafa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            pendingSaveFilename = ""; // Empty string means not currently saving
        }
        // Register for broadcasts that the loader is dealing with a cache
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Ixririx.mustafa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Ixririx.mustafa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Ixririx.mustafa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Ixririx.mustafa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            pendingLoadFilename = ""; // Empty string means not currently loading
        }
        // Register for broadcasts from the cache updater
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Ixririx.mustafa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Ixririx.mustafa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Ixririx.mustafa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save, so no late result can act on state
        // cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save is started after the saver receiver is gone, so this instance never handles
        // its SAVED result.
        saveCurrentIfChanged();
        if (currentCache != null) {
            // The map may still sit in the static registry, so its listeners are cleared and it no
            // longer calls back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Actions are compared by exact string, and an unknown action does nothing apart from the
        // return value.
        String action = intent.getAction();
        if (action.equals("com.Ixririx.mustafa.AudioCache.action.START")) {
        } else if (action.equals("com.Ixririx.mustafa.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
            // Without a cache name, the current cache name is used
            if (cacheName == null || cacheName.length() == 0)
                if (currentCacheName != null && currentCacheName.length() > 0)
                    cacheName = currentCacheName; // Save cache to the same name used earlier
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves every time. With
            // true, it saves only when hasUnsavedChanges() holds.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Ixririx.mustafa.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) // User doesn't require changes to be saved?
                saveCache(cacheName);
        } else if (action.equals("com.Ixririx.mustafa.AudioCache.action.LOAD_CACHE")) {
            String cacheName = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
            if (cacheName == null || cacheName.length() == 0)
                if (currentCacheName != null && currentCacheName.length() > 0)
                    cacheName = currentCacheName;
            // If both the extra and currentCacheName are empty, startLoad returns without doing
            // anything.
            startLoad(cacheName);
        }  else if (action.equals("com.Ixririx.mustafa.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.Ixririx.mustafa.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
            // OVERWRITE only decides whether download() skips items that are already cached.
            boolean overwriteIfCached = intent.getBooleanExtra("com.Ixririx.mustafa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Ixririx.mustafa.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.Ixririx.mustafa.extra.AUTOPLAY_INTENT");
            // The result of download() is not used, so offline or empty-URL requests end quietly
            // apart from the notification being shown briefly.
            download(url, overwriteIfCached, autoplay, playIntent);
        } else if (action.equals("com.Ixririx.mustafa.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
            deleteCached(url);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it until
        // another start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind for later binds, and that is not
        // overridden here.
        return true;
    }

    public void setItemValue(String url, int value)
    {
        // Like the wrappers below it, this does nothing while there is no current map, as after
        // onDestroy.
        if (currentCache != null)
            currentCache.setValue(url, value);
    }

    // Sets the value and download status of the item assigned to the given URL.
    public void setItemValueAndStatus(String url, int value, CacheStatus status)
    {
        if (currentCache != null)
            currentCache.setValueAndStatus(url, value, status);
    }

    public void setItemStatus(String url, CacheStatus status)
    {
        if (currentCache != null)
            currentCache.setStatus(url, status);
    }

    final void broadcastDownloaded(String url, String toPath)
    {
        // The DOWNLOADED broadcast carries the same FROM_URI and TO_PATH keys as the
        // ALREADY_IN_CACHE and DELETED broadcasts.
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", url);
        downloadedIntent.putExtra("com.Ixririx.mustafa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void switchCache(String filename, boolean isInitialCache)
    {
        // For a name not yet registered, a new map is registered and filled by a load. When that
        // load's LOADED result arrives for the now-current name, the receiver calls this again
        // with isInitialCache true, and the registered map is found and adopted.
        AudioCacheMap activeCache = getCache(filename); // Re-use an object if one had already been loaded from a file with that name
        if (activeCache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusListener;
            // Associate the filename associated with this cache with the new instance
            registerCache(filename, currentCache);
            // Registered before the load starts, so the name already resolves to this map while
            // the load is running.
            startLoad(filename);
        }
        else
        {
            // Make sure the cache's listeners point to this service.
            activeCache.deleteListener = deleteListener;
            activeCache.statusListener = statusListener;
            // Only this path passes the previous current map to merge(). Otherwise the previous
            // map is simply replaced, and it stays in the registry under its own name if it was
            // registered.
            if (isInitialCache)
            {
                if (currentCache != null) {
                    // Don't merge the cache with itself
                    if (activeCache != currentCache)
                        activeCache.merge(currentCache);
                }
            }
            currentCache = activeCache;
        }
        // The name is set on both paths. The loader receiver compares a LOADED result with this
        // field when deciding whether to switch.
        currentCacheName = filename;
    }

    // Save the current cache to the given file
    final void saveCache(String filename)
    {
        // Saving under a different name also registers the current map under that name through
        // startSave.
        startSave(filename, currentCache);
    }

    public boolean download(String url, boolean overwriteIfCached, boolean autoplay, PendingIntent playIntent)
    {
        // The pending check comes before the notification is shown, so a duplicate request neither
        // raises activeDownloads nor needs a matching completion.
        if (isPendingDownload(url)) // Already in queue to be downloaded?
            return true;
        // Show notification that download stage has begun
        NotificationCompat.Builder builder = getNotificationBuilder()
                .setContentText("");
        Notification notification = builder.build();
        showForegroundNotification(notification);
        // Every return after showForegroundNotification, except the hand-off to FileDownloader,
        // calls onDownloadComplete so the counter stays balanced. The hand-off is balanced later
        // by a receiver.
        if (currentCache == null || url == null || url.length() <= 0) {
            onDownloadComplete();
            return false;
        }
        // An item flagged cached whose file has disappeared falls through and is downloaded again.
        if (!overwriteIfCached && currentCache.isCached(url)) {
            String cachedPath = currentCache.getFilePath(url);
            File cachedFile = new File(cachedPath);
            if (cachedFile.exists()) {
                // Ensure fresh status
                currentCache.setStatus(url, CacheStatus.READY);
                // Forward to all listeners that this file was already downloaded
                broadcastAlreadyInCache(url, cachedPath);
                onDownloadComplete();
                return true;
            }
        }
        // When offline, the item's status is left unchanged and the call returns false after
        // releasing the notification.
        if (ConnectivityChecker.isConnected())
        {
            // Set the cache status to indicate that the file has been queued to download
            currentCache.setStatus(url, CacheStatus.QUEUED);
            String cachePath = currentCache.getCachePath();
            File cacheDir = new File(cachePath);
            // The result of mkdirs is ignored because the directory may already exist.
            cacheDir.mkdirs();
            // The destination path is stored in the map before the intent reads it back, so the
            // map and FileDownloader agree on where the file goes.
            String destinationPath = currentCache.makeFilePath(url);
            currentCache.setFilePath(url, destinationPath);
            Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
            fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", url);
            fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.TO_PATH",
                    currentCache.getFilePath(url));
            fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.ACCEPT_HEADER",
                    "audio/*");
            fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.AUTOPLAY", autoplay);
            // Receivers compare this name with currentCacheName when results arrive. If the cache
            // was switched meanwhile, the result is passed to AudioCacheUpdater for this file.
            fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.AUDIO_CACHE_FILENAME",
                    currentCacheName);
            long timestamp = System.currentTimeMillis();
            fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.TIMESTAMP", timestamp);
            if (playIntent != null) // Download is for auto-playback of a media item?
                fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.AUTOPLAY_INTENT", playIntent);
            // The overwrite request from the caller only decides the cache check above.
            // FileDownloader is always told to keep a file that already exists.
            boolean overwriteIfExists = false;
            fileDownloadIntent.putExtra("com.Ixririx.mustafa.extra.OVERWRITE",
                    overwriteIfExists);
            ArrayList<String> unacceptableContentTypes = new ArrayList<>();
            unacceptableContentTypes.add("text/html");
            fileDownloadIntent.putStringArrayListExtra(
                    "com.Ixririx.mustafa.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableContentTypes);
            startService(fileDownloadIntent);
            addPendingUrl(url); // To avoid redundant downloads before onDownloadComplete() has been broadcast
            return true;
        }
        onDownloadComplete();
        return false;
    }

    public String getCachePath()
    {
        // Returns an empty string when there is no current map.
        if (currentCache != null)
            return currentCache.getCachePath();
        return "";
    }

    // Start loading the cache with the given name from its file
    final void startLoad(String cacheName)
    {
        // Only one load is tracked. Starting another name replaces pendingLoadFilename, so a
        // failure of the earlier load is then ignored.
        if (cacheName == null || cacheName.length() <= 0)
            return;
        if (cacheName.equals(pendingLoadFilename)) // Already attempting to load this file?
            return;
        if (cacheName.equals(pendingSaveFilename)) { // Being saved? Load it once the save ends
            nextLoadFilename = cacheName;
            return;
        }
        Intent loadingIntent = new Intent(this, AudioCacheLoader.class);
        loadingIntent.putExtra("com.Ixririx.mustafa.extra.FILENAME", cacheName);
        pendingLoadFilename = cacheName;
        startService(loadingIntent);
        // When this load is the one that was postponed, it is cleared so the saver receiver does
        // not start it a second time.
        if (cacheName.equals(nextLoadFilename))
            nextLoadFilename = "";
    }

    // Report each successful cached file delete via broadcast
    final void broadcastDeleted(String url, String toPath)
    {
        // Sent for deletes started by deleteCached and for those the map reports through
        // deleteListener.
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", url);
        deletedIntent.putExtra("com.Ixririx.mustafa.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    // Set the cached flag for an item.
    public void setItemFlag(String url, boolean isFlagSet)
    {
        // Changes only the cached flag. Unlike deleteCached, it neither removes the file nor sets
        // a status.
        if (currentCache != null)
            currentCache.setCached(url, isFlagSet);
    }

    final void broadcastError()
    {
        // Carries no ERROR_MESSAGE extra, unlike broadcastErrorMessage.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.Ixririx.mustafa.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String filename, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.Ixririx.mustafa.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.Ixririx.mustafa.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }


    // Returns true if the URL is currently in the process of being downloaded.
    final boolean isPendingDownload(String url)
    {
        // A null URL is never treated as pending.
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    // Add the URL to the collection of files being downloaded so that duplicate downloads can be avoided.
    private void addPendingUrl(String url)
    {
        // ArraySet is created only when the first URL is added and is dropped again by
        // removePendingUrl once empty.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    // Convenience method for enqueue where only the URL needs to be specified.
    public boolean enqueueDownload(String url)
    {
        // Uses the same defaults that DOWNLOAD intents get when their extras are absent.
        boolean overwriteIfCached = false;
        boolean autoplay = false;
        PendingIntent playIntent = null;
        return download(url, overwriteIfCached, autoplay, playIntent);
    }

    // Remove the file that is referenced by the item, clear its cached flag and set its status to READY.
    public boolean deleteCached(String url)
    {
        // Returns false when there is no map, no URL, or the item is not flagged cached. Otherwise
        // it returns true before any file delete has finished.
        if ((currentCache == null) || (url == null) || (url.length() <= 0))
            return false;
        if (!currentCache.isCached(url))
            return false;
        final AudioCacheMap cache = currentCache; // onDestroy may null currentCache before the delete ends
        final String path = currentCache.getFilePath(url);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // Runs when the delete task ends. On success, it clears the flag, sets READY and
                // broadcasts DELETED. On failure, it sends an ERROR whose FILE extra is the URL
                // and leaves the item flagged cached.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success)
                    {
                        if (success) {
                            cache.setCached(url, false);
                            cache.setStatus(url, CacheStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            String errorMessage = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorMessage(url, errorMessage);
                        }
                    }
                });
                // The delete runs as a FileDeleteTask, and its result reaches the callback above.
                deleteTask.execute(path);
            } else { // No file present, only clear the cached flag
                currentCache.setCached(url, false);
                currentCache.setStatus(url, CacheStatus.READY);
            }
        }
        return true;
    }

    // Return the CacheItem object with the given url
    public CacheItem getItem(String url)
    {
        // Without a map, it returns CacheItem.empty() instead of null.
        if (currentCache != null)
            return currentCache.getItem(url);
        else
            return CacheItem.empty();
    }

    public boolean hasItem(String url)
    {
        // The three lookups below return false or an empty string when there is no current map.
        if (currentCache != null)
            return currentCache.contains(url);
        return false;
    }

    public boolean isCached(String url)
    {
        if (currentCache != null)
            return currentCache.isCached(url);
        return false;
    }

    public String getItemPath(String url)
    {
        if (currentCache != null)
            return currentCache.getFilePath(url);
        return "";
    }

    public String getItemName(String url)
    {
        if (currentCache != null)
            return currentCache.getFileName(url);
        return "";
    }

    // Returns the last component of the given path.
    static String getFileName(String url)
    {
        // Cuts the string at the last '/', or at the last '\\' only when there is no '/'. For
        // example, "a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", and "x/y\\z" gives "y\\z".
        // Null gives an empty string.
        if (url == null)
            return "";
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash < 0)
            lastSlash = url.lastIndexOf('\\');
        if (lastSlash >= 0) {
            url = url.substring(lastSlash + 1);
        }
        return url;
    }

    // Report each successful cache load operation via broadcast
    final void broadcastLoaded(String cacheName)
    {
        // Sent after a switch to the current name or after a successful merge.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.Ixririx.mustafa.extra.FILENAME", cacheName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    // Broadcast that a load or save was cancelled
    final void broadcastCancelled(String cacheName)
    {
        // Shared by load and save cancellations; the FILENAME extra is the only thing that tells
        // them apart.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.Ixririx.mustafa.extra.FILENAME", cacheName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * MERGE_AND_DELETE chooses between merging the loaded map into the current one and switching
     * to it. Merge loads never touch pendingLoadFilename, and their errors are not broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Ixririx.mustafa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    boolean mergeInsteadOfSwitch = intent.getBooleanExtra("com.Ixririx.mustafa.extra.MERGE_AND_DELETE", false);
                    if (mergeInsteadOfSwitch) {
                        // If mergeCache returns false, nothing is broadcast and the change time is
                        // left alone.
                        if (mergeCache(cacheName)) {
                            // Consider the current cache as having unsaved changes
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else {
                        // Loads for any name other than the current one are only registered by the
                        // loader, and end the pending load of that name.
                        if (cacheName.equals(currentCacheName)) {
                            // Passing true makes switchCache merge the map that was current while
                            // loading into the freshly loaded one.
                            switchCache(cacheName, true);
                            if (cacheName.equals(nextLoadFilename))
                                nextLoadFilename = "";
                            // Consider the current cache as having unsaved changes
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                            // The pending load is cleared only after the switch and the broadcast
                            // have been done.
                            pendingLoadFilename = "";
                        } else if (cacheName.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                    }
                }
            } else if ("com.Ixririx.mustafa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
                // Cancellations are reported only for the load being tracked.
                if (cacheName != null && cacheName.equals(pendingLoadFilename)) {
                    broadcastCancelled(cacheName);
                    pendingLoadFilename = "";
                }
            } else if ("com.Ixririx.mustafa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
                boolean mergeInsteadOfSwitch = intent.getBooleanExtra("com.Ixririx.mustafa.extra.MERGE_AND_DELETE", false);
                // When a merge load finds no file, the name is only flagged in preferences, with
                // no error broadcast and no change to the tracked load.
                if (mergeInsteadOfSwitch) {
                    // Remember in preferences that the cache with this filename was not found.
                    markNotFound(AudioCacheService.this, filename);

                } else
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            } else if ("com.Ixririx.mustafa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
                boolean mergeInsteadOfSwitch = intent.getBooleanExtra("com.Ixririx.mustafa.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored, and so are errors for names other than the
                // tracked load.
                if (!mergeInsteadOfSwitch && filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies to sendSetDownloaded. Apart from autoplay, only URLs still in pendingUrls
     * affect the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Ixririx.mustafa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Ixririx.mustafa.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Ixririx.mustafa.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Ixririx.mustafa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.Ixririx.mustafa.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                // A PendingIntent that was cancelled just skips playback, because
                                // the exception is caught and ignored.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // If the downloader receiver already removed the URL from pendingUrls, only
                    // the DOWNLOADED broadcast is sent and the counter is left as it is.
                    if (isPendingDownload(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        onDownloadComplete();
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.Ixririx.mustafa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Ixririx.mustafa.extra.KEY");
                // A cancellation or error only releases a download this service is tracking, and
                // the URL stays unmarked in any map.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingUrl(key);
                    onDownloadComplete();
                }
            } else if ("com.Ixririx.mustafa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Ixririx.mustafa.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingUrl(key);
                    onDownloadComplete();
                }
            }
        }
    }

    /**
     * Whether a result is for the current cache is decided by the file name carried in the intent
     * at the moment it arrives. Results for other caches still update the current map when it
     * holds the same URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.Ixririx.mustafa.extra.AUDIO_CACHE_FILENAME");
            // If there is no AUDIO_CACHE_FILENAME extra, the result counts as not for the current
            // cache.
            boolean isActiveCache = (cacheName != null && cacheName.equals(currentCacheName));
            if ("com.Ixririx.mustafa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActiveCache || currentCache.contains(url))) {
                    String path = intent.getStringExtra("com.Ixririx.mustafa.extra.TO_PATH");
                    currentCache.setStatus(url, CacheStatus.DOWNLOADING);
                    // Adding the URL here also covers downloads that were not started through
                    // download(), so a later request for it returns early.
                    addPendingUrl(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Ixririx.mustafa.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.Ixririx.mustafa.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.Ixririx.mustafa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isActiveCache || currentCache.contains(url)) {
                        String path = intent.getStringExtra("com.Ixririx.mustafa.extra.TO_PATH");
                        // The flag is set before the status, so listeners told of DOWNLOADED
                        // already see the item as cached.
                        currentCache.setCached(url, true);
                        currentCache.setStatus(url, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Ixririx.mustafa.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.Ixririx.mustafa.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before removePendingUrl, because that call clears the pending state
                        // this check needs.
                        boolean updateStatus = isActiveCache || isPendingDownload(url);
                        removePendingUrl(url);
                        broadcastDownloaded(url, path);
                        if (updateStatus) {
                            onDownloadComplete();
                        }
                    }
                    // This runs even when the current map was updated above, so the file the
                    // download belongs to also records it through AudioCacheUpdater.
                    if (!isActiveCache) {
                        String path = intent.getStringExtra("com.Ixririx.mustafa.extra.TO_PATH");
                        sendSetDownloaded(cacheName, url, path, intent);
                    }
                }
            } else if ("com.Ixririx.mustafa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActiveCache || currentCache.contains(url))) {
                    // Both default to 0, and setProgress(0, 0, false) shows no progress bar.
                    long downloadedAmount = intent.getLongExtra("com.Ixririx.mustafa.extra.PROGRESS_BYTES", 0L);
                    long totalAmount = intent.getLongExtra("com.Ixririx.mustafa.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.Ixririx.mustafa.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null)
                        filename = AudioCacheService.getFileName(toPath);
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalAmount, (int) downloadedAmount, false);
                    Notification notification = builder.build();
                    // Notifying with the foreground id updates the notification shown by
                    // showForegroundNotification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Ixririx.mustafa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActiveCache || currentCache.contains(url))) {
                    // The status is set to CANCELLED even for untracked results, which then return
                    // before the counter is touched.
                    currentCache.setStatus(url, CacheStatus.CANCELLED);
                    if (!isActiveCache && !isPendingDownload(url))
                        return;
                    removePendingUrl(url);
                    onDownloadComplete();
                }
            } else if ("com.Ixririx.mustafa.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.Ixririx.mustafa.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActiveCache || currentCache.contains(url))) {
                    currentCache.setStatus(url, CacheStatus.ERROR);
                    // An error with a message is broadcast with that message and no FILE extra;
                    // otherwise broadcastError is used.
                    String errorMessage = intent.getStringExtra("com.Ixririx.mustafa.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Ixririx.mustafa.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // The same rule as for cancellation: only results for the current cache or
                    // tracked URLs release the counter.
                    if (isActiveCache || isPendingDownload(url)) {
                        removePendingUrl(url);
                        onDownloadComplete();
                    }
                }
            }
        }
    }

    /**
     * Only results for the save being tracked are handled. Each of the three outcomes clears the
     * tracked save and then starts any postponed load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Ixririx.mustafa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // The save counts from when it started, so changes made while it ran still
                    // count as unsaved.
                    lastSavedTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Ixririx.mustafa.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Ixririx.mustafa.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before startLoad, because startLoad postpones any name equal to
                    // pendingSaveFilename and would otherwise postpone the waiting load again.
                    pendingSaveFilename = "";
                    if (nextLoadFilename != null && nextLoadFilename.length() > 0) {
                        startLoad(nextLoadFilename);
                        // Cleared even if startLoad returned early, for example because that name
                        // was already loading.
                        nextLoadFilename = "";
                    }
                }
            } else if ("com.Ixririx.mustafa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // lastSavedTime is left unchanged here, so the changes still count as unsaved
                    // and the next saveCurrentIfChanged tries again.
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (nextLoadFilename != null && nextLoadFilename.length() > 0) {
                        startLoad(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            } else if ("com.Ixririx.mustafa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // A failed save is reported with broadcastError, which carries neither the
                    // file name nor a message.
                    broadcastError();
                    pendingSaveFilename = "";
                    if (nextLoadFilename != null && nextLoadFilename.length() > 0) {
                        startLoad(nextLoadFilename);
                        nextLoadFilename = "";
                    }
                }
            }
        }
    }
}
