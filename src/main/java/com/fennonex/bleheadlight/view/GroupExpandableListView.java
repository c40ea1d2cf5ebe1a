/*
 * Adds nothing to ExpandableListView; the three constructors only pass through, so the view can be
 * made in code or inflated from XML, with or without a default style attribute.
 */
package com.fennonex.bleheadlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The vehicle list of activity_switchvehicles. ClientPairedListAdapter keeps every group
 * expanded itself.
 */
public class GroupExpandableListView extends ExpandableListView {

    public GroupExpandableListView(Context context) {
        super(context);
    }

    public GroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
