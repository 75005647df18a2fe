package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar split into equal parts across its width, one per item, that fills the part of the
 * current item. Item 0 is current at first.
 */
public class UnderlinePageIndicator extends View {

    private final Paint mPaint = new Paint();
    private int mCount = 1;
    private int mCurrentItem = 0;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.parseColor("#339999"));
    }

    /**
     * Splits the width into n equal parts.
     */
    public void setmCount(int n) {
        mCount = n;
        invalidate();
    }

    /**
     * Underlines part i, counting from 0.
     */
    public void setCurrentItem(int i) {
        mCurrentItem = i;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float partWidth = (float) getWidth() / mCount;
        canvas.drawRect(mCurrentItem * partWidth, 0, (mCurrentItem + 1) * partWidth, getHeight(), mPaint);
    }

}
