package com.Ixririx.mustafa;

import com.Ixririx.mustafa.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Map of audio URLs to their CacheItems, holding at most the size it is made with. Past that size
// the least recently used item is dropped, and the file of a dropped cached item is deleted.
public class AudioCacheMap {
    /**
     * Called after the delete of a dropped item's file is tried; deleted is false when the file
     * stayed.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    // Shared map that holds nothing: its size is 0, so every item put in it is dropped at once
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    // Folder of the cached files, set to a folder in the app's cache when AudioCacheService starts
    static String cachePath = "";

    FileDeleteListener deleteListener;
    CacheStatusListener statusListener;
    /**
     * Guarded by this map's lock; removeEldestEntry runs inside put and so under it too.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // Access order: get and put both move an entry to the end, while containsKey does not. The
        // eldest entry is thus the least recently used.
        boolean leastRecentlyUsedFirst = true;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, leastRecentlyUsedFirst) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Checked once after each insertion. With maxSize 0, the new item itself is the
                // eldest and is dropped.
                if (size() <= maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.cached) {
                    // The file goes even without a listener, under the map's lock and inside the
                    // put that caused the drop.
                    boolean deleted = new File(item.filePath).delete();
                    FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(item.url, item.filePath, deleted);
                }
                // The item leaves the map even when its file could not be deleted.
                return true;
            }
        };
    }

    // The item for the URL, made when absent
    private CacheItem itemFor(String url)
    {
        // Callers hold the lock. An existing item is moved to most recently used.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            // This put may drop the eldest item. In a map of size 0, that is this item, so changes
            // made through it are not kept.
            items.put(url, item);
        }
        return item;
    }

    // Items in order of use, the least recently used first
    synchronized List<CacheItem> items()
    {
        // A copy, so callers can iterate while other threads change the map.
        return new ArrayList<>(items.values());
    }

    synchronized void put(CacheItem item)
    {
        // Replaces any item with the same URL without deleting that item's file.
        items.put(item.url, item);
    }

    // Adds the other map's items; for a URL that both hold, the other's item wins
    public void merge(AudioCacheMap other)
    {
        // Each put takes the lock on its own, so another thread can see a half-done merge. The
        // other's items become the most recently used and may push out this map's eldest.
        for (CacheItem item : other.items())
            put(item);
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // An absent URL gives a new item each time: not cached, path "", status READY. Changes to
        // it are not kept.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String url)
    {
        // Counts as a use of the item, as getItem moves it to the end.
        return getItem(url).cached;
    }

    public String getFilePath(String url)
    {
        return getItem(url).filePath;
    }

    public String getFileName(String url)
    {
        return AudioCacheService.getFileName(getFilePath(url));
    }

    public synchronized void setFilePath(String url, String path)
    {
        itemFor(url).filePath = path;
    }

    // The path in the cache folder for the URL's file, named after the URL's last part
    public String makeFilePath(String url)
    {
        return new File(getCachePath(), AudioCacheService.getFileName(url)).getPath();
    }

    public String getCachePath()
    {
        return cachePath;
    }

    public synchronized void setCached(String url, boolean cached)
    {
        itemFor(url).cached = cached;
    }

    public synchronized void setValue(String url, int value)
    {
        itemFor(url).value = value;
    }

    // Reports to statusListener when the status differs from the item's last one
    public void setStatus(String url, CacheStatus status)
    {
        CacheStatus lastStatus;
        synchronized (this) {
            CacheItem item = itemFor(url);
            lastStatus = item.status;
            item.status = status;
        }
        // Called outside the lock. Setting the same status again reports nothing.
        CacheStatusListener listener = statusListener;
        if (listener != null && lastStatus != status)
            listener.onStatusChanged(url, status);
    }

    public void setValueAndStatus(String url, int value, CacheStatus status)
    {
        // Two separate locks, so another thread may see the new value before the new status.
        setValue(url, value);
        setStatus(url, status);
    }
}
