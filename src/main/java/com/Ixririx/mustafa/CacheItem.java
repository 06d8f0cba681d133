package com.Ixririx.mustafa;

import java.io.IOException;

// One entry of an AudioCacheMap: the URL it is kept under, where its file goes, and its state
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The key the item is held under in its map, so it never changes.
     */
    final String url;
    String filePath = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int value;

    CacheItem(String url)
    {
        this.url = url;
    }

    // An item that belongs to no cache, returned where no item is held
    static CacheItem empty()
    {
        return new CacheItem("");
    }

    // One line of a cache file: URL, path, cached flag, status and value, separated by tabs
    String toLine()
    {
        // A tab or line break in the URL or path would break the line, and fromLine would then
        // reject it.
        return url + "\t" + filePath + "\t" + cached + "\t" + status.name() + "\t" + value;
    }

    static CacheItem fromLine(String line) throws IOException
    {
        // Limit -1 keeps trailing empty fields. For example, "u\t\ttrue\tREADY\t0" gives five
        // fields with an empty path.
        String[] fields = line.split("\t", -1);
        try {
            CacheItem item = new CacheItem(fields[0]);
            item.filePath = fields[1];
            // Any text but "true", in any case, gives false without an error.
            item.cached = Boolean.parseBoolean(fields[2]);
            item.status = CacheStatus.valueOf(fields[3]);
            item.value = Integer.parseInt(fields[4]);
            // More than five fields, as from a tab inside a path, is also rejected.
            if (fields.length == 5)
                return item;
        } catch (RuntimeException e) { // Too few fields, or a status or value that does not parse
        }
        throw new IOException("Not a cache line: " + line);
    }
}
