/*
 * newInstance puts the title and message into the arguments and sets the layout to dialog_confirm.
 * convertView then writes them into txt_title and txt_msg and wires btn_pos and btn_neg.
 */
package com.fennonex.bleheadlight.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.activity.BaseActivity;

/**
 * Asks to allow drawing over other apps. OK opens the system screen for that, and its result
 * returns to the activity under BaseActivity.OVERLAY_PERMISSION_REQ_CODE; cancel just closes.
 */
public class ConfirmDialog extends BaseDialog {

    public static ConfirmDialog newInstance(Context context, String title, String message) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.setLayoutId(R.layout.dialog_confirm);
        return dialog;
    }

    @Override
    protected void convertView(ViewHolder holder, final BaseDialog dialog) {
        holder.setText(R.id.txt_title, getArguments().getString("title"));
        holder.setText(R.id.txt_msg, getArguments().getString("message"));
        holder.setOnClickListener(R.id.btn_pos, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package: URI opens this app's own entry in the overlay-permission screen
                // rather than the full list of apps.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                // Started from the activity, not this fragment, so the result arrives in the
                // activity's onActivityResult with that request code.
                getActivity().startActivityForResult(intent, BaseActivity.OVERLAY_PERMISSION_REQ_CODE);
                // Closed right after launching, so it is no longer showing when the user comes
                // back.
                dialog.dismiss();
            }
        });
        holder.setOnClickListener(R.id.btn_neg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
