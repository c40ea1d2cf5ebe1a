/*
 * The constructor only fetches the default display. builder() inflates view_actionsheet, creates
 * the dialog at the bottom of the screen and keeps the title and content views. Because of that,
 * setTitle, addSheetItem and the other setters throw NullPointerException if called before it.
 * Rows are plain TextViews appended to lLayout_content.
 */
package com.fennonex.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;

/**
 * A sheet at the bottom of the screen with a title and one row per addSheetItem, in the order
 * added. Touching a row runs its listener with the row's 1-based position, then closes the sheet.
 * Call builder() first.
 */
public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private LinearLayout lLayout_content;
    private Display display;

    /**
     * Only the display is read here; builder() uses it for the sheet's width.
     */
    public ActionSheetDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
        // The sheet spans the whole screen width.
        view.setMinimumWidth(display.getWidth());
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        txt_title.setText(title);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        // false also stops the back key from closing the sheet.
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
        // The position is counted from the rows already in lLayout_content, so the first item
        // added gets 1 and the third gets 3; the value is fixed when the row is added.
        final int which = lLayout_content.getChildCount() + 1;
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(18);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(context.getResources().getColor(R.color.actionsheet_blue));
        item.setBackgroundResource(R.drawable.actionsheet_middle_selector);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so a listener that throws leaves the sheet
                // open.
                listener.onClick(which);
                dialog.dismiss();
            }
        });
        // Each row is 45 dp high.
        lLayout_content.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, (int) (45 * context.getResources().getDisplayMetrics().density));
        return this;
    }

    public void show() {
        dialog.show();
    }

    public enum SheetItemColor {
        Blue
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
