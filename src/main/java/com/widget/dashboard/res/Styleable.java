/*
 * Lists DashboardView's attribute ids in the order that matches the indices it reads them by.
 */
package com.widget.dashboard.res;

import com.ralrirex.app.car.R;

/**
 * DashboardView's attributes, in the order it reads them by index (res/values/attrs.xml).
 */
public final class Styleable {
    /**
     * Index 0 is radius and index 18 is backgroundColor; adding or moving an entry shifts every
     * index after it.
     */
    public static final int[] DASHBOARD_VIEW = {
        R.attr.radius, R.attr.startAngle, R.attr.sweepAngle, R.attr.majorTicks, R.attr.minorTicks,
        R.attr.ringColor, R.attr.labelSize, R.attr.markColor, R.attr.label, R.attr.valueSize,
        R.attr.hubRadius, R.attr.pointerLength, R.attr.pointerWidth, R.attr.minValue, R.attr.maxValue,
        R.attr.value, R.attr.borderWidth, R.attr.arcMode, R.attr.backgroundColor
    };
}
