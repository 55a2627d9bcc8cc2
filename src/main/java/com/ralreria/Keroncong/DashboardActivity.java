/*
 * Builds six list labels from ENTRY_TITLES and opens the matching target when a row is tapped. The
 * row position is the index into both arrays. Rows 0 to 4 open the class at that index in
 * SCREEN_CLASSES. Row 5 lies past that array, so it opens the store link. Navigation happens only
 * inside the Runnable handed to the interstitial helper.
 */
package com.ralreria.Keroncong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: the five audio screens and the store link. Every entry runs through the
 * interstitial helper. The root of Up navigation.
 */
public class DashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	private static final Class<?>[] SCREEN_CLASSES = {
			Audio322026.class,
			Audio322028.class,
			Audio322032.class,
			Audio322033.class,
			Audio322034.class };

	/**
	 * Order here is the row order. The first five entries line up by index with SCREEN_CLASSES,
	 * and the sixth, which has no class, is the store entry.
	 */
	private static final int[] ENTRY_TITLES = {
			R.string.Audio322026_activity_title,
			R.string.Audio322028_activity_title,
			R.string.Audio322032_activity_title,
			R.string.Audio322033_activity_title,
			R.string.Audio322034_activity_title,
			R.string.dashboard_store_link };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		String[] labels = new String[ENTRY_TITLES.length];
		for (int i = 0; i < labels.length; i++)
			labels[i] = getString(ENTRY_TITLES[i]);

		ListView list = findViewById(R.id.dashboard_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void setContentView() {
		// The layout must hold dashboard_list, because onCreate looks it up right after
		// super.onCreate.
		setContentView(R.layout.dashboard);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		AdManager.getInterstitialHelper().show(this, new Runnable() {
			@Override
			public void run() {
				// For example, position 5 fails this test and falls to the store link. position is
				// final so the callback can still read it after the ad.
				if (position < SCREEN_CLASSES.length)
					startActivity(new Intent(DashboardActivity.this, SCREEN_CLASSES[position]));
				else
					new Market248489().runIntent(DashboardActivity.this);
			}
		});
	}
}
