/*
 * Adds no behavior to Transformer; only its type tells it apart.
 */
package com.fennonex.bleheadlight.drag;

import android.view.View;

public class ResizeTransformer extends Transformer {

    public ResizeTransformer(View dragView, View replaceView) {
        super(dragView, replaceView);
    }
}
