/*
 * Process-wide mutable statics shared between screens: login state, session and card data,
 * first-load flags and screen sizes.
 */
package com.rt.utils;

import java.util.ArrayList;
import java.util.List;

public class DataContainer {
	public static String loginname = "";
	public static boolean isLoginSuccess = false; // false: 用户没有登陆 true: 用户已经登录
	public static List<String> cardNoList = new ArrayList<String>();
	public static String sessionid = "";
	public static boolean isFirstLoginBalance = false; // 首次登录加载余额列表
	public static boolean isFirstLoginTradeList = false; // 首次登录加载交易记录列表
	/**
	 * Read once by AdjustFontSize's static initializer, so set it before that class loads.
	 */
	public static int disWidth = 0; // 获取屏幕宽度的参数
	public static int disHeight = 0; // 屏幕高度
	public static int disHeightVisible = 0; // 实际显示主页面的高度
	public static int btnWidth=0; //主页图标的尺寸
}
