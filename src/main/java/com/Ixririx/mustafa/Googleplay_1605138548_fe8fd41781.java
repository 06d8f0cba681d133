/*
 * Opens the store page named by one string resource, choosing the store at run time. Amazon builds
 * get an Amazon query built from the sublink. Builds with a custom market use its link. All others
 * get a Google Play market URI, which is passed to openMarketLink together with a web URL.
 */
package com.Ixririx.mustafa;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1605138548_fe8fd41781 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1605138548_fe8fd41781_sublink);

		if (MarketLauncher.isAmazonBuild()) {
			String id = MarketLauncher.toAmazonQuery(sublink);
			// An empty id means no Amazon query could be derived from the sublink, so a short
			// toast is shown instead.
			if (id.length() > 0)
				MarketLauncher.openMarketLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (MarketLauncher.usesCustomMarket()) {
			String marketUriStr = MarketLauncher.getCustomMarketLink(context, sublink);
			// A null or empty custom link does nothing.
			if (marketUriStr != null && !marketUriStr.equals(""))
				MarketLauncher.openMarketLink(context, marketUriStr, marketUriStr);
		} else {
			String uriStr = "market://" + sublink;
			// A sublink starting with details? or developer? goes under the http apps path, one
			// starting with dev? under the https apps path, and anything else under the store
			// root.
			String webUrlStr = sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/";
			webUrlStr += sublink;
			MarketLauncher.openMarketLink(context, uriStr, webUrlStr);
		}
	}
}
