/*
 * One instance acts as both Volley listeners of the single request it posts, so start and done
 * bracket exactly one round trip. Subclasses supply onOk and may override onFail, and they call
 * one of the two post methods. The JSON body goes as form fields, while a ParamItem list becomes a
 * multipart upload.
 */
package com.ralsarex.mobile72.js.http;

import android.content.Context;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 带进度框的 POST 请求及其回调：post 显示进度框（等待时停用给定的按钮）后发出请求；收到回复或出错时关掉进度框、
 * 按钮重新可用，ret 为 0 时交给 onOk，其余交给 onFail（默认 StatusUtils.handleStatus），网络错误由
 * StatusUtils.handleError 提示。
 */
public abstract class RetListener implements Response.Listener<JSONObject>, Response.ErrorListener {

	private final Context context;
	private final View button;

	public RetListener(Context context) {
		this(context, null);
	}

	/**
	 * @param button 等待回复时停用的按钮，可为 null
	 */
	public RetListener(Context context, View button) {
		this.context = context;
		this.button = button;
	}

	/** ret 为 0 的回复 */
	protected abstract void onOk(JSONObject response);

	/** ret 不为 0 的回复 */
	protected void onFail(JSONObject response) {
		StatusUtils.handleStatus(response, context);
	}

	@Override
	public void onResponse(JSONObject response) {
		// done runs before the callbacks, so onOk or onFail may start another post and show its
		// own dialog.
		done();
		// optInt yields 0 when "ret" is missing or not a number, so such a reply also goes to
		// onOk.
		if (response.optInt("ret") == 0) {
			onOk(response);
		} else {
			onFail(response);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		done();
		StatusUtils.handleError(error, context);
	}

	/**
	 * Both outcomes share this step, so the dialog and the button are always released, whether a
	 * reply or an error arrives.
	 */
	private void done() {
		ProgressDialogUtils.dismissProgressBar();
		if (button != null) {
			button.setEnabled(true);
		}
	}

	/**
	 * 显示进度框（文字 progress，cancelable 为可否用返回键取消），把 params 发到 url，请求记在 tag 下。
	 */
	public void post(String tag, String url, HashMap<String, String> params, String progress, boolean cancelable) {
		// The button is disabled before the request is queued, so another tap cannot send a
		// duplicate while this one is pending.
		start(progress, cancelable);
		BaseApplication.getInstance().addToRequestQueue(
				new WDJsonObjectRequest(url, Request.Method.POST, params, true, this, this), tag);
	}

	/** 同上，带文件上传（WDJsonObjectMultipartRequest） */
	public void post(String tag, String url, List<ParamItem> params, String progress, boolean cancelable) {
		start(progress, cancelable);
		BaseApplication.getInstance().addToRequestQueue(
				new WDJsonObjectMultipartRequest(url, Request.Method.POST, params, true, this, this), tag);
	}

	private void start(String progress, boolean cancelable) {
		if (button != null) {
			button.setEnabled(false);
		}
		ProgressDialogUtils.showProgressDialog(progress, context, cancelable);
	}
}
