package com.fennonex.bleheadlight.drag;

import android.view.View;

/**
 * Holds the dragged view and the view it replaces; TransformerFactory picks the subclass.
 */
public abstract class Transformer {
    protected final View dragView;
    protected final View replaceView;

    public Transformer(View dragView, View replaceView) {
        this.dragView = dragView;
        this.replaceView = replaceView;
    }
}
