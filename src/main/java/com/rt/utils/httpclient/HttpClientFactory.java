/*
 * Hands out one shared Commons HttpClient, created once at class load.
 */
package com.rt.utils.httpclient;

import org.apache.commons.httpclient.HttpClient;

public class HttpClientFactory {
  private static final HttpClient httpClient = 	new HttpClient();
	public static HttpClient getInstanse() {
    return httpClient;
	}
}
