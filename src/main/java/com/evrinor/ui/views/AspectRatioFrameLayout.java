/*
 * Makes a FrameLayout keep a set width-to-height ratio by measuring itself twice. Each constructor
 * passes its XML attributes to applyAttributes, which stores the ratio only when it is nonzero.
 * setAspectRatio requests a new layout when the value changes. onMeasure first measures normally
 * and then, if the result is off the ratio by more than 1%, keeps one side and measures again with
 * both sides exact.
 */
package com.evrinor.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    //Constructors

    public AspectRatioFrameLayout(Context context) {
        super(context);
        // With no attributes the ratio stays at its default of 0, which turns the adjustment off.
        applyAttributes(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    @TargetApi(21)
    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs);
    }


    //Class Members

    private float aspectRatio;

    /**
     * A missing attribute or null attrs yields 0, and 0 is never applied, so the field keeps its
     * previous value.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {

        //retrieve attributes
        float aspectRatio = 0F;
        if (attrs != null) {

            //retrieve attributes from xml
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioFrameLayout);
            if (attributes != null) {
                aspectRatio = attributes.getFloat(R.styleable.AspectRatioFrameLayout_aspectRatio, 0F);
            }

            //recycle typed array appropriately
            if (attributes != null) {
                // The typed array goes back to the shared pool only after the value has been read
                // from it.
                attributes.recycle();
            }
        }

        //apply given attributes
        if (aspectRatio != 0F) {
            this.setAspectRatio(aspectRatio);
        }
    }

    //Property Accessor Methods

    public final void setAspectRatio(float aspectRatio) {
        // Skipping an unchanged value avoids an extra layout pass.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            this.requestLayout();
        }
    }

    //General Methods

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width, height;
        float viewRatio, ratioMultiplier;

        //handle aspect ratio measurement
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of 0 means the normal measurement from super stands.
        if (this.aspectRatio != 0F) {

            width = this.getMeasuredWidth();
            height = this.getMeasuredHeight();
            viewRatio = (float) width / (float) height;
            ratioMultiplier = 1F;

            // The tolerance is relative: with a ratio of 1.5, 300x200 gives a quotient of 1 and no
            // second pass, while 300x300 gives 1.5 and is adjusted.
            if (!(Math.abs((this.aspectRatio / viewRatio) - ratioMultiplier) <= 0.01F)) {

                int finalWidth = width;
                int finalHeight = height;

                // If both sides or neither side is EXACTLY, the quotient picks the side to shrink.
                // With a ratio of 2 and 300x300 measured, the quotient is 2, above 1, so the
                // height becomes 150; otherwise the width shrinks.
                int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                // An exact width is kept and the height is derived from it, truncated by the int
                // cast. For example, 300 wide at 1.5 gives 200 tall.
                if ((widthMode == MeasureSpec.EXACTLY) && (heightMode != MeasureSpec.EXACTLY)) {

                    //adjust using width as reference
                    finalHeight = (int) ((float) finalWidth / this.aspectRatio);
                } else if ((heightMode == MeasureSpec.EXACTLY) && (widthMode != MeasureSpec.EXACTLY)) {

                    //adjust using height as reference
                    finalWidth = (int) ((float) finalHeight * this.aspectRatio);
                } else {

                    //adjust either as appropriate
                    if ((this.aspectRatio / viewRatio) > ratioMultiplier) {

                        //adjust using width as reference
                        finalHeight = (int) ((float) finalWidth / this.aspectRatio);
                    } else {

                        //adjust using height as reference
                        finalWidth = (int) ((float) finalHeight * this.aspectRatio);
                    }
                }

                //update with given measurements
                super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
            }
        }
    }

}
