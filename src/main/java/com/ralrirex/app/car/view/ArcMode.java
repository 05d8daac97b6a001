package com.ralrirex.app.car.view;

/**
 * Where DashboardView draws its border segments: none, inside or outside the dial's ring.
 */
public enum ArcMode {
    NORMAL,
    INNER,
    OUTER
}
