package com.Ixririx.mustafa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the device has a connected network
public class ConnectivityChecker {
    /**
     * The application context, so keeping it does not hold an activity.
     */
    private static Context appContext;

    // Called where the app starts; keeps the application context for isConnected
    static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected()
    {
        // init must have run first, or appContext is null and this throws.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
