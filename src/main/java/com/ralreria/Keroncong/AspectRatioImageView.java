package com.ralreria.Keroncong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view which can always maintain the aspect ratio. This is achieved by 
 * measuring size of the displayed image and using a specific view's dimensions.
 */
public class AspectRatioImageView extends ImageView 
{
	/**
	 * Set from bit flags: bit 0x1 fits width, bit 0x2 fits height. An attribute value of 3 fits
	 * both, and the default 0 fits neither.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) 
	{
		super(context, attrs, defaultStyle);
		
		// Retrieve the styled attributes (if any)
		final TypedArray styleAttributes = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

		// Do we fit Widths, Heights or both? 
		int fitDirections = styleAttributes.getInt(R.styleable.AspectRatioImageView_fitDirection, 0);
		this.fitWidth = (fitDirections & 0x1) == 0x1;
		this.fitHeight = (fitDirections & 0x2) == 0x2;
		
		// Get the explicit view ID
		this.ratioViewId = styleAttributes.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		
		// Get the explicitly specified ratios (if any)
		this.widthRatio = styleAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		// Both ratios default to 1.0. The ancestor constraint in onMeasure is skipped when both
		// stay 1.0, even if a view ID is given.
		this.heightRatio = styleAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// We can discard now
		styleAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Allow for padding if any
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		
		// These sizes exclude padding. Padding is added back only when the final measure specs are
		// built.
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// Do we have an explicit view to constrain our size to?
		if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Find the correct view by going up through our ancestor view hierarchy
			// and searching for the first view with an ID that matches
			View scanParent = getParent() instanceof View ? (View)getParent() : null;
			while (scanParent != null)
			{
				if (scanParent.getId() == ratioViewId)
				{
					// Got it, constrain our width and height as necessary (note that the paddings etc 
					// are sized at 1:1, regardless of any ratios etc that are applied later)
					ViewGroup.LayoutParams lp = scanParent.getLayoutParams();
					if (lp != null)
					{
						// A positive layout width is used first. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured width, which may still be 0.
						// Example: lp.width 400, widthRatio 0.5, paddingX 20 gives w = 180.
						double w = lp.width > 0 
								? 
								lp.width * widthRatio - paddingX // We inflated this with padding too, take it out again fully
								:
								scanParent.getMeasuredWidth() * widthRatio - paddingX;
						double h = lp.height > 0 
								? 
								lp.height * heightRatio - paddingY // We inflated this with padding too, take it out again fully 
								: 
								scanParent.getMeasuredHeight() * heightRatio - paddingY;
						
						// Only treat it as being fixed if it's computed to a positive size
						if (h > 0 && heightSize > h)
						{
							// The ancestor can only shrink the available size, never enlarge it.
							heightSize = h;
						}
						if (w > 0 && widthSize > w)
						{
							widthSize = w;
						}
					}
					
					// Stop at the first matching view
					break;
				}
				
				// The walk ends at the root, whose parent is not a view
				scanParent = scanParent.getParent() instanceof View ? (View)scanParent.getParent() : null;
			}
		}

		// Without a drawable there is no aspect ratio, so default measuring applies.
		Drawable d = getDrawable();
		if (d == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (fitWidth && fitHeight)
		{
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();
			// A drawable without an intrinsic size reports -1. This guard also prevents dividing
			// by zero below.
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// The smaller scale keeps the image inside both limits. Example: 300x300 available,
			// intrinsic 600x400 gives min(0.5, 0.75) = 0.5, so 300x200 plus padding. The +0.5
			// rounds when cast to int.
			double scale = Math.min(Math.abs(widthSize / intrinsicWidth), Math.abs(heightSize / intrinsicHeight));
			widthSize = intrinsicWidth * scale + 0.5 + paddingX;
			heightSize = intrinsicHeight * scale + 0.5 + paddingY;
					
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)(widthSize), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int)(heightSize), MeasureSpec.EXACTLY)
					);
		} 
		else if (fitWidth)
		{
			double intrinsicWidth = d.getIntrinsicWidth();
			if (intrinsicWidth <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
	
			// Keep the given width, derive the height from it
			heightSize = widthSize * d.getIntrinsicHeight() / intrinsicWidth + 0.5;
					
			// The width spec is passed on unchanged. A width reduced by the ancestor only affects
			// the derived height.
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int)(heightSize) + paddingY, MeasureSpec.EXACTLY)
					);
		}
		else if (fitHeight)
		{
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicHeight <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// Keep the given height, derive the width from it
			widthSize = d.getIntrinsicWidth() * heightSize / intrinsicHeight + 0.5;
					
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)(widthSize) + paddingX, MeasureSpec.EXACTLY),
					heightMeasureSpec
					);
		}
		else
		{
			// Not constrained in any direction, don't need to do anything...
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
