package com.fennonex.bleheadlight.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;

/**
 * Asks for the six-character passwords of the two lamps. Call builder() first. Each button runs
 * its listener and then closes the dialog.
 */
public class Paired_Pwd_AlertDialog {
    private Context context;
    private Dialog dialog;
    private Display display;
    private LinearLayout lLayout_bg;
    private TextView txt_title;
    private EditText password_one_edit, password_tow_edit;
    private Button btn_pos, btn_neg;

    public Paired_Pwd_AlertDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public Paired_Pwd_AlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_paired_pwd, null);
        lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        password_one_edit = (EditText) view.findViewById(R.id.password_one_edit);
        password_tow_edit = (EditText) view.findViewById(R.id.password_tow_edit);
        btn_pos = (Button) view.findViewById(R.id.btn_pos);
        btn_neg = (Button) view.findViewById(R.id.btn_neg);

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // A system alert window, like the app's other pop-ups; the caller checks the overlay
        // permission first.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public Paired_Pwd_AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        btn_pos.setText(text);
        btn_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public Paired_Pwd_AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        btn_neg.setText(text);
        btn_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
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

    public void show() {
        dialog.show();
    }
}
