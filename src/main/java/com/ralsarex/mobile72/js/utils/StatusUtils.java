/*
 * Turns a failed API response or a Volley error into a short message passed to T.showShort, and
 * logs the raw details first.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;

import org.json.JSONObject;

/**
 * 接口返回状态与网络错误的统一提示
 */
public class StatusUtils {

	/**
	 * ret 非 0 的返回：提示服务端给的 msg，没有 msg 时提示“操作失败”。
	 * （ret -10000 的登录失效已由 WDJsonObjectRequest 弹框处理）
	 */
	public static void handleStatus(JSONObject response, Context context) {
		// optInt gives 0 when ret is absent, so such a response is handled like ret 0 here.
		LogUtils.e("ret:" + response.optInt("ret") + " msg:" + response.optString("msg"));
		if (response.optInt("ret") == -10000) {
			return;
		}
		// An absent msg gives "", and a JSON null gives the text "null".
		String msg = response.optString("msg");
		if (StringUtils.isEmptyOrNull(msg)) {
			msg = "操作失败";
		}
		T.showShort(context, msg);
	}

	/**
	 * Volley 请求失败：按错误类型提示
	 */
	public static void handleError(VolleyError error, Context context) {
		String msg;
		if (error instanceof TimeoutError) {
			msg = "网络连接超时，请稍后重试";
		} else if (error instanceof NoConnectionError) {
			msg = "网络连接失败，请检查网络设置";
		} else if (error instanceof AuthFailureError) {
			msg = "身份验证失败，请重新登录";
		} else if (error instanceof ServerError) {
			msg = "服务器异常，请稍后重试";
		} else if (error instanceof NetworkError) {
			msg = "网络异常，请稍后重试";
		} else if (error instanceof ParseError) {
			msg = "数据解析失败";
		} else {
			// Also reached for a null error, since instanceof is false for null.
			msg = "网络通讯异常";
		}
		LogUtils.e("VolleyError: " + error);
		T.showShort(context, msg);
	}

	/**
	 * 其它错误：直接提示给定文字
	 */
	public static void handleOtherError(String msg, Context context) {
		LogUtils.e(msg);
		T.showShort(context, msg);
	}
}
