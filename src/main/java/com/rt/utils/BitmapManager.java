/*
 * Process-wide image loader for list rows. A cached bitmap is shown at once. Otherwise the shared
 * placeholder is shown while one of three worker threads downloads and scales the image, caches it
 * by URL and posts it to the main thread. Callers must set the ImageView's tag to the URL first,
 * because a row whose tag changed in the meantime is not overwritten.
 */
package com.rt.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表图片：先显示缓存或占位图，后台下载缩放后再设置（ImageView的tag仍是该url时）。
 */
public enum BitmapManager {
	INSTANCE;

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One placeholder is shared by every caller, and the last setPlaceholder call wins.
	 */
	private Bitmap placeholder;

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	public void loadBitmap(final String url, final ImageView imageView, final int width,
			final int height, boolean flag) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(placeholder);
		pool.execute(new Runnable() {
			public void run() {
				Bitmap bmp = new HttpConnection().downloadImage(url);
				// A failed download is not cached, so the next request for the same URL tries
				// again, and the placeholder stays.
				if (bmp == null) {
					return;
				}
				// Scaling happens on the worker thread, and the cache keeps only the scaled copy.
				final Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
				cache.put(url, scaled);
				handler.post(new Runnable() {
					public void run() {
						// Checked on the main thread at delivery time. If the row was reused for
						// another URL, the bitmap is only cached, not shown.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(scaled);
						}
					}
				});
			}
		});
	}
}
