/*
 * Single-method callback that asks for a redraw and returns an int.
 */
package com.brilarix.view.GifView;

public interface GifReDraw {

	int reDraw();
	
}
