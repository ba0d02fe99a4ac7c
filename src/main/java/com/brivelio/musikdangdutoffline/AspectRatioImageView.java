package com.brivelio.musikdangdutoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// -----------------------------------------------------------------------------
// An ImageView that supports scaling image with fixed aspect ratio. An instance
// of this class will try as hard as possible to honor the layout specification
// whilst maintaining the source image's aspect ratio.
//
// Optionally, an ancestor view may be named by its identifier; the image is then
// limited to a fraction (width ratio / height ratio) of that view's size.
// -----------------------------------------------------------------------------
public class AspectRatioImageView extends ImageView
{
	// -------------------------------------------------------------------------
	// Member variables.
	// -------------------------------------------------------------------------
	private final double widthRatio;			// view width to parent width
	private final double heightRatio;			// view height to parent height
	private final int    parentId;				// parent view's identifier
	private final boolean fixWidth;				// fix width?
	private final boolean fixHeight;			// fix height?

	// -------------------------------------------------------------------------
	// Default constructor
	// -------------------------------------------------------------------------
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	// -------------------------------------------------------------------------
	// Preferred constructor
	// -------------------------------------------------------------------------
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fixDimension is a bit set: bit 1 fixes the width, bit 2 fixes the height, and both set
		// scales the image to fit inside both limits.
		final int fixes = a.getInt(R.styleable.AspectRatioImageView_fixDimension, 0);
		fixWidth = (fixes & 1) == 1;
		fixHeight = (fixes & 2) == 2;
		// NO_ID means no ancestor is named, which turns off the ancestor limit in onMeasure.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0. When both stay at 1.0 the ancestor search is skipped, even
		// if an id is given.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	// -------------------------------------------------------------------------
	// Invoked by the Android system to take care of the view's dimensions.
	// Here, we infer the limits from the layout parameters of the ancestor view
	// identified by parentId, and compute the actual size of the image whilst
	// maintaining the aspect ratio of the source image.
	// -------------------------------------------------------------------------
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMeasureMode  = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthMeasureSize  = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthPaddingAdd = getPaddingLeft() + getPaddingRight();
		final int heightPaddingAdd = getPaddingTop() + getPaddingBottom();
		// These limits are content sizes without padding. Padding is added back when the exact
		// specs are built below. An unspecified spec, as a scrolling axis gives, sets no limit,
		// so the image's own size stands in for it.
		double maxWidth  = ((widthMeasureMode == MeasureSpec.UNSPECIFIED) && (getDrawable() != null)) ? getDrawable().getIntrinsicWidth() : MeasureSpec.getSize(widthMeasureSpec) - widthPaddingAdd;
		double maxHeight = ((heightMeasureMode == MeasureSpec.UNSPECIFIED) && (getDrawable() != null)) ? getDrawable().getIntrinsicHeight() : MeasureSpec.getSize(heightMeasureSpec) - heightPaddingAdd;

		// Limit the available size to a fraction of the identified ancestor's size.
		if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// Walks up the parent chain and stops at the first ancestor whose id matches.
			View ancestor = (View) getParent();
			while (ancestor != null)
			{
				if (ancestor.getId() == parentId)
				{
					final ViewGroup.LayoutParams ancestorParams = ancestor.getLayoutParams();
					if (ancestorParams != null)
					{
						// A positive layout size is used as given. MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured size is used instead.
						// Example: width 1000, widthRatio 0.5, horizontal padding 20 gives a limit
						// of 480.
						final double ancestorWidth = ((ancestorParams.width > 0) ? ancestorParams.width : ancestor.getMeasuredWidth()) * widthRatio;
						final double ancestorHeight = ((ancestorParams.height > 0 ) ? ancestorParams.height : ancestor.getMeasuredHeight()) * heightRatio;
						final double limitWidth = ancestorWidth - widthPaddingAdd;
						final double limitHeight = ancestorHeight - heightPaddingAdd;
						// The ancestor can only shrink the limits. A result of zero or less is
						// ignored.
						if ((limitWidth > 0) && (maxWidth > limitWidth)) maxWidth = limitWidth;
						if ((limitHeight > 0) && (maxHeight > limitHeight)) maxHeight = limitHeight;
					}
					break;
				}
				// The window's root has a parent that is not a view, which ends the walk.
				ancestor = (ancestor.getParent() instanceof View) ? (View) ancestor.getParent() : null;
			}
		}

		final Drawable drawable = this.getDrawable();

		if (drawable != null)
		{
			if (fixWidth && fixHeight)
			{
				final double origW = drawable.getIntrinsicWidth();
				final double origH = drawable.getIntrinsicHeight();
		
				// A drawable with no intrinsic size reports -1, so default measuring is used.
				if ((origW > 0) && (origH > 0))
				{
					// Picks the smaller scale so the image fits both limits. Example: a 400x200
					// image with 300x300 of room gives min(0.75, 1.5) = 0.75, so 300x150 plus
					// padding. Adding 0.5 rounds to the nearest pixel.
					final double resize = Math.min(Math.abs(maxWidth / origW),
												   Math.abs(maxHeight / origH));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (origW * resize + 0.5) + widthPaddingAdd, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int) (origH * resize + 0.5) + heightPaddingAdd, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixWidth)
			{
				final double origW = drawable.getIntrinsicWidth();
				if (origW > 0)
				{
					// The height follows the width limit. Example: 300 of room and a 400x200 image
					// give 150 plus vertical padding. The width spec is passed on unchanged.
					final int h = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / origW) + heightPaddingAdd;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (fixHeight)
			{
				final double origH = drawable.getIntrinsicHeight();
				if (origH > 0)
				{
					// The width follows the height limit, mirroring the fixWidth case. The height
					// spec is passed on unchanged.
					final int w = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / origH) + widthPaddingAdd;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
