package com.Ixririx.mustafa;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Opens app store pages for the store this build is made for. */
public class MarketLauncher {
    /** This build is for Google Play: neither the Amazon store nor a custom market. */
    static final boolean AMAZON_BUILD = false;
    /**
     * Empty, so usesCustomMarket is false.
     */
    static final String CUSTOM_MARKET_LINK = "";

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static boolean usesCustomMarket() {
        return CUSTOM_MARKET_LINK.length() > 0;
    }

    /** The custom market's link for a store sublink. */
    public static String getCustomMarketLink(Context context, String sublink) {
        // Plain concatenation: the sublink is not encoded.
        return CUSTOM_MARKET_LINK + sublink;
    }

    /**
     * Turns a Google Play sublink into the query that follows "amzn://apps/": details?id=P gives
     * android?p=P, search?q=Q gives android?s=Q, anything else an empty string.
     */
    public static String toAmazonQuery(String sublink) {
        // The sublink's first part becomes the host: "details?id=x" has host "details".
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        // For example, "details?id=com.a.b" gives "android?p=com.a.b".
        if ("details".equals(uri.getHost()) && id != null)
            return "android?p=" + Uri.encode(id);
        String query = uri.getQueryParameter("q");
        if ("search".equals(uri.getHost()) && query != null)
            return "android?s=" + Uri.encode(query);
        return "";
    }

    /** Opens the store link, or the web link when no app handles it, or shows a toast when neither opens. */
    public static void openMarketLink(Context context, String uri, String webUri) {
        // The store link first, and the web link only when no app handles it.
        for (String link : new String[] { uri, webUri }) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Needed to start an activity from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next link
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
