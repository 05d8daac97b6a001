package com.ralrirex.app.car.view;

/**
 * One coloured stretch of DashboardView's border, in degrees.
 */
public class ArcSegment {
    private int color;
    private float startAngle;
    private float sweepAngle;

    public int getColor() {
        return color;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public float getSweepAngle() {
        return sweepAngle;
    }
}
