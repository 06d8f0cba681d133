/*
 * Robolectric tests for a grid that picks its column count from its laid-out width, the activity
 * teardown that drops the grid's adapter, the Glide setup, and store links that fall back from a
 * market URI to a web URL to a toast. The columns helper fills the controller, view and screen
 * fields, which each grid test reads afterwards, so it must run before those fields are used.
 */
package com.Ixririx.mustafa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndStoreTest {
    /**
     * Controller of the latest activity built by columns, kept so a test can drive its lifecycle
     * to destroy.
     */
    ActivityController<Activity> controller;
    DetachingRecyclerView view;
    /**
     * Window width in pixels, used as the unit for the grid's requested width.
     */
    int screen;

    /** Lays out a grid of the given width (0: the whole window) and returns its column count. */
    int columns(int screens) {
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        screen = DisplayUtils.getScreenWidth(activity);
        view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Three bare View items give the layout something to lay out.
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return new RecyclerView.ViewHolder(new View(p.getContext())) {}; }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {}
            public int getItemCount() { return 3; }
        });
        if (screens == 0) {
            activity.setContentView(view);
        } else {
            FrameLayout frame = new FrameLayout(activity);
            // The grid is given screens times the window width, so with 3 and a window of W pixels
            // it gets 3W.
            frame.addView(view, new FrameLayout.LayoutParams(screens * screen, ViewGroup.LayoutParams.MATCH_PARENT));
            activity.setContentView(frame);
        }
        // Running the queued main-looper work lets layout happen, so the span count reflects the
        // measured width.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridTakesColumnsFromLaidOutWidthAndDropsAdapterOnDestroy() {
        assertEquals(2, columns(0));
        assertEquals(screen, view.getWidth());
        int wide = columns(3);
        assertEquals(3 * screen, view.getWidth());
        // Two columns across the window scale to six across three windows, each column still half
        // a window wide.
        assertEquals(6, wide); // columns of 3 screens / 6, as wide as screen / 2
        assertNotNull(view.getAdapter());
        controller.pause().stop().destroy();
        // The adapter is gone only after destroy, shown by the non-null check before it.
        assertNull(view.getAdapter());
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitGridKeepsMinimumColumns() {
        // In portrait the grid stays at two columns even three windows wide.
        assertEquals(2, columns(3));
        assertEquals(3 * screen, view.getWidth());
    }

    @Test
    public void glideUsesManifestModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is read by reflection; the test name ties it to a module declared in
        // the manifest.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    static void handle(Application app, String scheme) {
        // A package named per scheme lets the http and market viewers be registered side by side.
        ComponentName c = new ComponentName("store." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    static Uri opened(Application app) {
        new Googleplay_1605138548_fe8fd41781().runIntent(app);
        // Null means the launcher started no activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null)
            return null;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    @Test
    public void storeLinkFallsBackFromMarketToWebToToast() {
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, starting an unresolvable intent throws instead of being recorded,
        // which forces the fallback path.
        shadowOf(app).checkActivities(true);
        assertNull(opened(app));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        handle(app, "http");
        assertEquals("http://play.google.com/store/apps/details?id=com.Ixririx.mustafa", opened(app).toString());
        // Handlers accumulate on the shared application, so here both schemes resolve and the
        // market URI wins.
        handle(app, "market");
        assertEquals("market://details?id=com.Ixririx.mustafa", opened(app).toString());
    }

    @Test
    public void amazonQueryFromSublink() {
        assertEquals("android?p=com.Ixririx.mustafa", MarketLauncher.toAmazonQuery("details?id=com.Ixririx.mustafa"));
        assertEquals("android?s=quran", MarketLauncher.toAmazonQuery("search?q=quran"));
        // A sublink that is neither details nor search maps to an empty query.
        assertEquals("", MarketLauncher.toAmazonQuery("dev?id=1"));
    }
}
