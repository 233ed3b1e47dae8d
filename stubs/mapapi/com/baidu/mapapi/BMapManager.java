/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: only the members the
 * app calls. The key given to init is the SDK's business and is neither checked nor kept.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final MKLocationManager locationManager;

	public BMapManager(Context context) {
		locationManager = new MKLocationManager(context);
	}

	public boolean init(String key, Object generalListener) {
		return true;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}

	public void start() {
		locationManager.start();
	}

	public void stop() {
		locationManager.stop();
	}
}
