/*
 * Wraps a dialog's root view and caches child lookups by id, so repeated setters on the same id
 * call findViewById once; every setter goes through getView.
 */
package com.fennonex.bleheadlight.dialog;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class ViewHolder {
    private SparseArray<View> views;
    private View convertView;

    /**
     * Private, so instances come only from create().
     */
    private ViewHolder(View convertView) {
        this.convertView = convertView;
        this.views = new SparseArray<View>();
    }

    public static ViewHolder create(View convertView){
        return new ViewHolder(convertView);
    }

    /**
     * The cast is unchecked: the caller's target type decides, and a mismatch throws
     * ClassCastException at the caller. A missing id caches null, which the next call treats as a
     * miss and looks up again.
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public View getConvertView() {
        return convertView;
    }

    public void setText(int viewId, String text) {
        TextView textView = getView(viewId);
        textView.setText(text);
    }

    public void setText(int viewId, int textId) {
        TextView textView = getView(viewId);
        textView.setText(textId);
    }

    /**
     * The int goes to TextView.setTextColor as a color value; it is not resolved as a resource id.
     */
    public void setTextColor(int viewId, int textColorId) {
        TextView textView = getView(viewId);
        textView.setTextColor(textColorId);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setOnClickListener(listener);
    }

    public void setBackgroundResource(int viewId, int drawableId) {
        View view = getView(viewId);
        view.setBackgroundResource(drawableId);
    }

    /**
     * Also passes the int straight through as a color value, not as a drawable id.
     */
    public void setBackgroundColor(int viewId, int drawableId) {
        View view = getView(viewId);
        view.setBackgroundColor(drawableId);
    }
}
