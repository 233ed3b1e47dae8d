/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: only the members the
 * app calls. A plain view without map tiles: it keeps the overlays, centre and zoom, draws the
 * overlays around the centre and offers taps to them, topmost first.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing in this stub, unlike the SDK's MapView, which shows its own zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setDrawOverlayWhenZooming(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** View pixel of a point: zoom 18 shows about 4 microdegrees a pixel, each level halves it. */
	public Point toPixels(GeoPoint p) {
		double scale = Math.pow(2, zoom - 20);
		return new Point(getWidth() / 2 + (int) ((p.getLongitudeE6() - center.getLongitudeE6()) * scale),
				getHeight() / 2 - (int) ((p.getLatitudeE6() - center.getLatitudeE6()) * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap((int) event.getX(), (int) event.getY(), this)) {
					break;
				}
			}
		}
		return true;
	}
}
