package com.Ixririx.mustafa;

import com.Ixririx.mustafa.CacheItem.CacheStatus;

// Told by AudioCacheMap each time the status of one of its items changes
public interface CacheStatusListener {
    /**
     * AudioCacheMap.setStatus passes the item's URL here, despite the parameter name.
     */
    void onStatusChanged(String filename, CacheStatus status);
}
