package com.ralreria.Keroncong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the dashboard and the audio screens: content-view hook, action bar with Up, toolbar
 * swatch callback and the options-menu helper.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a theme family is the app's; the app's family is "material".
	 */
	public static class ThemeHelper {
		private static final String THEME_FAMILY = "material";

		public ThemeHelper() {
		}

		public boolean isReachable(Context context, String themeName) {
			return THEME_FAMILY.equalsIgnoreCase(themeName);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkState.init(getApplicationContext());
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled())
				actionBar.show();
			else
				actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The swatch is handed over here, not in onCreate: the subclasses inflate their views after
	 * super.onCreate returns.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setContentView() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** No analytics here: the value is unused. */
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** No analytics here: the value is unused. */
	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** -1 means no colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes to the first parent class that resolves and is not this one, else finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);

		for (String className : getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(this, className);
			if (!className.equals(getClass().getName()) && intent.resolveActivity(getPackageManager()) != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				return true;
			}
		}
		finish();
		return true;
	}
}
