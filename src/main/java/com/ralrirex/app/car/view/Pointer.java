/*
 * Declares a custom View for a gauge needle that holds size, value-range, sweep-angle, center and
 * current-value fields. The one- and two-argument constructors chain into the three-argument one,
 * which only passes through to View.
 */
package com.ralrirex.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Description:仪表指针
 */

public class Pointer extends View {
    private int mViewWidth, mViewHeight;
    private int mPointerRadius;
    private int mMaxValue, mMinValue;
    private int mStartAngle, mSweepAngle;
    private float mCenterX, mCenterY;
    private int mRadius;
    private float mRealTimeValue;


    public Pointer(Context context) {
        this(context, null);
    }

    public Pointer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Pointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
