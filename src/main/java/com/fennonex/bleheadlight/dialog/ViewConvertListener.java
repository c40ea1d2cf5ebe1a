/*
 * Abstract callback that fills in a dialog's view through a ViewHolder; it is Parcelable so it can
 * travel in a Bundle.
 */
package com.fennonex.bleheadlight.dialog;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ViewConvertListener implements Parcelable {

    /**
     * 利用ViewHolder实现定义dialog视图和点击等操作
     */
    protected abstract void convertView(ViewHolder holder, final BaseDialog dialog);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, so no subclass state survives parceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public ViewConvertListener() {

    }

    protected ViewConvertListener(Parcel in) {

    }

    /**
     * Recreates an anonymous instance whose convertView does nothing, so a restored listener sets
     * up no views.
     */
    public static final Creator<ViewConvertListener> CREATOR = new Creator<ViewConvertListener>() {
        @Override
        public ViewConvertListener createFromParcel(Parcel source) {
            return new ViewConvertListener(source) {
                @Override
                protected void convertView(ViewHolder holder, BaseDialog dialog) {
                }
            };
        }

        @Override
        public ViewConvertListener[] newArray(int size) {
            return new ViewConvertListener[size];
        }
    };


}
