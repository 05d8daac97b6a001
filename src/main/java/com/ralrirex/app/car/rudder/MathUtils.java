/*
 * Plane geometry helpers for the joystick: the distance between two points truncated to int, the
 * angle of a point around a center, and the point at a given radius along that angle.
 */
package com.ralrirex.app.car.rudder;

import android.graphics.Point;

class MathUtils {

    /**
     * 获取两点之间的距离
     */
    public static int getLength(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * 获取点 target 与 center 向量的弧度上，半径为 radius 的点
     */
    public static Point getBorderPoint(Point center, Point target, int radius) {
        float radian = getRadian(center, target);
        // Offsets are truncated toward zero after scaling, so the result can fall up to a pixel
        // inside the radius.
        return new Point(
                center.x + (int) (radius * Math.cos(radian)),
                center.y + (int) (radius * Math.sin(radian)));
    }

    /**
     * 获取点 target 相对于点 center 的弧度
     */
    public static float getRadian(Point center, Point target) {

        float x = target.x - center.x;
        float y = target.y - center.y;
        // acos of the normalized x gives 0 to π, and the sign turns negative when target lies
        // above center, so results span −π to π with screen y growing downward; if target equals
        // center the division is 0/0 and gives NaN.
        float radian =
                (float) Math.acos(x / (float) Math.sqrt(x * x + y * y)) * (target.y < center.y ? -1 : 1);
        return radian;
    }
}
