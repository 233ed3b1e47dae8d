/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: only the members the
 * app calls. An Activity that holds a MapView.
 */
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/**
	 * Ignores the manager and always returns true here, whereas the SDK's call sets the map up
	 * with it.
	 */
	public boolean initMapActivity(BMapManager mapManager) {
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
