/*
 * Load builds the dialog with the Custom_Progress theme and progress_custom layout, sets the
 * message, starts the spinner animation and applies the cancel settings. It does not show the
 * dialog, so the caller must call show().
 */
package com.fennonex.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * A spinning image above a message, shown while VehicleActivity searches and authenticates.
 */
public class CustomProgress extends Dialog {

    public CustomProgress(Context context, int theme) {
        super(context, theme);
    }

    public static CustomProgress Load(Context context, CharSequence message, boolean cancel, DialogInterface.OnCancelListener cancelListener) {
        CustomProgress dialog = new CustomProgress(context, R.style.Custom_Progress);
        dialog.setContentView(R.layout.progress_custom);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.findViewById(R.id.spinnerImageView).startAnimation(AnimationUtils.loadAnimation(context, R.anim.spinner));
        dialog.setCancelable(cancel);
        // Called on cancel, not on a plain dismiss(); with cancel set to false, the back key
        // cannot trigger it.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
