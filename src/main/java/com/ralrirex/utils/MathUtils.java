/*
 * Plane geometry helpers on integer points: a distance truncated to int, the direction angle from
 * one point to another, and the point reached by going a given length from the first point along
 * that angle.
 */
package com.ralrirex.utils;

import android.graphics.Point;

public class MathUtils {
    public static int getLength(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public static Point getBorderPoint(Point p1, Point p2, int len) {
        float rad = getRadian(p1, p2);
        int x2 = p1.x + (int) (len * Math.cos(rad));
        int y2 = p1.y + (int) (len * Math.sin(rad));
        return new Point(x2, y2);
    }

    public static float getRadian(Point p1, Point p2) {
        float mRadian = 0;
        float c, a, b;
        a = p2.x - p1.x;
        b = p2.y - p1.y;
        c = (float) Math.sqrt(a * a + b * b);
        // Acos alone only spans 0 to pi, so the angle is negated when p2 has the smaller y, e.g.
        // (0,0) to (0,-5) gives -pi/2; equal points give NaN because c is 0.
        if (p2.y < p1.y) {
            mRadian = -1 * (float) Math.acos(a / c);
        } else {
            mRadian = (float) Math.acos(a / c);
        }
        return mRadian;
    }
}
