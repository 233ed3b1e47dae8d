/*
 * Stand-in for the Baidu map SDK's location manager (com.baidu.mapapi), which can't be had here:
 * only the members the app calls. It reports the device's position from Android's own
 * LocationManager: while started, a listener gets the last known fix of the enabled providers at
 * once, then every new fix, on the main thread, until removeUpdates.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
	public static final int MK_GPS_PROVIDER = 0;
	public static final int MK_NETWORK_PROVIDER = 1;

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> providers = new ArrayList<String>();
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private int intervalSeconds = 3;
	private boolean started;
	private boolean listening;

	private final android.location.LocationListener systemListener = new android.location.LocationListener() {
		public void onLocationChanged(Location location) {
			for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
				listener.onLocationChanged(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	MKLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void enableProvider(int provider) {
		String name = provider == MK_GPS_PROVIDER ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (!providers.contains(name)) {
			providers.add(name);
		}
	}

	public void setNotifyInternal(int maxSeconds, int minSeconds) {
		intervalSeconds = maxSeconds;
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		if (started) {
			listen();
			postLastKnown(listener);
		}
	}

	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			unlisten();
		}
	}

	void start() {
		started = true;
		if (!listeners.isEmpty()) {
			listen();
			for (LocationListener listener : listeners) {
				postLastKnown(listener);
			}
		}
	}

	void stop() {
		started = false;
		unlisten();
	}

	/** The enabled providers this device has. */
	private List<String> available() {
		List<String> list = new ArrayList<String>(providers);
		list.retainAll(locationManager.getAllProviders());
		return list;
	}

	private void listen() {
		if (!listening) {
			listening = true;
			for (String provider : available()) {
				locationManager.requestLocationUpdates(provider, intervalSeconds * 1000L, 0,
						systemListener, Looper.getMainLooper());
			}
		}
	}

	private void unlisten() {
		if (listening) {
			listening = false;
			locationManager.removeUpdates(systemListener);
		}
	}

	/** Hands the newest last known fix to the listener, if it is still registered by then. */
	private void postLastKnown(final LocationListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Location best = null;
				for (String provider : available()) {
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null && (best == null || location.getTime() > best.getTime())) {
						best = location;
					}
				}
				if (best != null && started && listeners.contains(listener)) {
					listener.onLocationChanged(best);
				}
			}
		});
	}
}
