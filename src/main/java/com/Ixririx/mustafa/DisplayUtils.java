package com.Ixririx.mustafa;

import android.content.Context;
import android.content.res.Configuration;

/** Facts about the screen that layouts need. */
public class DisplayUtils {

    public static boolean isLandscape(Context context) {
        // A square or undefined orientation counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
