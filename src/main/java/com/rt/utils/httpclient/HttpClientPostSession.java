/*
 * Posts form fields with the shared client from HttpClientFactory and returns the response body as
 * text. Because the client is shared, each request carries whatever state that client holds.
 */
package com.rt.utils.httpclient;

import android.util.Log;

import java.util.Properties;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 表单POST，共用HttpClientFactory的客户端，登录后的JSESSIONID随每次请求带上。
 */
public class HttpClientPostSession {

	public HttpClientPostSession() {
	}

	/* 返回UTF-8解码的原始内容，出错返回"" */
	public String postPage(String url, Properties data) {
		PostMethod method = null;
		try {
			method = new PostMethod(url);
			// Parameters are encoded as UTF-8, so non-ASCII field values such as Chinese text are
			// sent intact.
			method.getParams().setContentCharset("UTF-8");
			if (data != null) {
				// Each property becomes one form field; a null data set sends a POST with no
				// fields.
				for (String key : data.stringPropertyNames()) {
					method.addParameter(key, data.getProperty(key));
				}
			}
			HttpClientFactory.getInstanse().executeMethod(method);
			return new String(method.getResponseBody(), "UTF-8");
		} catch (Exception e) {
			Log.e("postPage", url + " " + e.getLocalizedMessage());
			return "";
		} finally {
			if (method != null) {
				// Released in finally, so the shared client gets its connection back even when the
				// request or decoding fails.
				method.releaseConnection();
			}
		}
	}
}
