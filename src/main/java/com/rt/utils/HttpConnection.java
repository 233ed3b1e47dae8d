/*
 * Blocking helper that fetches a URL and decodes the response body as a bitmap.
 */
package com.rt.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection {

	public HttpConnection() {
	}

	/* 下载图片，失败返回null */
	public Bitmap downloadImage(String url) {
		try {
			// This call blocks, so run it off the main thread, as ReadValidateTask and
			// BitmapManager's workers do.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, so null means either a failed
			// request or an unreadable image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			Log.e("downloadImage", url + " " + e.getLocalizedMessage());
			return null;
		}
	}
}
