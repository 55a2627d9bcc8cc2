package com.ralreria.Keroncong;

import android.content.Context;
import android.widget.Toast;

public class Market248489 {
	public void runIntent(Context context) {
		String subLink =  context.getApplicationContext().getResources().getString(R.string.Market248489_sublink);

		if (MarketHelper.isAmazon()) {
			String id = MarketHelper.lookupAmazonId(subLink);
			// An empty id means the lookup found nothing, so a toast is shown instead.
			if (id.length() > 0) {
				String marketUri = "amzn://apps/" + id;
				String backupUrl = "http://www.amazon.com/gp/mas/dl/" + id;
				MarketHelper.openLink(context, marketUri, backupUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.hasAlternateStore()) {
			String resolved = MarketHelper.resolveStoreLink(context, subLink);
			// A null or empty result opens nothing and shows no message.
			if (resolved != null && !resolved.equals(""))
				MarketHelper.openLink(context, resolved, resolved);
		} else {
			String marketUri = "market://" + subLink;
			String backupUrl;

			// For example, "details?id=x" falls back to the store's apps web path. "dev?" uses the
			// same path over https. Any other prefix, such as "search?q=y", goes directly under
			// the store root.
			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
				backupUrl = "http://play.google.com/store/apps/" + subLink;
			else if (subLink.startsWith("dev?"))
				backupUrl = "https://play.google.com/store/apps/" + subLink;
			else
				backupUrl = "http://play.google.com/store/" + subLink;

			MarketHelper.openLink(context, marketUri, backupUrl);
		}
	}
}
