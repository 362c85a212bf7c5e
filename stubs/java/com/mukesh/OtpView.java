// Stand-in for com.mukesh:otpview's OtpView (not served): a plain one-line code field whose
// item sizes set its size, one item per character of android:maxLength.
package com.mukesh;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {
    private int mItemWidth;
    private int mItemHeight;
    private int mItemSpacing;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemWidth(int width) {
        mItemWidth = width;
        requestLayout();
    }

    public void setItemHeight(int height) {
        mItemHeight = height;
        requestLayout();
    }

    public void setItemSpacing(int spacing) {
        mItemSpacing = spacing;
        requestLayout();
    }

    /**
     * In this stub the radius, line-width and hide-line setters ignore their argument, while the
     * library's OtpView redraws its items with them.
     */
    public void setItemRadius(int radius) {
    }

    public void setHideLineWhenFilled(boolean hide) {
    }

    public void setLineWidth(int width) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = 0;
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                count = ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        if (mItemWidth > 0 && count > 0) {
            setMeasuredDimension(count * mItemWidth + (count - 1) * mItemSpacing,
                    Math.max(mItemHeight, getMeasuredHeight()));
        }
    }
}
