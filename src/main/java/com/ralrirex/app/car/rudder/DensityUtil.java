/*
 * Converts between dp and pixels using the display density, rounding to nearest by adding 0.5
 * before truncating; for example, 30 dp at density 2.75 gives 82.5 + 0.5 = 83 px.
 */
package com.ralrirex.app.car.rudder;

import android.view.ContextThemeWrapper;

class DensityUtil {

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(ContextThemeWrapper context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(ContextThemeWrapper context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
