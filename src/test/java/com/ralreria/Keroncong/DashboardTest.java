/*
 * Checks the launcher screen: title, header image, the list of five audio screens plus a store
 * entry, the store link's fallback from the market address to the web address, and how the header
 * image measures against its image ratio. Each test launches the activity through the same
 * launcher intent the system would resolve.
 */
package com.ralreria.Keroncong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private DashboardActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The launcher intent must resolve to DashboardActivity before it is built.
		assertEquals(DashboardActivity.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		return Robolectric.buildActivity(DashboardActivity.class, main).setup().get();
	}

	private static ListView list(DashboardActivity dashboard) {
		return (ListView) dashboard.findViewById(R.id.dashboard_list);
	}

	@Test
	public void showsHeaderAndEntriesThatStartTheScreens() {
		DashboardActivity dashboard = launch();
		assertEquals(app.getString(R.string.app_name), dashboard.getTitle().toString());
		View root = ((android.view.ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
		// The content view's root is the custom layout class itself, not a plain LinearLayout.
		assertEquals(MaxTextureSizeLinearLayout.class, root.getClass());
		AspectRatioImageView header = (AspectRatioImageView) dashboard.findViewById(R.id.dashboard_header);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(48, header.getDrawable().getIntrinsicWidth());

		ListView list = list(dashboard);
		String[] screens = { "Audio322026", "Audio322028", "Audio322032", "Audio322033", "Audio322034" };
		// Six entries: the five screens, then the store link at position 5.
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// Each entry's title comes from the string named after its screen plus
			// "_activity_title".
			int title = app.getResources().getIdentifier(screens[i] + "_activity_title", "string", app.getPackageName());
			assertEquals(app.getString(title), list.getAdapter().getItem(i));
			list.performItemClick(null, i, i);
			assertEquals("com.ralreria.Keroncong." + screens[i],
					shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(app.getString(R.string.dashboard_store_link), list.getAdapter().getItem(5));
	}

	@Test
	public void storeEntryOpensTheMarketElseTheWebAddress() {
		// With activity checking on, an intent that no activity resolves cannot start, so the
		// first click opens nothing and shows the toast.
		shadowOf(app).checkActivities(true);
		DashboardActivity dashboard = launch();
		String market = "market://details?id=com.ralreria.Keroncong";
		String web = "http://play.google.com/store/apps/details?id=com.ralreria.Keroncong";

		list(dashboard).performItemClick(null, 5, 5);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		// The web address is made resolvable first, so the click falls back to it; once the market
		// address also resolves, it is the one opened.
		for (String uri : new String[] { web, market }) {
			ResolveInfo viewer = new ResolveInfo();
			viewer.activityInfo = new android.content.pm.ActivityInfo();
			viewer.activityInfo.packageName = "viewer";
			viewer.activityInfo.name = "viewer.View";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), viewer);
			list(dashboard).performItemClick(null, 5, 5);
			assertEquals(uri, shadowOf(dashboard).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void headerMeasuresToTheImageRatio() {
		DashboardActivity dashboard = launch();
		AspectRatioImageView header = (AspectRatioImageView) dashboard.findViewById(R.id.dashboard_header);
		// a ratio view that is no ancestor leaves the size to the image alone
		AspectRatioImageView unconstrained = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitDirection, "width").addAttribute(R.attr.ratioView, "@id/dashboard_list")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		((android.view.ViewGroup) dashboard.findViewById(android.R.id.content)).addView(unconstrained);
		for (AspectRatioImageView view : new AspectRatioImageView[] { header, unconstrained }) {
			// A 60×30 image at an exact width of 300 gives 300 × 30 / 60 = 150 as the height, for
			// the header and the unconstrained view alike.
			view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888)));
			view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			assertEquals(300, view.getMeasuredWidth());
			assertEquals(150, view.getMeasuredHeight());
		}
	}
}
