package com.elnobex.Leo.magalhaes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that can size one or both dimensions from the drawable's intrinsic aspect ratio. The
 * available space can be capped by a fraction of a named ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioTargetId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // fit the image to the dimensions that equal or exceed this view's respective dimensions;
        // a proportional fill up to the smallest overflowing dimension will be made
        int fitFlags;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

        // fit to width (FIT_WIDTH) flag
        fitFlags = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Bit 1 selects width fitting and bit 2 height fitting, so 3 sets both. A missing
        // attribute reads as 0, which enables neither.
        this.fitWidth = ((fitFlags & 1) == 1);
        // fit to height (FIT_HEIGHT) flag
        this.fitHeight = ((fitFlags & 2) == 2);
        // resource ID of the ancestor view whose size caps this view
        this.ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
        // ratio of the ancestor's width and height to use as caps
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        // Both ratios default to 1. Caps are applied only when at least one ratio differs from 1.
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
        // This is the space available to the content; padding is added back when the exact specs
        // are built below.
        double effectiveMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double effectiveMaxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
        double widthCap, heightCap;

        // make up caps?
        if ((this.ratioTargetId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            View refView = null;
            // Walks the ancestor views up to the root view. A target id that matches no ancestor
            // leaves the spec sizes uncapped.
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
                if (((View) parent).getId() == this.ratioTargetId) {
                    refView = (View) parent;
                    break;
                }
            }
            if (refView != null) {
                ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();
                if (layoutParams != null) {
                    // max width defined by layout params?
                    widthCap = (layoutParams.width > 0) ? layoutParams.width : refView.getMeasuredWidth();
                    widthCap *= this.widthRatio;
                    heightCap = (layoutParams.height > 0) ? layoutParams.height : refView.getMeasuredHeight();
                    heightCap *= this.heightRatio;
                    // Caps are content sizes. For example, an ancestor 1000 px wide with ratio 0.5
                    // and 20 px horizontal padding gives a cap of 480.
                    widthCap -= paddingHorizontal;
                    heightCap -= paddingVertical;
                    // A cap can only shrink the available size, and a cap of zero or less is
                    // ignored.
                    if ((widthCap > 0) && (effectiveMaxWidth > widthCap)) {
                        effectiveMaxWidth = widthCap;
                    }
                    if ((heightCap > 0) && (effectiveMaxHeight > heightCap)) {
                        effectiveMaxHeight = heightCap;
                    }
                }
            }
        }

        // SPECIAL CASE: calculated dimensions relative to image's intrinsic dimensions
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.fitWidth && this.fitHeight) {
                // width or height controls the adjustment
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                double outputWidth, outputHeight;
                // A drawable without an intrinsic size, such as a solid color reporting -1, falls
                // back to normal measuring, and so does a view that neither dimension limits.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0 || (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // An unspecified dimension, as in a scrolling parent, does not limit the scale.
                double wRatio = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(effectiveMaxWidth / intrinsicWidth);
                double hRatio = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(effectiveMaxHeight / intrinsicHeight);
                // Scaling by the smaller factor makes the image fit both bounds. For example,
                // 400x300 of space and a 200x200 image give factors 2 and 1.5, so the result is
                // 300x300.
                double minRatio = Math.min(wRatio, hRatio);
                outputWidth = intrinsicWidth * minRatio;
                outputHeight = intrinsicHeight * minRatio;
                // Adding 0.5 before truncating rounds to the nearest pixel. Padding is added back
                // so the content area matches the computed size.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (outputWidth + 0.5)) + paddingHorizontal, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(((int) (outputHeight + 0.5)) + paddingVertical, MeasureSpec.EXACTLY));
                return;
            }
            if (this.fitWidth) {
                // only width controls the adjustment
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Height follows the available width at the image's aspect ratio; for example,
                // width 300 and a 200x100 image give 150. The width spec passes through unchanged.
                double outputHeight = effectiveMaxWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(((int) (outputHeight + 0.5)) + paddingVertical, MeasureSpec.EXACTLY));
                return;
            }
            if (this.fitHeight) {
                // only height controls the adjustment
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Width follows the available height at the image's aspect ratio; for example,
                // height 300 and a 200x100 image give 600. The height spec passes through
                // unchanged.
                double outputWidth = effectiveMaxHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (outputWidth + 0.5)) + paddingHorizontal, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                return;
            }
        }

        // Used when there is no drawable or no fit flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
