/*
 * Shows a centered, lightly dimmed progress dialog whose layout holds a message text and a
 * circular progress view. Load builds and sets up the dialog, and callers then update it with
 * setMessage and setProgress_Value. Both of those look up views in the layout that Load sets, so
 * they must run after Load.
 */
package com.fennonex.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennonex.circleprogress.CircleProgress;

public class Upload_CustomProgress extends Dialog {
    private CircleProgress circle_progress_bar;

    /**
     * Left empty, so focus changes cause no dialog behavior and the superclass handling is
     * skipped.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public Upload_CustomProgress(Context context) {
        super(context);
    }

    public Upload_CustomProgress(Context context, int theme) {
        super(context, theme);
    }

    public void setMessage(CharSequence message) {
        // A null or empty message leaves the current text and visibility unchanged; VISIBLE
        // undoes the GONE set in Load.
        if (message != null && message.length() > 0) {
            findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = (TextView) findViewById(R.id.message);
            txt.setText(message);
            txt.invalidate();
        }
    }

    public void setProgress_Value(int value) {
        // Looks up the progress view on the first call and caches it. Before the content view is
        // set, the lookup yields null.
        if (this.circle_progress_bar == null) {
            this.circle_progress_bar = (CircleProgress) findViewById(R.id.circle_progress_bar);
        }
        this.circle_progress_bar.setValue(value);
    }

    public static Upload_CustomProgress Load(Context context, CharSequence message, boolean cancel, DialogInterface.OnCancelListener cancelListener) {
        Upload_CustomProgress dialog = new Upload_CustomProgress(context, R.style.Custom_Progress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.progress_upload_custom);
        // A null or empty message hides the text view so the layout collapses around the progress
        // view.
        if (message == null || message.length() == 0) {
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.message)).setText(message);
        }
        dialog.setCancelable(cancel);
        dialog.setOnCancelListener(cancelListener);
        // TYPE_SYSTEM_ALERT lets the dialog show above other windows; this window type needs the
        // overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // Gravity was written straight into the attributes object. setAttributes then applies it
        // together with a dim of 0.2, a light shade behind the dialog.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }
}
