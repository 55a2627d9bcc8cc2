package com.ralreria.Keroncong;

final class ViewAttrs {
	private ViewAttrs() {}

	static final class Styleable {
		/** Indexes: 0 fitDirection flags, 1 heightRatio, 2 ratioView, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {}
	}
}
