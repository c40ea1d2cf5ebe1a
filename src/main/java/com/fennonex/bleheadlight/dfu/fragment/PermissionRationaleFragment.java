/*
 * Builds a two-button alert whose message resource and permission name travel in the fragment's
 * arguments, so a recreated dialog still has them.
 */
package com.fennonex.bleheadlight.dfu.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Explains why a permission is needed. OK hands the permission to the host activity, which must
 * implement PermissionDialogListener; cancel just closes.
 */
public class PermissionRationaleFragment extends DialogFragment {

    public interface PermissionDialogListener {
        void onRequestPermission(String permission);
    }

    /**
     * Use this instead of the constructor: the values go into the arguments bundle, which the
     * framework keeps when it recreates the fragment.
     */
    public static PermissionRationaleFragment getInstance(int messageRes, String permission) {
        PermissionRationaleFragment fragment = new PermissionRationaleFragment();
        Bundle args = new Bundle();
        args.putInt("messageRes", messageRes);
        args.putString("permission", permission);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once into a final local so the OK listener below can use it.
        final String permission = getArguments().getString("permission");
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt("messageRes"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The cast throws ClassCastException if the host activity does not implement
                    // PermissionDialogListener.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PermissionDialogListener) getActivity()).onRequestPermission(permission);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
