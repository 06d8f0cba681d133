package com.Ixririx.mustafa;

import android.app.IntentService;
import android.content.Intent;

import com.Ixririx.mustafa.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

// Records a finished download (KEY, at PATH) in the cache file AUDIO_CACHE_FILENAME, which need
// not be the current cache, and saves that file. Replies SAVED, ERROR or CANCELLED with the
// extras it was given.
public class AudioCacheUpdater extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cacheName = intent.getStringExtra("com.Ixririx.mustafa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Ixririx.mustafa.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map, else the file, else a new map
            File file = getFileStreamPath(cacheName);
            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
            // A map read from the file here is not registered, so the change reaches only the
            // file.
            if (cache == null)
                cache = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Each setter makes the item when the key is absent. That can drop the map's eldest
            // item and delete its file.
            cache.setFilePath(key, intent.getStringExtra("com.Ixririx.mustafa.extra.PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            // A cancel comes after the item changed. A registered map keeps the change though the
            // file is not saved.
            if (cancelled)
                result = "CANCELLED";
            else {
                AudioCacheSaver.write(cache, file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.broadcast(this, "com.Ixririx.mustafa.AudioCacheUpdater.broadcast." + result, intent);
    }
}
