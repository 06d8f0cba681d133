package com.Ixririx.mustafa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

// Reads a cache file of the app's files folder into a new AudioCacheMap and registers it with
// AudioCacheService under the file's name. Replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED,
// echoing the FILENAME and MERGE_AND_DELETE extras.
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread while onHandleIntent runs on the worker thread; volatile
     * so the worker sees it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        String filename = intent.getStringExtra("com.Ixririx.mustafa.extra.FILENAME");
        // Stays ERROR for any IOException other than a missing file, including a malformed line.
        String result = "ERROR";
        try {
            // A missing file throws FileNotFoundException, which replies FILE_NOT_FOUND rather
            // than ERROR.
            AudioCacheMap cache = read(getFileStreamPath(filename));
            // A cancelled load still reads the whole file but registers nothing.
            if (cancelled)
                result = "CANCELLED";
            else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every outcome sends exactly one reply, so a sender waiting on it always hears back.
        broadcast(this, "com.Ixririx.mustafa.AudioCacheLoader.broadcast." + result, intent);
    }

    // Reads a file written by AudioCacheSaver.write
    static AudioCacheMap read(File file) throws IOException
    {
        // Lines go in oldest first, so the last line ends up most recently used. With more lines
        // than the default size, the earliest items are dropped and, when cached, their files
        // deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            // A line that fromLine rejects ends the whole load, and nothing is returned.
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                cache.put(CacheItem.fromLine(line));
        }
        return cache;
    }

    // Sends a reply of the cache services, carrying the extras of the request
    static void broadcast(Context context, String action, Intent request)
    {
        Intent reply = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, or the reply does not match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras come back, so the receiver can tell which request this
        // answers.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
