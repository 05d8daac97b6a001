package com.ralrirex.app.car.view;

import android.content.Context;

/**
 * Screen sizes, for laying out the dashboard by a design width.
 */
public class Utils {
    private static final Utils instance = new Utils();

    public static Utils getInstance() {
        return instance;
    }

    /**
     * The screen's width over the width the layout was designed for.
     */
    public float getWScale(Context context, int designWidth) {
        return (float) getWidthPixels(context) / designWidth;
    }

    public int getWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getHightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
