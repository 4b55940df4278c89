package com.ralvono.extralibs.draw;

/**
 * Receives the colour tapped in the ColorAdapter grid.
 */
public interface ColorSelectionListener {
	void onColorSelected(int color);
}
