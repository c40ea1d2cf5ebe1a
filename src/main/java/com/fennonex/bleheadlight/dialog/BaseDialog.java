/*
 * Subclasses pick a layout with setLayoutId and fill it in convertView, which runs during
 * onCreateView. Size and dim are applied in onStart, once the dialog's window exists. The setters
 * return this, so they can be chained before show.
 */
package com.fennonex.bleheadlight.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fennonex.bleheadlight.R;

/**
 * A DialogFragment that shows the layout set by setLayoutId and hands it to convertView. Width and
 * height are in dp; 0 means wrap the content.
 */
public abstract class BaseDialog extends DialogFragment {
    /**
     * Must be set before the dialog is shown, since onCreateView inflates it.
     */
    private int layoutId;
    private int width;
    private int height;
    /**
     * How much the screen behind darkens, from 0 for none to 1 for fully dark; half by default.
     */
    private float dimAmount = 0.5f;

    protected abstract void convertView(ViewHolder holder, BaseDialog dialog);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, so the layout fills the whole dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId, container, false);
        convertView(ViewHolder.create(view), this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        float density = getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.dimAmount = dimAmount;
        // Converts dp to pixels: width 300 on a density-2.0 screen gives 600 px, while 0 or below
        // wraps the content.
        params.width = width > 0 ? (int) (width * density) : WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = height > 0 ? (int) (height * density) : WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    public BaseDialog setLayoutId(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public BaseDialog setWidth(int width) {
        this.width = width;
        return this;
    }

    public BaseDialog setHeight(int height) {
        this.height = height;
        return this;
    }

    public BaseDialog setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public void show(FragmentManager manager) {
        // No tag is given, so the fragment cannot be looked up again by tag.
        super.show(manager, null);
    }
}
