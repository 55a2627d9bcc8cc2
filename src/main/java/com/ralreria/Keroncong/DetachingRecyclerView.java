/*
 * A RecyclerView that sets its adapter to null and recycles its existing views once it leaves its
 * window, so it needs a new adapter if it is attached again.
 */
package com.ralreria.Keroncong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The superclass detach runs first, before the adapter is swapped out.
		super.onDetachedFromWindow();
		// Release the adapter so its views are detached along with this view
		swapAdapter(null, true);
	}
}
