package com.fennonex.spinnerwheel;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

import com.fennonex.spinnerwheel.adapters.ArrayWheelAdapter;

/**
 * A vertical wheel of the adapter's items, built on NumberPicker; an item's index is its position
 * in the adapter's array.
 */
public class WheelVerticalView extends NumberPicker {

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        String[] values = new String[adapter.items.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(adapter.items[i]);
        }
        setMinValue(0);
        setMaxValue(values.length - 1);
        setDisplayedValues(values);
        // NumberPicker takes a text size only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, adapter.textSize, getResources().getDisplayMetrics()));
        }
    }

    public int getCurrentItem() {
        return getValue();
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }
}
