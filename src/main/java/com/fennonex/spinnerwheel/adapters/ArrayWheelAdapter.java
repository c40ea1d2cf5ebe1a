package com.fennonex.spinnerwheel.adapters;

import android.content.Context;

/**
 * The items a WheelVerticalView shows, and their text size in sp.
 */
public class ArrayWheelAdapter<T> {
    public final T[] items;
    public int textSize;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
