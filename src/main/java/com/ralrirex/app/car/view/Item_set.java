package com.ralrirex.app.car.view;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one row of the settings list, kept in the row's tag by SetListAdapter.
 */
public class Item_set {
    public ImageView image;
    public TextView title;
    public ImageView right_click;
}
