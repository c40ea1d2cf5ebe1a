/*
 * Declares four callbacks reporting whether a dragged view maximized, minimized, or closed
 * sideways.
 */
package com.fennonex.bleheadlight.drag;

/**
 * 继承者监听的接口
 */
public interface DraggableListener {
	void onMaximized();
	void onMinimized();
	void onClosedToLeft();
	void onClosedToRight();
}
