package com.Ixririx.mustafa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the app under Robolectric, as a new process: starts the services that
 * intents name, runs what they start and stops until the app is idle, and records every local
 * broadcast of the app in order.
 */
class AndroidHost {
    /**
     * Every sender and name pair below is listened for. Any other broadcast is not recorded.
     */
    private static final String[] SENDERS = { "com.Ixririx.mustafa.AudioCache", "com.Ixririx.mustafa.FileDownloader",
            "com.Ixririx.mustafa.AudioCacheLoader", "com.Ixririx.mustafa.AudioCacheSaver",
            "com.Ixririx.mustafa.AudioCacheUpdater", "com.example.player.Audioplayer_1605138547_4c5dac6752.PlaylistManager" };
    private static final String[] BROADCASTS = { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "PROGRESS",
            "DOWNLOADED", "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR", "PLAYLIST_LOADED",
            "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * In the order received, across all senders.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id given to each running service, so stopSelf(id) can be matched to the
     * newest start.
     */
    private final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    /**
     * Threads of destroyed IntentServices. An intent being handled still runs after destroy, and
     * idle waits for it.
     */
    private final List<Thread> endingWorkers = new ArrayList<>();
    private final AtomicInteger runningTasks = new AtomicInteger();

    AndroidHost() {
        // A new process: no statics left from an earlier one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Drops caches registered by an earlier host.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String sender : SENDERS)
            for (String broadcast : BROADCASTS)
                filter.addAction(sender + ".broadcast." + broadcast);
        // Replies carry CATEGORY_DEFAULT. Without it here, none would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // AsyncTasks run on threads of their own, counted so that idle waits for them
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            }).start();
        });
    }

    /** Delivers the intent to its service, creating the service first if it is not running. */
    void start(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = running(intent);
        // running puts 0 for a new service, so its first start id is 1.
        int startId = lastStartIds.get(component) + 1;
        lastStartIds.put(component, startId);
        ShadowService shadow = shadowOf(controller.get());
        // Cleared so that a stopSelf from an earlier start is not taken for one from this start.
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        // The check below relies on stopSelf(int) changing this id and stopSelf() leaving it.
        int lastStopSelfId = shadow.getStopSelfId();
        controller.withIntent(intent).startCommand(0, startId);
        // stopSelf() with no id stops the service at once, dropping the intents it has queued
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStopSelfId)
            destroy(component);
    }

    /** The service, bound through the LocalBinder it returns from onBind. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // Only for a service whose onBind returns a LocalBinder of T; any other binder throws
        // ClassCastException.
        return ((LocalBinder<T>) running(intent).get().onBind(intent)).getService();
    }

    // The intent's service, created first if it is not running
    private ServiceController<? extends Service> running(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                // create runs onCreate before the first start or bind.
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(component, controller);
            lastStartIds.put(component, 0);
        }
        return controller;
    }

    private void destroy(ComponentName component) {
        ServiceController<? extends Service> controller = services.remove(component);
        if (controller == null)
            return;
        Looper worker = workerOf(controller.get());
        // Kept before destroy, which quits the looper while its thread may still finish the
        // current intent.
        if (worker != null)
            endingWorkers.add(worker.getThread());
        controller.destroy();
    }

    private static Looper workerOf(Service service) {
        return service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
    }

    /** Runs every service that the app starts or stops, until nothing is left to do. */
    void runUntilIdle() {
        // Gives up after 60 seconds with an AssertionError.
        long deadline = System.currentTimeMillis() + 60000;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            // Runs posted main-thread work, such as onPostExecute and broadcast delivery.
            mainLooper.idle();
            Intent started = shadowOf(app).getNextStartedService();
            Intent stopped = shadowOf(app).getNextStoppedService();
            // One start or stop per pass, so each step's effects run before the next is taken.
            if (started != null)
                start(started);
            else if (stopped != null)
                destroy(stopped.getComponent());
            else if (!destroySelfStopped() && isIdle())
                return;
            try {
                // Gives worker and task threads time to move on.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The app did not become idle");
    }

    // A service that called stopSelf with its last start id is destroyed
    private boolean destroySelfStopped() {
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> entry : services.entrySet()) {
            ShadowService shadow = shadowOf(entry.getValue().get());
            // Only the last start id counts, as on Android. A stop for an earlier start leaves a
            // service with queued intents running.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
                destroy(entry.getKey());
                return true;
            }
        }
        return false;
    }

    private boolean isIdle() {
        for (ServiceController<? extends Service> controller : services.values()) {
            Looper worker = workerOf(controller.get());
            // A worker looper with queued intents means work is left.
            if (worker != null && !shadowOf(worker).isIdle())
                return false;
        }
        endingWorkers.removeIf(thread -> !thread.isAlive());
        return endingWorkers.isEmpty() && runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The broadcasts recorded so far with the given action, ending in ".broadcast." + name. */
    List<Intent> broadcasts(String sender, String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(sender + ".broadcast." + name))
                found.add(intent);
        return found;
    }
}
