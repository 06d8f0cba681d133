package com.Ixririx.mustafa;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

// Writes the AudioCacheMap registered under FILENAME to that file in the app's files folder.
// Replies SAVED, ERROR or CANCELLED, echoing FILENAME.
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheUpdater through showNotification, so both services show one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // Started as a foreground service, so it shows a notification on the "audio_cache" channel
    static void showNotification(Service service)
    {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save).setOngoing(true).build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before the first intent is handled, so the service is in the foreground while it
        // writes.
        showNotification(this);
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
        // Null when nothing is registered under the name, which replies ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cancelled)
            result = "CANCELLED";
        else if (cache != null) {
            try {
                write(cache, getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheLoader.broadcast(this, "com.Ixririx.mustafa.AudioCacheSaver.broadcast." + result, intent);
    }

    // One line an item, the least recently used first, so that reading it back keeps their order.
    // The file is replaced only once it is whole.
    static void write(AudioCacheMap cache, File file) throws IOException
    {
        File partFile = new File(file.getPath() + ".part");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(partFile), "UTF-8")) {
            // items() is a copy, so the map can change while this writes without breaking the
            // loop.
            for (CacheItem item : cache.items())
                writer.write(item.toLine() + "\n");
        }
        // The old file stays until the rename, so a reader never sees a half-written cache file.
        if (!partFile.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }
}
