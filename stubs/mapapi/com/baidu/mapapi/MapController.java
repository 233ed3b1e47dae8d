/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: only the members the
 * app calls. Sets the centre and zoom its MapView keeps.
 */
package com.baidu.mapapi;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.zoom = zoom;
		mapView.invalidate();
	}

	public void setCenter(GeoPoint center) {
		mapView.center = center;
		mapView.invalidate();
	}
}
