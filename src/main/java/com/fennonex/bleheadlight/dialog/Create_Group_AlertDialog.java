package com.fennonex.bleheadlight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.EditText;

import com.fennonex.bleheadlight.R;
import com.fennonex.iosdialog.AlertDialog;

/**
 * Asks for the name of a new vehicle. Call builder() first. Each button runs its listener and
 * then closes the dialog.
 */
public class Create_Group_AlertDialog extends AlertDialog {
    private EditText name_edit;

    public Create_Group_AlertDialog(Context context) {
        super(context);
    }

    @Override
    public Create_Group_AlertDialog builder() {
        name_edit = (EditText) build(R.layout.dialog_create_group).findViewById(R.id.name_edit);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return this;
    }

    public EditText getName_edit() {
        return name_edit;
    }

    public Dialog getDialog() {
        return dialog;
    }
}
