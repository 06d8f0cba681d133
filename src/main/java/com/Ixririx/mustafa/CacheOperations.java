/*
 * Declares per-URL operations on a cache's items: starting or queueing a download, deleting a
 * cached file, reading an item's state, path and name, and setting its value, status and flag,
 * plus the cache folder's path.
 */
package com.Ixririx.mustafa;

import android.app.PendingIntent;

import com.Ixririx.mustafa.CacheItem.CacheStatus;

// The item calls that AudioCacheService offers to bound clients
public interface CacheOperations {
    boolean download(String url, boolean overwriteIfCached, boolean autoplay, PendingIntent playIntent);

    boolean enqueueDownload(String url);

    boolean deleteCached(String url);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isCached(String url);

    String getItemPath(String url);

    String getItemName(String url);

    String getCachePath();

    void setItemValue(String url, int value);

    void setItemValueAndStatus(String url, int value, CacheStatus status);

    void setItemStatus(String url, CacheStatus status);

    void setItemFlag(String url, boolean isFlagSet);
}
