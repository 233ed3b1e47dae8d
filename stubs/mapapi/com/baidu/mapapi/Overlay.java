/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: only the members the
 * app calls. Something the MapView draws and offers taps to; does nothing by itself.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;

public class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at view pixel (x, y); true when this overlay handled it. */
	public boolean onTap(int x, int y, MapView mapView) {
		return false;
	}
}
