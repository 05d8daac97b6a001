/*
 * A plain View subclass with no drawing of its own; the two-argument constructor passes a style of
 * 0.
 */
package com.obvelia.app.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Pointer extends View {

    public Pointer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Pointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
