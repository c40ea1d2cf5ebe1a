package com.fennonex.bleheadlight.dialog;

/**
 * Shows whatever layout it is given (loading_layout) while a lamp command waits for its reply.
 */
public class LoadingDialog extends BaseDialog {

    public static LoadingDialog init() {
        return new LoadingDialog();
    }

    @Override
    protected void convertView(ViewHolder holder, BaseDialog dialog) {
    }
}
