package com.fennonex.bleheadlight.dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.iosdialog.AlertDialog;

/**
 * Asks for the six-character password of each of the two lamps. Call builder() first. Each button
 * runs its listener and then closes the dialog.
 */
public class Paired_Pwd_AlertDialog extends AlertDialog {
    private EditText password_one_edit, password_tow_edit;

    public Paired_Pwd_AlertDialog(Context context) {
        super(context);
    }

    @Override
    public Paired_Pwd_AlertDialog builder() {
        View view = build(R.layout.dialog_paired_pwd);
        password_one_edit = (EditText) view.findViewById(R.id.password_one_edit);
        password_tow_edit = (EditText) view.findViewById(R.id.password_tow_edit);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return this;
    }

    public TextView getTxt_title() {
        return txt_title;
    }

    public EditText getPassword_one_edit() {
        return password_one_edit;
    }

    public EditText getPassword_tow_edit() {
        return password_tow_edit;
    }
}
