/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: only what a subclass
 * needs. Draws one marker per item (bottom centre on the point) and passes a tap on a marker to
 * onTap(index).
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<I extends OverlayItem> extends Overlay {
	private final Drawable marker;

	public ItemizedOverlay(Drawable marker) {
		this.marker = marker;
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
	}

	protected abstract I createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (int i = 0; i < size(); i++) {
			Point p = mapView.toPixels(createItem(i).getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(int x, int y, MapView mapView) {
		for (int i = size() - 1; i >= 0; i--) {
			Point p = mapView.toPixels(createItem(i).getPoint());
			if (marker.getBounds().contains(x - p.x, y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
