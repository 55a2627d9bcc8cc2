package com.ralreria.Keroncong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attributes as style ids, themed contexts and colours.
 */
public final class ThemeAttrs {
	private ThemeAttrs() {}

	/** Style id named by a theme attribute, 0 if unset. */
	static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	static Context resolveTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** Primary text colour of a themed context. */
	static int themeColor(Context themed) {
		return color(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/** Colour of inactive icons: the secondary text colour, else the accent at alpha 0x8A. */
	static int blend(Context themed, int accent) {
		return color(themed, android.R.attr.textColorSecondary, (accent & 0x00FFFFFF) | 0x8A000000);
	}

	/** Colour of a theme attribute, 0 if unset. */
	static int resolveColor(Context context, int attr) {
		return color(context, attr, 0);
	}

	private static int color(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
