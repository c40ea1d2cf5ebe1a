/*
 * Picks the Transformer for a drag view and its replacement view: ResizeTransformer when resize is
 * true, otherwise ScaleTransformer, built fresh on each call.
 */
package com.fennonex.bleheadlight.drag;

import android.view.View;

public class TransformerFactory {
    public Transformer getTransformer(boolean resize,View dragView,View replaceView){
        Transformer transformer = null;
        if (resize){
            transformer = new ResizeTransformer(dragView,replaceView);
        }
        else {
            transformer =new ScaleTransformer(dragView,replaceView);

        }
        return transformer;
    }
}
