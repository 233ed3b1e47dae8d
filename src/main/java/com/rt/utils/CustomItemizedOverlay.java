/*
 * Baidu map overlay that keeps its own list of pins and shows an alert with a pin's title and
 * snippet when it is tapped. The base class reads the pins through size and createItem, indexing
 * into that list, so both must agree with mOverlays.
 */
package com.rt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图上的商户图钉：点击图钉显示商户名称和地址
 */
public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context context;

	public CustomItemizedOverlay(Drawable marker, Context context) {
		super(marker);
		this.context = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
	}

	public void clear() {
		mOverlays.clear();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		new AlertDialog.Builder(context).setTitle(item.getTitle())
				.setMessage(item.getSnippet()).setPositiveButton("确定", null).show();
		// Returning true marks the tap as handled by this overlay.
		return true;
	}
}
