/*
 * Builds a Volley request that sends encrypted, signed form parameters and decrypts the JSON
 * reply. The constructors call init, which puts the access token, the current time and a random
 * number into an encrypted "extend" value. init then packs every other caller parameter into one
 * JSON object, encrypts it as "secretStr" and signs the outer map with C.getSig. getBody
 * URL-encodes that map as the body, and parseNetworkResponse decrypts the reply before
 * deliverResponse passes it to the listener.
 */
package com.ralsarex.mobile72.js.http;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.activity.manager.DialogActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.utils.C;
import com.ralsarex.mobile72.js.utils.Des3;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.sz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WDJsonObjectRequest extends Request<JSONObject> {
	private static final String PROTOCOL_CHARSET = "utf-8";
	private static final String PROTOCOL_CONTENT_TYPE =
	        String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);
	private Response.Listener<JSONObject> mListener;
	private HashMap<String, String> mParams;
	private Boolean mNeedAuth = true;
	
	public String url = ""; 
	
	/**
	 * Uses 45000 as the retry policy timeout and the application's stored access token.
	 */
	public WDJsonObjectRequest(String requset_url,int method,HashMap<String, String> params, Boolean needAuth, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		super(method,requset_url, errorListener);
		init(requset_url, method, params, needAuth, listener, errorListener, null, 45000);
	}
	
	public WDJsonObjectRequest(String requset_url,int method,HashMap<String, String> params,Boolean needAuth,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,int retryTime){
		super(method,requset_url, errorListener);
		init(requset_url, method, params, needAuth, listener, errorListener, null, retryTime);
	}
	
	/**
	 * The given accessToken replaces the application's token in "extend" when it is non-null.
	 */
	public WDJsonObjectRequest(String requset_url,int method,HashMap<String, String> params,Boolean needAuth,String accessToken ,Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
		super(method,requset_url, errorListener);
		init(requset_url, method, params, needAuth, listener, errorListener, accessToken, 45000);
	}
	
	/**
	 * params must be non-null, and it is changed in place: "extend" and "origin" are written into
	 * the caller's map.
	 */
	public void init(String requset_url,int method,HashMap<String, String> params, Boolean needAuth, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String accessToken, int retryTime){
		setRetryPolicy(new DefaultRetryPolicy(
				retryTime,
				0, 1.0f));
		mListener=listener;
		mParams=new HashMap<String,String>();
		mNeedAuth = needAuth;
		String commandtype = "";
		if (params.containsKey("commandtype")) {
			commandtype = params.get("commandtype");
		}
		// For requset_url "svc" and commandtype "login" this gives "svc*commandtype:login". It is
		// used in the token-error log of parseNetworkResponse.
		url = requset_url + "*commandtype:" + commandtype;
		try {
			StringBuilder sb = new StringBuilder();
			// With needAuth false the token is left out, so the plaintext starts with a comma,
			// e.g. ",<time>,<random>".
			if (mNeedAuth)
				sb.append(accessToken == null ? BaseApplication.getInstance().getAccessToken(): accessToken);
			sb.append(",");
			sb.append(Utilities.formatNow(null)); //加入时间
			sb.append(",");
			sb.append(Utilities.randomLong()); //加入随机数
			String extend = Des3.encode(sb.toString());
			params.put("extend", extend);
		}catch (Exception e){
			e.printStackTrace();
		}
		params.put("origin", "aa");
		try {
			mParams.put("extend", params.get("extend")); //扩展位
			mParams.put("origin", params.get("origin"));  //平台来源
			// If the caller gave no commandtype this stores null, and encodeParameters leaves null
			// entries out of the body.
			mParams.put("commandtype", params.get("commandtype")); //接口名称
			mParams.put("secretVersion", "aa_" + Utils.getVersionCode(BaseApplication.getInstance().getApplicationContext()));
			JSONObject jsonObject = new JSONObject();
			// Every remaining key, including any caller-supplied "secretVersion", goes into the
			// encrypted JSON. For example, {commandtype: login, user: a} gives {"user":"a"}.
			for (String key : params.keySet()) {
				if (key.equals("extend") || key.equals("origin")
						|| key.equals("commandtype")) {
					continue;
				}
				jsonObject.put(key, params.get(key));
				LogUtils.d(key + ":" + params.get(key));
			}
			String jsonStr = jsonObject.toString();
			String secretStr = Des3.encode(jsonStr);

			// secretStr is added before signing, so C.getSig receives all five outer fields. A
			// field added to mParams after this line would not be passed to it.
			mParams.put("secretStr", secretStr);
			// 生成 sig
			mParams.put("sig", C.getSig(mParams));
		
			String p = "";
			for (String key : mParams.keySet()) {
				if (TextUtils.isEmpty(p)){
					p = key + "=" + mParams.get(key);
				}else {
					p += "&"+ key + "=" + mParams.get(key);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * Returns a new policy on every call: 30000 ms timeout, zero retries, backoff multiplier 1.0.
	 */
	@Override
	public RetryPolicy getRetryPolicy() {
		return new DefaultRetryPolicy(30000, 0, 1.0f);
	}
	
	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String respJson = new String(
					response.data,
					HttpHeaderParser
							.parseCharset(response.headers));
			// The body is read with the charset from the response headers and decoded with Des3
			// before any JSON parsing.
			respJson = Des3.decode(respJson);
			LogUtils.showLongTextI("接口返回:" + respJson);
			JSONObject jo = new JSONObject(respJson);
			// When ret is -10000, DialogActivity is opened with the tips and tips_token_error
			// string ids. FLAG_ACTIVITY_NEW_TASK is needed because it starts from the application
			// context. The response is still delivered as a success.
			if (jo != null && jo.optInt("ret") == -10000) {
				LogUtils.e("******URL:" + url);
				Intent dialogIntent = new Intent(
						BaseApplication.getInstance().getApplicationContext(),
						DialogActivity.class);
				dialogIntent.putExtra("dialogTitle", R.string.tips);
				dialogIntent.putExtra("dialogInfo", R.string.tips_token_error);
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				BaseApplication.getInstance().getApplicationContext().startActivity(dialogIntent);
			}
			return Response.success(new JSONObject(respJson),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}
	
	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {
		// The body is built from mParams, not from the caller's params, so only the outer fields
		// and the signature are sent.
		return encodeParameters(mParams, "utf-8");
	}

	/**
	 * Form body k1=v1&k2=v2 with keys and values URL-encoded (the Des3/Base64 values hold + / =).
	 * Entries with a null value are left out. (Volley's own encodeParameters is private.)
	 */
	protected byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
		StringBuilder encodedParams = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				// The ampersand goes only between entries, so the body has no leading or trailing
				// separator.
				if (encodedParams.length() > 0) {
					encodedParams.append('&');
				}
				encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
			}
			return encodedParams.toString().getBytes(paramsEncoding);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
		}
	}
}
