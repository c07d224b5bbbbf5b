/*
 * Sizes an ImageView so its drawable keeps its aspect ratio within the space it is offered. The
 * constructor reads flag bits, an ancestor view ID and two ratios from styled attributes once.
 * onMeasure bounds the width and height by the incoming spec sizes minus padding, then may tighten
 * them to a scaled size of the named ancestor. It then derives one or both dimensions from the
 * drawable's intrinsic size and hands EXACTLY specs to ImageView's own measuring. With no
 * drawable, no flag or a non-positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int parentViewId;      // ID of the ancestor view whose size, scaled by the ratios below, limits this ImageView
    private final double widthRatio;     // fraction of the ancestor's width that this ImageView may use
    private final double heightRatio;    // fraction of the ancestor's height that this ImageView may use
    private final boolean widthBased;    // the height follows from the available width and the drawable's aspect ratio
    private final boolean heightBased;   // the width follows from the available height and the drawable's aspect ratio

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Indices into the styled array map as follows: 0 holds a flag integer whose bit 1 selects
        // width-based and bit 2 height-based sizing (both may be set), 2 holds the ancestor ID, 3
        // the width ratio and 1 the height ratio. Absent values fall back to no flags, -1 and 1.0.
        TypedArray a = context.obtainStyledAttributes(attributeSet, AttrStyles.Styleable.AspectRatioImageView, defStyle, 0);
        widthBased = ((a.getInt(0, 0) & 1) == 1);
        heightBased = ((a.getInt(0, 0) & 2) == 2);
        parentViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        // Every value is copied into a final field before the TypedArray is recycled, since it
        // must not be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        double maxWidth, maxHeight;
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The bounds use the spec sizes whatever the mode, so a spec size of 0 with 8 px of
        // padding gives a bound of -8.
        maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        maxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor search is skipped when no ID is set or when both ratios are exactly 1.
        if ((parentViewId != -1) && ((this.widthRatio != 1) || (heightRatio != 1))) {
            View parentView = (getParent() instanceof View) ? (View) getParent() : null;
            // Walks up the parents until the ID matches or a parent that is not a View ends the
            // walk without a match.
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout-param size counts as fixed; otherwise (MATCH_PARENT,
                        // WRAP_CONTENT or 0) the ancestor's size from its latest measure pass is
                        // used. Example: width 1000, ratio 0.5 and padding 20 give a limit of 480.
                        double limitWidth = ((lp.width > 0) ? lp.width : parentView.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
                        double limitHeight = ((lp.height > 0) ? lp.height :  parentView.getMeasuredHeight()) * this.heightRatio - verticalPadding;
                        // A limit can only shrink a bound, and a limit of 0 or less is ignored, so
                        // an ancestor not yet measured leaves the spec bound in place.
                        if (((limitWidth > 0) && (maxWidth > limitWidth))) {
                            maxWidth = limitWidth;
                        }
                        if (((limitHeight > 0) && (maxHeight > limitHeight))) {
                            maxHeight = limitHeight;
                        }
                    }
                    // Only the nearest matching ancestor is used.
                    break;
                }
                parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        double w, h, scale;
        double wRatio, hRatio;
        if (drawable != null) {
            if (widthBased && heightBased) {
                w = drawable.getIntrinsicWidth();
                h = drawable.getIntrinsicHeight();
                // With both flags set, the drawable is scaled uniformly by the smaller fit ratio
                // so it fits inside both bounds. Example: a 200x100 drawable in 300x300 bounds
                // gives ratios 1.5 and 3, so the scale is 1.5 and the result is 300x150 plus
                // padding.
                if (w > 0 && h > 0) {
                    wRatio = Math.abs(maxWidth / w);
                    hRatio = Math.abs(maxHeight / h);
                    scale = Math.min(wRatio, hRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because EXACTLY sizes include it.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((w * scale) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((h * scale) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthBased) {
                w = drawable.getIntrinsicWidth();
                if (w > 0) {
                    // Keeps the incoming width spec and scales the intrinsic height by bound width
                    // over intrinsic width. Example: a 200x100 drawable with a 400 px width bound
                    // gets a height of 200.
                    h = drawable.getIntrinsicHeight() * maxWidth / w;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightBased) {
                h = drawable.getIntrinsicHeight();
                if (h > 0) {
                    // Keeps the incoming height spec and scales the intrinsic width by bound
                    // height over intrinsic height. Example: a 200x100 drawable with a 50 px
                    // height bound gets a width of 100.
                    w = drawable.getIntrinsicWidth() * maxHeight / h;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
