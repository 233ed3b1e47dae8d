/*
 * Codes telling a query to load everything, load more, or refresh.
 */
package com.rt.utils;

public class Constant {
	public static final int QueryStatues_ALL = 0; // 查询页面全部信息
	public static final int QueryStatues_More = 1; // 查询更多
	public static final int QueryStatues_Refresh = 2;// 刷新
}
