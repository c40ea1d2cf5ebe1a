/*
 * Adds no behavior to Transformer; only its class name differs.
 */
package com.fennonex.bleheadlight.drag;

import android.view.View;

public class ScaleTransformer extends Transformer {

    public ScaleTransformer(View dragView, View replaceView) {
        super(dragView, replaceView);
    }
}
