/*
 * A LinearLayout that stores the hardware canvas's maximum bitmap width and height in the static
 * TextureLimits fields.
 */
package com.ralreria.Keroncong;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	// Records the canvas's maximum bitmap size on the first draw, then stops drawing
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default, so drawing must be turned on for the limits to be
		// read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Only a hardware-accelerated canvas on API 14+ is read. Otherwise TextureLimits is left
		// as it was.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// This runs even when nothing was recorded, so a software first draw means the limits are
		// never taken.
		setWillNotDraw(true);
	}
}
