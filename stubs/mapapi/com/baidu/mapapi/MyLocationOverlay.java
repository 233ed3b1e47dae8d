/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: only the members the
 * app calls. Draws nothing; the app centres the map on the fix itself.
 */
package com.baidu.mapapi;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * No compass in this stub, unlike the SDK's, which draws one on the map.
	 */
	public void enableCompass() {
	}

	public void enableMyLocation() {
	}

	public void disableMyLocation() {
	}
}
