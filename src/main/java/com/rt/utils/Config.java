/*
 * Reads the config resource bundle once, on first use of the class; a missing key throws
 * MissingResourceException and a non-numeric sleepTime throws NumberFormatException.
 */
package com.rt.utils;

import java.util.ResourceBundle;

public class Config {
	public static String ip,microphoneShow="请在网络环境好的地方对着话筒用普通话匀速说话";
	public static int sleepTime;
	public static String appPath,appName,appVersionName;
	static{
		ResourceBundle rb = ResourceBundle.getBundle("config");
		ip=rb.getString("ip");
		sleepTime = Integer.valueOf(rb.getString("sleepTime"));
		appPath = rb.getString("appPath");
		appName = rb.getString("appName");
		appVersionName = rb.getString("appVersionName");
	}
}
