package com.evrinor.ui.views.typefaces;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A {@link FontTextView} whose text size follows its height: the largest size within the range
 * set by {@link #setTextSizeRange(float, float)} whose line fits the height inside the padding.
 */
public class HeightScalableFontTextView extends FontTextView {
    private float minTextSizeSp = -1f;
    private float maxTextSizeSp = -1f;

    public HeightScalableFontTextView(Context context) {
        super(context);
    }

    public HeightScalableFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the range in sp; until it is set the text size does not follow the height.
     */
    public void setTextSizeRange(float minSp, float maxSp) {
        this.minTextSizeSp = minSp;
        this.maxTextSizeSp = maxSp;
        fitTextSize(getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(h != oldh) {
            fitTextSize(h);
        }
    }

    private void fitTextSize(int height) {
        final int available = height - getPaddingTop() - getPaddingBottom();

        if(minTextSizeSp < 0 || maxTextSizeSp < minTextSizeSp || available <= 0) {
            return;
        }

        final float scale = getResources().getDisplayMetrics().scaledDensity;
        final Paint paint = new Paint(getPaint());
        float low = minTextSizeSp * scale;
        float high = maxTextSizeSp * scale;

        paint.setTextSize(high);
        if(lineHeight(paint) > available) {
            // halves the interval until it is under half a pixel wide
            while(high - low > 0.5f) {
                final float middle = (low + high) / 2f;
                paint.setTextSize(middle);

                if(lineHeight(paint) > available) {
                    high = middle;
                } else {
                    low = middle;
                }
            }
        } else {
            low = high;
        }

        if(getTextSize() != low) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
        }
    }

    private static float lineHeight(Paint paint) {
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }
}
