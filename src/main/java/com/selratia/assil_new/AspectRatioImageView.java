package com.selratia.assil_new;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size one or both sides from the drawable's intrinsic aspect ratio. The
 * available space can also be capped by a scaled size of a chosen ancestor view.
 */
public class AspectRatioImageView extends ImageView
{
    // ---------------------------------------------------------------------------------------------------------------

    private final boolean adjustWidth;

    private final boolean adjustHeight;
    private final int parentId;

    private final double widthRatio;

    private final double heightRatio;

    // ---------------------------------------------------------------------------------------------------------------

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    // ---------------------------------------------------------------------------------------------------------------

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        // Index arguments below are positions in R.styleable.AspectRatioImageView, so they
        // must follow that array's order.
        final TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Index 0 is a bit mask: 1 adjusts the width, 2 adjusts the height, and 3 sets both, which
        // fits the image inside the available area.
        this.adjustWidth  = (values.getInt(0, 0) & 1) == 1;
        this.adjustHeight = (values.getInt(0, 0) & 2) == 2;
        // NO_ID turns off the ancestor cap below.
        this.parentId     = values.getResourceId(2, NO_ID);
        // Both ratios default to 1. If both stay 1, the ancestor scan is skipped even when an
        // ancestor id is set.
        this.widthRatio   = values.getFloat(3, 1f);
        this.heightRatio  = values.getFloat(1, 1f);

        // Recycle only after every attribute has been read. The TypedArray must not be used
        // afterwards.
        values.recycle();
    }

    // ---------------------------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int widthSpecMode  = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpecSize  = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding   = getPaddingTop() + getPaddingBottom();

        // Sizes here exclude padding. The padding is added back when the EXACTLY specs are built.
        double availableWidth  = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if(parentId != NO_ID && (widthRatio != 1f || heightRatio != 1f))
        {
            View parent = (View) getParent();

            // scan upwards through the layout hierarchy
            // the parent is null if it wasn't found

            for(; parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null)
            {
                // stop when the specified parent has
                // been (hopefully) located

                if(parent.getId() == parentId)
                {
                    // grab the layout parameters

                    final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();

                    // A positive layout size is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                    // are negative and fall back to the measured size. For example, an ancestor
                    // width of 400, a widthRatio of 0.5 and padding of 20 give 180.
                    if(parentParams != null)
                    {
                        // calculate the width and height based on the parent's dimensions

                        double localAvailableWidth, localAvailableHeight;

                        // find the width of the parent

                        if(parentParams.width > 0)
                        {
                            // if the layout parameter specifies an absolute width, use that

                            localAvailableWidth = (parentParams.width * widthRatio) - horizontalPadding;
                        }

                        else
                        {
                            // if no width is specified, use the measured width

                            localAvailableWidth = (parent.getMeasuredWidth() * widthRatio) - horizontalPadding;
                        }

                        // find the height of the parent

                        if(parentParams.height > 0)
                        {
                            // if the layout parameter specifies an absolute height, use that

                            localAvailableHeight = (parentParams.height * heightRatio) - verticalPadding;
                        }

                        else
                        {
                            // if no height is specified, use the measured height

                            localAvailableHeight = (parent.getMeasuredHeight() * heightRatio) - verticalPadding;
                        }

                        // if the new available width is valid and less than the original
                        // amount, use it. otherwise don't

                        if(localAvailableWidth > 0 && availableWidth > localAvailableWidth)
                        {
                            // The ancestor can only shrink the space, never enlarge it.
                            availableWidth = localAvailableWidth;
                        }

                        // if the new available height is valid and less than the original
                        // amount, use it. otherwise don't

                        if(localAvailableHeight > 0 && availableHeight > localAvailableHeight)
                        {
                            availableHeight = localAvailableHeight;
                        }
                    }

                    // stop looking

                    break;
                }
            }
        }

        // Without a drawable there is no aspect ratio, so normal measuring applies.
        final Drawable drawable = getDrawable();

        if(drawable != null)
        {
            if(adjustWidth && adjustHeight)
            {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth(), intrinsicHeight = (double) drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, and that falls back to normal
                // measuring. For example, an image of 200x100 in 300x300 gets scale min(1.5, 3) =
                // 1.5, giving 300x150.
                if(intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // scale the image so that it fits within the available area

                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));

                    // scale each dimension by the scale value

                    intrinsicWidth *= scale;
                    intrinsicHeight *= scale;

                    // add 0.5 so that the int cast rounds to the nearest value

                    intrinsicWidth += 0.5;
                    intrinsicHeight += 0.5;

                    // The int cast truncates, so the +0.5 above rounds to the nearest pixel.
                    final int optimalWidth  = (int) intrinsicWidth;

                    final int optimalHeight = (int) intrinsicHeight;

                    // call the base view class's measure method having set its value

                    super.onMeasure(MeasureSpec.makeMeasureSpec(optimalWidth + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(optimalHeight + verticalPadding, MeasureSpec.EXACTLY));
                }

                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            else if(adjustWidth)
            {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth(), intrinsicHeight = (double) drawable.getIntrinsicHeight();

                // image must have intrinsic width

                if(intrinsicWidth > 0)
                {
                    // The width spec is passed on unchanged and only the height is forced. For
                    // example, an available width of 300 and an image of 200x100 give a height of
                    // 150.
                    intrinsicHeight = availableWidth * intrinsicHeight / intrinsicWidth;

                    final int h = (int) (intrinsicHeight + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h + verticalPadding, MeasureSpec.EXACTLY));
                }

                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            else if(adjustHeight)
            {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth(), intrinsicHeight = (double) drawable.getIntrinsicHeight();

                // image must have intrinsic height

                if(intrinsicHeight > 0)
                {
                    // Mirror of the width case: the height spec is kept and the width is forced.
                    // For example, an available height of 150 and an image of 200x100 give a width
                    // of 300.
                    intrinsicWidth = availableHeight * intrinsicWidth / intrinsicHeight;

                    final int w = (int) (intrinsicWidth + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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

    // ---------------------------------------------------------------------------------------------------------------
}
