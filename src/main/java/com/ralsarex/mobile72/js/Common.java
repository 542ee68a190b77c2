/*
 * Gathers static helpers and two dialogs held by each instance. The static part uploads a file and
 * reports the result through a Handler, and builds encrypted, signed parameter maps for H5
 * requests. It also drives sharing: a public entry point asks the server to shorten the URL, then
 * a OnekeyShare panel is built with custom SMS, class-circle and my-friends entries, which append
 * a per-channel suffix when shortening succeeded; platform errors and SMS sends are posted to a
 * share-log endpoint. The instance part shows a comment dialog whose text goes to a WebView
 * JavaScript callback, and a wheel date-time picker whose value goes to a Handler. Both store
 * their Context in mContext, and the picker's scroll listeners read wheels and adapters that exist
 * only after getDataPick has run.
 */
package com.ralsarex.mobile72.js;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.byl.datepicker.wheelview.OnWheelScrollListener;
import com.byl.datepicker.wheelview.WheelView;
import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter_new;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.activity.DiscussCreateActivity;
import com.ralsarex.mobile72.js.activity.SharetoClassActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.http.InviteData;
import com.ralsarex.mobile72.js.http.ParamItem;
import com.ralsarex.mobile72.js.http.WDJsonObjectMultipartRequest;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.C;
import com.ralsarex.mobile72.js.utils.Des3;
import com.ralsarex.mobile72.js.utils.FaceUtils;
import com.ralsarex.mobile72.js.utils.FaceUtils.Face;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.FacePanelView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {
	/**
	 * Passed as the tag of every Volley request added to the queue here, so all of them are filed
	 * under this class's simple name.
	 */
	private static String TAG = Common.class.getSimpleName();
	/**
	 * Static and shared by every call: the upload success listener overwrites it, so it always
	 * holds the URL of the most recent successful upload, or null before any.
	 */
	public static String fileUrl = null;
	/**
	 * 上传文件（单个）
	 * @param context
	 * @param file
	 * @param handle
	 * @return
	 */
	public static String uploadFlieData(final Context context, File file,
			final Handler handle) {
		
		// One Message is built up front and completed by whichever listener runs, so each upload
		// sends exactly one message: what 1007 with the file URL as obj, or what 1008 with no obj.
		final Message message = new Message();
		
		List<ParamItem> params = new ArrayList<ParamItem>();
		params.add(new ParamItem("commandtype", "uploadFileData", 1));
		params.add(new ParamItem("fileupload", file, 2));
		// The request is multipart: the command type goes as a plain field and the File as a file
		// part, POSTed to the upload endpoint.
		WDJsonObjectMultipartRequest mRequest = new WDJsonObjectMultipartRequest(
				Consts.SERVER_uploadFileData, Request.Method.POST, params, true,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A ret of 0 marks success; optInt gives 0 when ret is missing, so a reply
						// without ret is also handled as success.
						if (response.optInt("ret") == 0) {
							//发消息
							fileUrl = response.optString("fileUrl");
							
							message.what = 1007;
							message.obj = fileUrl;
						}
						else {
							message.what = 1008;													
							// On a non-zero ret the response is handed to StatusUtils before the
							// failure message is sent, so any status handling there runs first.
							StatusUtils.handleStatus(response, context);
						}
						// Sent after either branch, so the Handler sees 1007 or 1008 for every
						// server reply.
						handle.sendMessage(message);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {					
						message.what = 1008;					
						// Network and parse failures send the same 1008 code as a non-zero ret, so
						// the Handler cannot tell the two apart.
						StatusUtils.handleError(arg0, context);
						handle.sendMessage(message);
					}
				});
		
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
		
		// The request only runs after this method returns, so this value is whatever fileUrl held
		// at call time, from an earlier upload or null. The URL of this upload reaches the caller
		// only through the 1007 message.
		return fileUrl;
	}
	
	public static HashMap<String, String> h5_Des3() {
		return null;
	}
	
	/**
	 * Builds the H5 request map from device fields alone. Three plain values are turned into a
	 * JSON string, encrypted into secretStr, and sent next to an encrypted extend token, fixed
	 * origin and command values, a version tag and a signature.
	 */
	public static HashMap<String, String> h5_Des3_2() {
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> mParams = new HashMap<String, String>();
		// The extend token is "accessToken,now,random" before encryption. With the random part it
		// differs on each call even within the same formatted time.
		StringBuilder sb = new StringBuilder();	  //extend
	    String accessToken = BaseApplication.getInstance().getAccessToken();
        sb.append(accessToken);
        sb.append(",");
        sb.append(Utilities.formatNow(null));
        sb.append(",");
        sb.append(Utilities.randomLong());
        String extend = null;
        try {
        	// If encryption throws, the trace is printed and extend stays null, and that null is
        	// still put into mParams further down.
        	extend = Des3.encode(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("osType", "aa");
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("osVersion", android.os.Build.VERSION.RELEASE);
        try {
            String jsonString = "{";
            // Values are joined into JSON text as they are, with no escaping, and HashMap order is
            // unspecified, so key order inside the JSON can change between runs.
            for (String key : params.keySet()) {
                jsonString += "\"" + key + "\":\"" + params.get(key) + "\",";
                LogUtils.d(key + ":" + params.get(key));
            }
            if (jsonString.equals("{")) {
        	    jsonString = "{" + "}";
    	    } else {
    		    // Each entry ends with a comma, so the last one is cut off before closing. For
    		    // example {"osType":"aa", becomes {"osType":"aa"}.
    		    jsonString = jsonString.substring(0, jsonString.length() - 1)
    				+ "}";
    		}
            
            LogUtils.d("jsonString:" + jsonString);
            // Only this encrypted form of the device JSON is sent; the plain map is not added to
            // mParams.
            String secretStr = Des3.encode(jsonString);            
            mParams.put("secretStr", secretStr);            
    		mParams.put("extend", extend);	    		
    		mParams.put("origin", "K12");
    		mParams.put("commandtype", "h5");
    		// The version tag is the fixed prefix, an underscore and the app's version code, so
    		// version code 12 gives "aa_12".
    		mParams.put("secretVersion", "aa" + "_"
    				+ Utils.getVersionCode(BaseApplication.getInstance().getApplicationContext()));
    		// The signature is computed from the map as it stands, so it must be put last for
    		// secretStr, extend, origin, commandtype and secretVersion to be in the map when it is
    		// computed.
    		mParams.put("sig", C.getSig(mParams));		    	
        } catch (Exception e) {
            e.printStackTrace();
        }        
        for (String key : mParams.keySet()) {
        	LogUtils.d(key);
        }
        
		return mParams;
		
	}
	
	/**
	 * Returns the caller's map as it is, with nothing added or encrypted.
	 */
	public static HashMap<String, String> h5_Des3(HashMap<String, String> params) {
		return params;
		
	}
	
	/**
	 * Same scheme as the no-argument version, but the caller's entries are encrypted together with
	 * the device fields. The caller's map is changed in place: the three device keys are added to
	 * it, replacing any values already under those names.
	 */
	public static HashMap<String, String> h5_Des3_2(HashMap<String, String> params) {
		HashMap<String, String> mParams = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();	  //extend
	    String accessToken = BaseApplication.getInstance().getAccessToken();
        sb.append(accessToken);
        sb.append(",");
        sb.append(Utilities.formatNow(null));
        sb.append(",");
        sb.append(Utilities.randomLong());
        String extend = null;
        try {
        	extend = Des3.encode(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("osType", "aa");
        params.put("deviceModel", android.os.Build.MODEL);
        params.put("osVersion", android.os.Build.VERSION.RELEASE);
        try {
            // For example a caller map {"classId":"7"} plus the device fields yields a JSON with
            // four pairs. A key named extend, origin or commandtype would stay only in the log.
            String jsonString = "{";
            for (String key : params.keySet()) {
            	// Keys equal to "extend", "origin" or "commandtype" are kept out of the
            	// encrypted JSON. They are only logged.
            	if (!key.equals("extend") && !key.equals("origin") && !key.equals("commandtype")) {//这些键不放入加密内容
            		jsonString += "\"" + key + "\":\"" + params.get(key) + "\",";
				}
                LogUtils.d(key + ":" + params.get(key));
            }
            // A map holding only the three skipped keys leaves the text at "{", which is turned
            // into "{}" so an empty object is encrypted.
            if (jsonString.equals("{")) {
        	    jsonString = "{" + "}";
    	    } else {
    		    jsonString = jsonString.substring(0, jsonString.length() - 1)
    				+ "}";
    		}
            
            LogUtils.d("jsonString:" + jsonString);
            String secretStr = Des3.encode(jsonString);            
            mParams.put("secretStr", secretStr);            
    		mParams.put("extend", extend);	    		
    		mParams.put("origin", "K12");
    		mParams.put("commandtype", "h5");
    		mParams.put("secretVersion", "aa" + "_"
    				+ Utils.getVersionCode(BaseApplication.getInstance().getApplicationContext()));
    		// As in the other variant, the signature is taken last so it covers the five entries
    		// already in mParams.
    		mParams.put("sig", C.getSig(mParams));		    	
        } catch (Exception e) {
            e.printStackTrace();
        }        
        
		return mParams;
		
	}
	
	/**
	 * Builds the same "accessToken,now,random" token as the H5 builders and returns it encrypted,
	 * or null if encryption throws.
	 */
	public static String getExtend() {
	    StringBuilder sb = new StringBuilder();	  //extend
	    String accessToken = BaseApplication.getInstance().getAccessToken();
        sb.append(accessToken);
        sb.append(",");
        sb.append(Utilities.formatNow(null));
        sb.append(",");
        sb.append(Utilities.randomLong());
        String extend = null;
        try {
        	extend = Des3.encode(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
		return extend;
	}
					
	/**
	 * Step one of the share flow: the long URL is POSTed to the shortening endpoint, and either
	 * reply opens the panel through showShareType. reType 0 carries the short URL, so per-channel
	 * suffixes are added later; -1 carries the long URL marked as shared.
	 */
	private static void shareInterface(final Context context, final String picurl, final String title, final String url, final String content, final String shareid, final int shareType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "shareChannel");
		params.put("url", url);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_shareChannel, Request.Method.POST, params,
				true, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The progress bar is dismissed on every path, including the error path,
						// which opens no panel.
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {							
							// On success the short URL comes back in the data field; optString
							// gives an empty string if it is missing.
							String shortUrl = response.optString("data");
							int reType = 0;//短网址转换成功
							showShareType(context, picurl, title, shortUrl, content, shareid, shareType, reType);
						} else {
							// Fallback when shortening fails: a url of page?id=7 becomes
							// page?id=7&isShare=1, and page becomes page?isShare=1. An empty url
							// stays empty.
							String s =  "";
							if (url.equals("")) {
								s = "";
							} else if (url.contains("?")) {
								s = url + "&isShare=1";
							} else {
								s = url + "?isShare=1";
							}
							int reType = -1;//短网址转换失败
							showShareType(context, picurl, title, s, content, shareid, shareType, reType);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						// A network failure ends the flow here: the error is handled and no share
						// panel is shown.
						StatusUtils.handleError(arg0, context);
					}
				}, 3000);
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**
	 * Same shortening step, but it also carries content_friend and from through to the private
	 * showShareType, which uses them to build message text and to decide whether class-circle
	 * sharing runs.
	 */
	private static void shareInterface(final Context context, final String picurl, final String title, final String url, final String content, final String content_friend, final String shareid, final int shareType, final int from) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "shareChannel");
		params.put("url", url);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_shareChannel, Request.Method.POST, params,
				true, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {							
							String shortUrl = response.optString("data");
							int reType = 0;//短网址转换成功
							showShareType(context, picurl, title, shortUrl, content, content_friend, shareid, shareType, from, reType);
						} else {
							String s =  "";
							if (url.equals("")) {
								s = "";
							} else if (url.contains("?")) {
								s = url + "&isShare=1";
							} else {
								s = url + "?isShare=1";
							}
							int reType = -1;//短网址转换失败
							showShareType(context, picurl, title, s, content, content_friend, shareid, shareType, from, reType);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				}, 3000);		
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**
	 * Shortening step for invitations: both outcomes open showInviteFriendType in place of the
	 * general share panel.
	 */
	private static void shareInviteFriendInterface(final Context context, final String picurl, final String title, final String url, final String content, final String shareid, final int shareType) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "shareChannel");
		params.put("url", url);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_shareChannel, Request.Method.POST, params,
				true, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {							
							String shortUrl = response.optString("data");
							int reType = 0;//短网址转换成功
							showInviteFriendType(context, picurl, title, shortUrl, content, shareid, shareType, reType);
						} else {
							String s =  "";
							if (url.equals("")) {
								s = "";
							} else if (url.contains("?")) {
								s = url + "&isShare=1";
							} else {
								s = url + "?isShare=1";
							}
							int reType = -1;//短网址转换失败
							showInviteFriendType(context, picurl, title, s, content, shareid, shareType, reType);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				}, 3000);		
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**
	 * Public entry point: a null or empty url does nothing at all, with no request and no panel;
	 * otherwise the URL is shortened first.
	 */
	public static void showShareTypeDialog(Context context, String picurl, String title, String url, String content, final String shareid, int shareType) {
	    if (!StringUtils.isEmptyOrNull(url)) {
	    	//先缩短网址再走分享流程
	    	shareInterface(context, picurl, title, url, content, shareid, shareType);
		}
	}
	
	/**
	 * Opens the share panel straight away without shortening. The URL only gets the isShare
	 * marker, and no per-channel suffixes are added. Any exception while building the panel is
	 * printed and no panel is shown.
	 */
	public static void showShareTypeDialog2(final Context context, final String picurl, final String title, final String url, final String content, final String shareid, final int shareType) {
		try {
		String shareUrl = "";
		if (url.equals("")) {
			shareUrl = "";
		} else if (url.contains("?")) {
			shareUrl = url + "&isShare=1";
		} else {
			shareUrl = url + "?isShare=1";
		}
		LogUtils.d(TAG + "2222picurl:" + picurl);		
		// The panel title is always this fixed text; the title parameter is only logged elsewhere
		// and not used here.
		String shareTitle = "这是一条来自智慧教育苏州的分享!";	
		final OnekeyShare oks = new OnekeyShare();		
		oks.setTitle(shareTitle);
		// Universal Image Loader loads in the background, so show() further down runs before
		// either callback. The image URL is set on oks only once loading finishes, falling back to
		// the default icon on failure.
		ImageLoader.getInstance().loadImage(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				oks.setImageUrl(Consts.DEFAULT_CLASS_ICON);
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				oks.setImageUrl(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl);
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			
			}
		});
		oks.setUrl(shareUrl);
		oks.setText(content);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// 令编辑界面显示为对话框模式
		oks.setDialogMode();
		// 平台设置信息
        oks.disableSSOWhenAuthorize();
        		
		
		// Only errors are reported: the platform name goes to the share log, with "Wechat" used
		// when no platform is given. Completion and cancel do nothing.
		oks.setCallback(new PlatformActionListener() {
			
			public void onError(Platform plat, int arg1, Throwable arg2) {
				// 分享失败的统计
				sendShareLog(plat == null ? "Wechat" : plat.getName(), shareid);
			}
			
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
			}
			
			public void onCancel(Platform arg0, int arg1) {
			}
		});
		Bitmap enableLogo_1 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.short_sms);
        Bitmap disableLogo_1 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.short_sms);
        String label = "短信";
        final String s1 = shareUrl;
        // The SMS entry opens the messaging app through an ACTION_SENDTO smsto: intent, with the
        // body prefilled, and logs the share as "短信".
        OnClickListener listener_1 = new OnClickListener() {
                public void onClick(View v) {
    				Uri uri = Uri.parse("smsto:");
    				Intent ii = new Intent(android.content.Intent.ACTION_SENDTO,
    						uri);
    				String shareContent = null;
    				// The body is picurl when url is empty, otherwise the marked URL. The two
    				// conditions cover every case, so the toast branch never runs and shareContent
    				// is never null here.
    				if (StringUtils.isEmptyOrNull(url)) {
						shareContent = picurl;
					} else if (!StringUtils.isEmptyOrNull(url)) {
						shareContent = s1;
					} else {
						//URL&IMAGE都为空
						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
					}
    				ii.putExtra("sms_body", shareContent);
    				context.startActivity(ii);
    				//发送到服务器的统计
    				sendShareLog("短信", shareid);
                }
        };
        oks.setCustomerLogo(enableLogo_1, disableLogo_1, label, listener_1);
        
        //第二个自定义平台图标（发到班级圈）
        Bitmap enableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        Bitmap disableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        String label_2 = "班级圈";
        final String finalTitle = shareTitle;
        // The class-circle entry opens SharetoClassActivity with the fixed title. The content text
        // is sent only when url is non-empty, and the unmarked url is passed rather than shareUrl.
        OnClickListener listener_2 = new OnClickListener() {
                public void onClick(View v) {
                	String shareContent;
    				if (StringUtils.isEmptyOrNull(url)) {
						shareContent = "";
					} else {
						shareContent = content;
					}
					SharetoClassActivity.actionStart(context, finalTitle, shareContent, picurl, url, shareType);
                }
        };
        oks.setCustomerLogo(enableLogo_2, disableLogo_2, label_2, listener_2);   
        
        //第三个自定义平台图标（发给我的好友）
        Bitmap logo_3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.friend);
        String label_3 = "我的好友";
        // The my-friends entry opens the friend-discussion screen with the raw url, or picurl if
        // the url is empty. isfromset 3 is passed as it stands.
        OnClickListener listener_3 = new OnClickListener() {
                public void onClick(View v) {
                	String shareContent = null;
    				if (StringUtils.isEmptyOrNull(url)) {
						shareContent = picurl;
					} else if (!StringUtils.isEmptyOrNull(url)) {
						shareContent = url;
					} else {
						//URL&IMAGE都为空
						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
					}
    				int isfromset = 3;
                    //分享微邮列表 给我的好友
                    DiscussCreateActivity
                            .actionStart_myfriend(context, shareContent, isfromset);
                }
        };
        oks.setCustomerLogo(logo_3, logo_3, label_3, listener_3);
        
        //第四个平台图标只解码，不加入分享面板
        BitmapFactory.decodeResource(context.getResources(), R.drawable.fxgd);
        BitmapFactory.decodeResource(context.getResources(), R.drawable.fxgd);
        
        oks.show(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the full share panel once shortening has ended. reType 0 means url is a short URL,
	 * and each channel appends its own suffix before sharing: /3 Wechat, /4 WechatMoments, /5 SMS,
	 * /1 class circle, /2 my friends. reType -1 means url already carries the isShare marker and
	 * is used unchanged.
	 */
	public static void showShareType(final Context context, final String picurl, final String title, final String url, final String content, final String shareid, final int shareType, final int reType) {
		final String shareUrl = url;
		try {
		LogUtils.d(TAG + "111picurl:" + picurl + "**title:" + title + "**url:" + url + "**shareUrl:" + shareUrl + "**content:" + content + "**shareid:" + shareid);		
		final String shareTitle = "这是一条来自智慧教育苏州的分享!";		
		final OnekeyShare oks = new OnekeyShare();
		oks.setTitle(shareTitle);
		ImageLoader.getInstance().loadImage(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				oks.setImageUrl(Consts.DEFAULT_CLASS_ICON);
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				oks.setImageUrl(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl);
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			
			}
		});
		oks.setUrl(shareUrl);
		oks.setText(content);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// 令编辑界面显示为对话框模式
		oks.setDialogMode();
		// 平台设置信息
        oks.disableSSOWhenAuthorize();          
        
        // Runs when a built-in platform's share button is pressed and sets the URL that platform
        // will share. Only Wechat and WechatMoments get a suffix; other platforms keep the URL
        // already set.
        oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
            @Override
            public void onClick(View v, List<Object> checkPlatforms) {
        		try {
        			if (reType == 0) {
        					// Only the first checked platform decides the suffix. An empty list
        					// throws, the catch prints it, and the URL set earlier stays.
        					String name = ((Platform)checkPlatforms.get(0)).getName();
        					// The suffix is always added to the unchanged shareUrl, never to the
        					// URL currently on oks, so repeated clicks give s/Ab/3 each time
        					// rather than s/Ab/3/3.
        					String shortUrl = shareUrl;
        					if (name.equals("Wechat")) {
        						shortUrl = shortUrl + "/3";																
        					} else if (name.equals("WechatMoments")) {
        						shortUrl = shortUrl + "/4";
        					}
        					LogUtils.d(TAG + "111picurl shortUrl:" + shortUrl);
        					oks.setUrl(shortUrl);
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
            }
        });    
		oks.setCallback(new PlatformActionListener() {
			
			public void onError(Platform plat, int arg1, Throwable arg2) {
				// 分享失败的统计
				sendShareLog(plat == null ? "Wechat" : plat.getName(), shareid);
			}
			
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				
			}
			
			public void onCancel(Platform arg0, int arg1) {
			}
		});
		//第一个自定义平台图标（短信）
		Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.short_sms);
        Bitmap disableLogo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.short_sms);
        String label = "短信";
        OnClickListener listener = new OnClickListener() {
                public void onClick(View v) {
                	// With a short URL, SMS appends /5, so s/Ab is sent as s/Ab/5. oks.setUrl
                	// changes the shared panel object, so a later share from the same panel starts
                	// from that URL unless its own listener sets another.
                	if (reType == 0) {//短网址转换成功
        					String shortUrl = url;
        					shortUrl = shortUrl + "/5";
        					oks.setUrl(shortUrl);
        					Uri uri = Uri.parse("smsto:");
        					Intent ii = new Intent(android.content.Intent.ACTION_SENDTO,
        							uri);
        					String shareContent = null;
        					// url is non-empty whenever the entry point was used, so the body is
        					// normally the suffixed short URL; picurl is only a fallback for an
        					// empty url.
        					if (StringUtils.isEmptyOrNull(url)) {
        						shareContent = picurl;
        					} else if (!StringUtils.isEmptyOrNull(shortUrl)) {// 短信要拼进去短网址
        						shareContent = shortUrl;
        					} else {
        						//URL&IMAGE都为空
        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
        					}
        				
        					ii.putExtra("sms_body", shareContent);
        					context.startActivity(ii);
        					//发送到服务器的统计
        					sendShareLog("短信", shareid);
                		
                	} else {//短网址转换失败的情况
                		Uri uri = Uri.parse("smsto:");
    					Intent ii = new Intent(android.content.Intent.ACTION_SENDTO,
    							uri);
    					String shareContent = null;
    					// Without a short URL the marked long URL goes into the SMS body
    					// unchanged, with no channel suffix.
    					if (StringUtils.isEmptyOrNull(url)) {
    						shareContent = picurl;
    					} else if (!StringUtils.isEmptyOrNull(url)) {
    						shareContent = shareUrl;
    					} else {
    						//URL&IMAGE都为空
    						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
    					}
    				
    					ii.putExtra("sms_body", shareContent);
    					context.startActivity(ii);
    					//发送到服务器的统计
    					sendShareLog("短信", shareid);
                	}
    				
                }
        };
        oks.setCustomerLogo(enableLogo, disableLogo, label, listener);
        
        //第二个自定义平台图标（发到班级圈）
        Bitmap enableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        Bitmap disableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        String label_2 = "班级圈";
        final String finalTitle = shareTitle;
        OnClickListener listener_2 = new OnClickListener() {
                public void onClick(View v) {
                	// Class circle appends /1. Since shortUrl always ends with /1 it is never
                	// empty, so content is always sent in this branch.
                	if (reType == 0) {//短网址转换成功
        					String shortUrl = url;
        					shortUrl = shortUrl + "/1";
        					oks.setUrl(shortUrl);        					
        					String shareContent;
        					if (StringUtils.isEmptyOrNull(shortUrl)) {
        						shareContent = "";
        					} else {
        						//有短网址
        						shareContent = content;
        					}
        					SharetoClassActivity.actionStart(context, finalTitle, shareContent, picurl, shortUrl, shareType);
                		
                	} else {//短网址转换失败的情况
        				String	shareContent;
        					// In the fallback, content is sent only when url is non-empty, and the
        					// marked long URL is passed on.
        					if (StringUtils.isEmptyOrNull(url)) {
        						shareContent = "";
        					} else {
        						shareContent = content;
        					}
        					SharetoClassActivity.actionStart(context, finalTitle, shareContent, picurl, url, shareType);
                	}					
                }
        };
        oks.setCustomerLogo(enableLogo_2, disableLogo_2, label_2, listener_2);
        
        
        //第三个自定义平台图标（发给我的好友）
        Bitmap logo_3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.friend);
        String label_3 = "我的好友";
        OnClickListener listener_3 = new OnClickListener() {
                public void onClick(View v) {
                	// isfromset is passed as it stands to the friend screen in both branches.
                	int isfromset = 3;
                	if (reType == 0) {//短网址转换成功
        					String shortUrl = url;
        					// My-friends appends /2, and that suffixed short URL becomes the
        					// message text. The picurl and toast branches cannot run here because
        					// shortUrl is never empty.
        					shortUrl = shortUrl + "/2";
        					oks.setUrl(shortUrl);
        					String shareContent = null;
        					if (StringUtils.isEmptyOrNull(shortUrl)) {
        						shareContent = picurl;
        					} else if (!StringUtils.isEmptyOrNull(shortUrl)) {
        						shareContent = shortUrl;
        					} else {
        						//URL&IMAGE都为空
        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
        					}
        					//分享微邮列表 给我的好友
            				DiscussCreateActivity
            						.actionStart_myfriend(context, shareContent, isfromset);        					
                		
                	} else {//短网址转换失败的情况
        					String shareContent = null;
        					if (StringUtils.isEmptyOrNull(url)) {
        						shareContent = picurl;
        					} else if (!StringUtils.isEmptyOrNull(url)) {
        						shareContent = url;
        					} else {
        						//URL&IMAGE都为空
        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
        					}
        					//分享微邮列表 给我的好友
            				DiscussCreateActivity
            						.actionStart_myfriend(context, shareContent, isfromset);        					
                	}
                	
                }
        };
        oks.setCustomerLogo(logo_3, logo_3, label_3, listener_3);
        
        //第四个平台图标只解码，不加入分享面板
        BitmapFactory.decodeResource(context.getResources(), R.drawable.fxgd);
        BitmapFactory.decodeResource(context.getResources(), R.drawable.fxgd);
        oks.show(context);
        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for shares that carry a separate friend text and a from value. Like the other
	 * overload, it does nothing for a null or empty url.
	 */
	public static void showShareTypeDialog(Context context, String picurl, String title, String url, String content, String content_friend, String shareid, int shareType, int from) {
	    if (!StringUtils.isEmptyOrNull(url)) {
	    	//先缩短网址再走分享流程
	    	shareInterface(context, picurl, title, url, content, content_friend, shareid, shareType, from);
		}
	}
	
	/**
	 * Variant panel that puts the content text in front of the URL in message bodies, uses
	 * content_friend for my-friends, and opens class circle only when from is 2. Unlike the public
	 * version, it has no picurl fallback in message bodies, so an empty url leaves the body null
	 * after a toast.
	 */
	private static void showShareType(final Context context, final String picurl, final String title, final String url, final String content, final String content_friend, final String shareid, final int shareType, final int from, final int reType) {
		final String shareUrl = url;
		try {
		LogUtils.d(TAG + "picurl:" + picurl + "**title:" + title + "**url:" + url + "**shareUrl:" + shareUrl + "**content:" + content + "**shareid:" + shareid);		
		final String shareTitle = "这是一条来自智慧教育苏州的分享!";		
		final OnekeyShare oks = new OnekeyShare();
		oks.setTitle(shareTitle);
		// picurl is loaded as given, with no default put in first; the default icon is used only
		// if loading fails.
		ImageLoader.getInstance().loadImage(picurl, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				oks.setImageUrl(Consts.DEFAULT_CLASS_ICON);
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				oks.setImageUrl(picurl);
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			
			}
		});
		oks.setUrl(shareUrl);
		oks.setText(content);
		oks.setSilent(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// 令编辑界面显示为对话框模式
		oks.setDialogMode();
		// 平台设置信息
        oks.disableSSOWhenAuthorize();          
        
        oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
            @Override
            public void onClick(View v, List<Object> checkPlatforms) {
        		try {
        			if (reType == 0) {
        					String name = ((Platform)checkPlatforms.get(0)).getName();
        					String shortUrl = url;
        					if (name.equals("Wechat")) {
        						shortUrl = shortUrl + "/3";																
        					} else if (name.equals("WechatMoments")) {
        						shortUrl = shortUrl + "/4";
        					}
        					oks.setUrl(shortUrl);
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
            }
        });    
		oks.setCallback(new PlatformActionListener() {
			
			public void onError(Platform plat, int arg1, Throwable arg2) {
				// 分享失败的统计
				sendShareLog(plat == null ? "Wechat" : plat.getName(), shareid);
			}
			
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				
			}
			
			public void onCancel(Platform arg0, int arg1) {
			}
		});
		//第一个自定义平台图标（短信）
		Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.short_sms);
        Bitmap disableLogo = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.short_sms);
        String label = "短信";
        OnClickListener listener = new OnClickListener() {
                public void onClick(View v) {
                	// With a short URL the SMS body is content followed by the /5 URL. For example
                	// content "See: " and short URL s/Ab give "See: s/Ab/5".
                	if (reType == 0) {//短网址转换成功
        					String shortUrl = url;
        					shortUrl = shortUrl + "/5";
        					oks.setUrl(shortUrl);
        					Uri uri = Uri.parse("smsto:");
        					Intent ii = new Intent(android.content.Intent.ACTION_SENDTO,
        							uri);
        					String shareContent = null;
        					if (!StringUtils.isEmptyOrNull(shortUrl)) {// 短信要拼进去短网址
        						shareContent = content + shortUrl;
        					} else {
        						// This toast only runs if shortUrl is empty, which cannot happen
        						// after appending /5. The intent is still started even when
        						// shareContent is null.
        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
        					}
        				
        					ii.putExtra("sms_body", shareContent);
        					context.startActivity(ii);
        					//发送到服务器的统计
        					sendShareLog("短信", shareid);
                		
                	} else {//短网址转换失败的情况
                		Uri uri = Uri.parse("smsto:");
    					Intent ii = new Intent(android.content.Intent.ACTION_SENDTO,
    							uri);
    					String shareContent = null;
    					// In the fallback the body is content plus the marked long URL. With an
    					// empty url a toast is shown, and the SMS screen still opens with a null
    					// body.
    					if (!StringUtils.isEmptyOrNull(url)) {
    						shareContent = content + shareUrl;
    					} else {
    						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
    					}
    				
    					ii.putExtra("sms_body", shareContent);
    					context.startActivity(ii);
    					//发送到服务器的统计
    					sendShareLog("短信", shareid);
                	}
    				
                }
        };
        oks.setCustomerLogo(enableLogo, disableLogo, label, listener);
        
        //第二个自定义平台图标（发到班级圈）
        Bitmap enableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        Bitmap disableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        String label_2 = "班级圈";
        final String finalTitle = shareTitle;
        OnClickListener listener_2 = new OnClickListener() {
                public void onClick(View v) {
                	// Class circle always sets the /1 URL on the panel when shortened, but opens
                	// SharetoClassActivity only when from is 2; any other from value makes the
                	// click do nothing visible.
                	if (reType == 0) {//短网址转换成功
        					String shortUrl = url;
        					shortUrl = shortUrl + "/1";
        					oks.setUrl(shortUrl);
        					if (from == 2) {
        						SharetoClassActivity.actionStart(context, finalTitle, content, picurl, shortUrl, shareType);
        					}
                	} else if (from == 2) {//短网址转换失败的情况
                		SharetoClassActivity.actionStart(context, finalTitle, content, picurl, url, shareType);
                	}					
                }
        };
        oks.setCustomerLogo(enableLogo_2, disableLogo_2, label_2, listener_2);
        
        //第三个自定义平台图标（发给我的好友）
        Bitmap logo_3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.friend);
        String label_3 = "我的好友";
        OnClickListener listener_3 = new OnClickListener() {
                public void onClick(View v) {
                	int isfromset = 3;
                	if (reType == 0) {//短网址转换成功
        					String shortUrl = url;
        					shortUrl = shortUrl + "/2";
        					oks.setUrl(shortUrl);
        					String shareContent = null;
        					if (!StringUtils.isEmptyOrNull(shortUrl)) {
        						// The friend message is content_friend followed by the /2 short
        						// URL, so "Join: " and s/Ab give "Join: s/Ab/2".
        						shareContent = content_friend + shortUrl;
        					} else {
        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
        					}
        					//分享微邮列表 给我的好友
            				DiscussCreateActivity
            						.actionStart_myfriend(context, shareContent, isfromset);        					
                		
                	} else {//短网址转换失败的情况
        					String shareContent = null;
        					if (!StringUtils.isEmptyOrNull(url)) {
        						// In the fallback the friend message is content_friend plus the
        						// marked long URL, or null after a toast when url is empty.
        						shareContent = content_friend + url;
        					} else {
        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
        					}
        					//分享微邮列表 给我的好友
            				DiscussCreateActivity
            						.actionStart_myfriend(context, shareContent, isfromset);        					
                	}
                	
                }
        };
        oks.setCustomerLogo(logo_3, logo_3, label_3, listener_3);
        oks.show(context);
        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Share panel for cloud-disk items: no shortening, no suffixes and no SMS entry. Wechat and
	 * WechatMoments are hidden, and class circle is the only custom entry. The given title is
	 * used, falling back to a fixed text when it is null or empty.
	 */
	public static void showClassCloudDiskShare(final Context context, final String picurl, final String title, final String url, final String content, final String shareid, final int shareType, final int reType) {
		try {
		final String shareUrl = url;		
		String shareTitle = title;		
		if (StringUtils.isEmptyOrNull(shareTitle)) {
			shareTitle = "这是一条来自和教育的分享!";
		}
		final OnekeyShare oks = new OnekeyShare();
		oks.setTitle(shareTitle);
		ImageLoader.getInstance().loadImage(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
				oks.setImageUrl(Consts.DEFAULT_CLASS_ICON);
			}
			
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
				oks.setImageUrl(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl);
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			
			}
		});
		oks.setUrl(shareUrl);
		oks.setText(content);
		oks.setSilent(false);
		// These two platform names are removed from the panel, so they cannot be picked for this
		// share.
		oks.addHiddenPlatform("Wechat");
		oks.addHiddenPlatform("WechatMoments");
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		// 令编辑界面显示为对话框模式
		oks.setDialogMode();
		// 平台设置信息
        oks.disableSSOWhenAuthorize();                  
		oks.setCallback(new PlatformActionListener() {
			
			public void onError(Platform plat, int arg1, Throwable arg2) {
				// 分享失败的统计
				sendShareLog(plat == null ? "Wechat" : plat.getName(), shareid);
			}
			
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				
			}
			
			public void onCancel(Platform arg0, int arg1) {
			}
		});
		//第二个自定义平台图标（发到班级圈）
        Bitmap enableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        Bitmap disableLogo_2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bjkj);
        String label_2 = "班级圈";
        final String finalTitle = shareTitle;
        OnClickListener listener_2 = new OnClickListener() {
        	public void onClick(View v) {
        		// The URL is set back to the plain url before opening class circle; it is the same
        		// value set at panel build, so the shared URL does not change.
        		oks.setUrl(url);        					
        		String shareContent;
        		if (StringUtils.isEmptyOrNull(url)) {
        			shareContent = "";
        		} else {
        			shareContent = content;
        		}
        		SharetoClassActivity.actionStart(context, finalTitle, shareContent, picurl, url, shareType);            	
        	}
        };        
        oks.setCustomerLogo(enableLogo_2, disableLogo_2, label_2, listener_2);
		oks.show(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Invitation entry point: with a non-empty url the URL is shortened first, then
	 * showInviteFriendType opens; a null or empty url does nothing.
	 */
	public static void showInviteFriendTypeDialog(Context context, String picurl, String title, String url, String content, String shareid, int shareType) {
		if (!StringUtils.isEmptyOrNull(url)) {
	       //先缩短网址再走分享流程
	    	shareInviteFriendInterface(context, picurl, title, url, content, shareid, shareType);
		}
	}
	
	/**
	 * Invitation panel: the shared text is the message built by InviteData.getInfo from content
	 * and the URL. Apart from built-in platforms it offers only the SMS entry; Wechat and
	 * WechatMoments get /3 and /4 when shortened.
	 */
	public static void showInviteFriendType(final Context context, final String picurl, final String title, final String url, final String content, final String shareid, final int shareType, final int reType) {
		try {
		final String shareUrl = url;
			// content2 is built once from the URL passed in, before any channel suffix, so later
			// suffixes are added to this text and not to the URL inside it.
			final String content2 = InviteData.getInfo(content,shareUrl);		
			String shareTitle = "这是一条来自智慧教育苏州的分享!";
			final OnekeyShare oks = new OnekeyShare();
			oks.setTitle(shareTitle);
			ImageLoader.getInstance().loadImage(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
				
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					oks.setImageUrl(Consts.DEFAULT_CLASS_ICON);
				}
				
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					oks.setImageUrl(TextUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl);
				}
				
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				
				}
			});
			oks.setUrl(url);
			oks.setText(content2);
			oks.setSilent(false);
			oks.setTheme(OnekeyShareTheme.CLASSIC);
			// 令编辑界面显示为对话框模式
			oks.setDialogMode();
			// 平台设置信息
	        oks.disableSSOWhenAuthorize();	       
	         
	        oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
	            @Override
	            public void onClick(View v, List<Object> checkPlatforms) {
	        		try {
	        			// Same rule as the general panel: the suffix goes on the unchanged
	        			// shareUrl, so repeated presses do not stack suffixes.
	        			if (reType == 0) {
	        					String name = ((Platform)checkPlatforms.get(0)).getName();
	        					String shortUrl = shareUrl;
	        					if (name.equals("Wechat")) {
	        						shortUrl = shortUrl + "/3";																
	        					} else if (name.equals("WechatMoments")) {
	        						shortUrl = shortUrl + "/4";
	        					}
	        					oks.setUrl(shortUrl);
	        			}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	            }
	        });    
			oks.setCallback(new PlatformActionListener() {
				
				public void onError(Platform plat, int arg1, Throwable arg2) {
					// 分享失败的统计
					sendShareLog(plat == null ? "Wechat" : plat.getName(), shareid);
				}
				
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					
				}
				
				public void onCancel(Platform arg0, int arg1) {
				}
			});
			//第一个自定义平台图标（短信）
			Bitmap enableLogo = BitmapFactory.decodeResource(context.getResources(),
	                R.drawable.short_sms);
	        Bitmap disableLogo = BitmapFactory.decodeResource(context.getResources(),
	                R.drawable.short_sms);
	        String label = "短信";
	        OnClickListener listener = new OnClickListener() {
	                public void onClick(View v) {
	                	if (reType == 0) {//短网址转换成功
	        					String shortUrl = url;
	        					shortUrl = shortUrl + "/5";
	        					oks.setUrl(shortUrl);
	        					Uri uri = Uri.parse("smsto:");
	        					Intent ii = new Intent(android.content.Intent.ACTION_SENDTO,
	        							uri);
	        					String shareContent = null;
	        					if (StringUtils.isEmptyOrNull(url)) {
	        						shareContent = picurl;
	        					} else if (!StringUtils.isEmptyOrNull(shortUrl)) {// 短信要拼进去短网址
	        						// The SMS body is content2 with "/5" appended, not the
	        						// suffixed short URL on its own. It is only a short URL with
	        						// /5 if content2 ends with that URL.
	        						shareContent = content2 + "/5";
	        					} else {
	        						//URL&IMAGE都为空
	        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
	        					}
	        				
	        					ii.putExtra("sms_body", shareContent);
	        					context.startActivity(ii);
	        					//发送到服务器的统计
	        					sendShareLog("短信", shareid);
	                		
	                	} else {//短网址转换失败的情况
    						String shareContent = null;
    						if (StringUtils.isEmptyOrNull(url)) {
        						shareContent = picurl;
        					} else if (!StringUtils.isEmptyOrNull(url)) {
        						// Without a short URL the SMS body is still content2 plus "/5",
        						// the same as the shortened case, while the panel URL keeps the
        						// long marked form.
        						shareContent = content2 + "/5";
        					} else {
        						//URL&IMAGE都为空
        						Toast.makeText(context, "分享数据为空!", Toast.LENGTH_SHORT).show();						
        					}
	                		Uri uri = Uri.parse("smsto:");
        					Intent ii = new Intent(android.content.Intent.ACTION_SENDTO,
        							uri);
        					ii.putExtra("sms_body", shareContent);
        					context.startActivity(ii);
        					//发送到服务器的统计
        					sendShareLog("短信", shareid);
	                	}
	    				
	                }
	        };
	        oks.setCustomerLogo(enableLogo, disableLogo, label, listener);
	       
	        oks.show(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * 通用分享统计接口
	 */
	private static void sendShareLog(String shareToName, String shareId) {
		//上传服务器统计
		HashMap<String, String> params = new HashMap<String, String>();
		// Posts one share-log record; callers send it after an SMS is sent and when a platform
		// reports an error.
		params.put("commandtype", "shareLog");
		// The default account is used directly for both id fields, so it must be present when a
		// share is logged.
		params.put("userId", "" + BaseApplication.getInstance().getDefaultAccount().getUserId());
		params.put("userType", "" + BaseApplication.getInstance().getDefaultAccount().getUserType());
		params.put("shareTypeId", shareId);
		// shareType is always sent as "1", whatever kind of content was shared; the item id goes
		// in shareTypeId.
		params.put("shareType", "1");
		params.put("shareToName", shareToName);
		
		// Both listeners are empty: the result of logging is ignored, and a failed log is not
		// retried or shown.
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_ShareLog, Request.Method.POST, params,
				true, new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Matches one or more JavaScript-style identifiers joined by dots, such as onComment or
	 * app.page.onComment. Anything with brackets, spaces, quotes or semicolons fails.
	 */
	private static final Pattern CALLBACK_NAME_PATTERN = Pattern
			.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

	/**
	 * A null name is rejected before matching, and matches() must cover the whole string, so
	 * "a.b()" is refused.
	 */
	private static boolean isCallbackName(String name) {
		return name != null && CALLBACK_NAME_PATTERN.matcher(name).matches();
	}

    /**
     * Instance state shared by the comment dialog and the date picker. mContext is overwritten by
     * whichever of the two was opened last.
     */
    private Context mContext;
    /**
     * Only one comment dialog is held; each call to getCommentDialog replaces it and mEdInput with
     * new ones.
     */
    private CustomDialog commentDialog;  
    private EditText mEdInput;	
	private LayoutInflater inflater = null;
	
	/**
	 * Shows a bottom dialog for a comment and hands the text to a page callback. jsonString must
	 * be a JSON object with a callbackName entry. On submit the content is added to that object
	 * and passed to the named JavaScript function in mWebView, and the dialog closes.
	 */
	public void getCommentDialog(final Context context, final String jsonString, final WebView mWebView) {
		mContext = context;

		commentDialog = new CustomDialog(context, true);
		commentDialog.setCustomView(R.layout.comment_select_dlg);
		Window window = commentDialog.getDialog().getWindow();
		// The window is pinned to the bottom and stretched to the full width, with its height
		// taken from the content.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout lyDlg = (LinearLayout) commentDialog.findViewById(com.ralsarex.ui.R.id.dialog_layout);
		// The padding of the shared dialog layout is cleared so the comment panel fills it edge to
		// edge.
		lyDlg.setPadding(0, 0, 0, 0);
		lyDlg.findFocus();
		
		//表情功能
		FaceUtils.install(context, lyDlg, new FacePanelView.OnFaceClickListener() {
			@Override
			public void onFaceClick(Face face) {
				// A face is refused if it would push the text over 255 characters: with 250
				// characters, an 8-character face code gives 258 and only the toast is shown.
				if (mEdInput.getText().toString().length() + face.text.length() > 255) {
					Toast.makeText(context, R.string.input_limit, Toast.LENGTH_SHORT).show();
				} else {
					insertFace(face);
				}
			}
		});
		// mEdInput must be set before a face can be clicked, since insertFace writes into it. The
		// face listener above only runs on user clicks, which come after this assignment.
		final EditText edInput = mEdInput = (EditText)commentDialog.findViewById(R.id.edInput);
		final ImageButton mChoose_face = (ImageButton)commentDialog.findViewById(R.id.choose_face);
		final LinearLayout face_layout = (LinearLayout)commentDialog.findViewById(R.id.face_layout);
		final View face_panel = commentDialog.findViewById(R.id.face_panel);
		TextView tvComment = (TextView)commentDialog.findViewById(R.id.tvComment);  //评论
		edInput.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				//点击输入框时隐藏表情面板
				if (face_panel.getVisibility() == View.VISIBLE) {
					face_panel.setVisibility(View.GONE);
					face_layout.setVisibility(View.GONE);
				}
			}
		});
		
		mChoose_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The face button toggles the panel and its container together. The keyboard is
				// hidden on every press, including the press that closes the panel.
				if (face_panel.getVisibility() == View.VISIBLE) {
					face_layout.setVisibility(View.GONE);
					face_panel.setVisibility(View.GONE);
				} else {
					face_layout.setVisibility(View.VISIBLE);
					face_panel.setVisibility(View.VISIBLE);
				}
				
				Utils.hideKeyBoard(context, edInput);
			}
		});	
		TextWatcher mTextWatcher = new TextWatcher() {
	        private int editStart;  
	        private int editEnd;  
	        private CharSequence temp;
	  
	        @Override
	        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {  
	            // beforeTextChanged keeps the same CharSequence object, so by afterTextChanged
	            // temp reflects the edited text and its length is the new length.
	            temp = s;  
	        }  
	  
	        @Override
	        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {  
	              
	        }  
	  
	        @Override
	        public void afterTextChanged(Editable s) {  
	            editStart = edInput.getSelectionStart();  
	            editEnd = edInput.getSelectionEnd();  
	            // Typed or pasted text over 255 characters is cut back by deleting from one before
	            // the selection start up to the selection end, so one extra typed character is
	            // removed. With the cursor at 256, the range 255 to 256 is deleted, leaving 255.
	            if (temp.length() > 255) {
	            	Toast.makeText(context, R.string.input_limit, Toast.LENGTH_SHORT).show();  
	                s.delete(editStart-1, editEnd);  
	                int tempSelection = editStart;  
	                // setText runs this watcher again; by then the length is at most the limit
	                // after a one-character overflow, so no second cut happens.
	                edInput.setText(s);
	                edInput.setSelection(tempSelection);  
	            }  
	          
	        }  
	    }; 
	    
		
		tvComment.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// An empty input only shows a toast, and the dialog stays open.
				String content = edInput.getText().toString();
				if (!StringUtils.isEmptyOrNull(content)) {
					try {
						JSONObject json = new JSONObject(jsonString);						
						final String callbackName = json.optString("callbackName");
						// A callback name that fails the pattern ends the click with nothing sent,
						// and the dialog stays open for another try.
						if (!isCallbackName(callbackName)) {
							return;
						}
						// Double quotes in the text are backslash-escaped before being stored;
						// json.toString escapes them again when the object is serialized.
						json.put("content", content.replace("\"", "\\\""));
						// 转义单引号，避免截断 JavaScript 字符串
						final String contentJsonString = json.toString().replace("'", "\\'");
						// loadUrl is posted to the WebView so it runs on the WebView's thread, and
						// the dialog is dismissed only after the script is loaded.
						mWebView.post(new Runnable() {
							@Override
							public void run() {
								// For callbackName onComment and content hi, this runs
								// javascript:onComment('{"callbackName":"onComment","content":"hi"}'),
								// with key order set by JSONObject.
								mWebView.loadUrl("javascript:" + callbackName + "('" + contentJsonString + "')");
								commentDialog.dismiss();
							}
						});
						// The keyboard is hidden right away, while loading and dismissing happen
						// later in the posted Runnable.
						Utils.hideKeyBoard(context, edInput);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(context, "请输入评论内容", Toast.LENGTH_SHORT).show();
				}
				
				
			}
		});	
			
		edInput.addTextChangedListener(mTextWatcher);
		// The dialog can be closed by tapping outside or with back; in that case no callback is
		// called.
		commentDialog.setCanceledOnTouchOutside(true);
		commentDialog.setHideKeyBoard(edInput);
		
		//当窗口弹出打开软键盘
		commentDialog.setOnShowListener(new OnShowListener() {			
			@Override
			public void onShow(DialogInterface arg0) {
				InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The flag 1 is InputMethodManager.SHOW_IMPLICIT, so the keyboard is asked for as
				// an implicit request as the dialog appears.
				imm.showSoftInput(edInput, 1);
			}
		});
		commentDialog.setCancelable(true);
		commentDialog.show();
	}
	
	/**
	 * 插入表情
	 */
	private void insertFace(Face face) {
		// The face code is turned into a SpannableString by FaceUtils and inserted at the cursor
		// of the current input.
		insertText(mEdInput, FaceUtils.replaceFace(mContext, face.text));
	}

	private void insertText(EditText mEditText, SpannableString mText) {
		// Text goes in at the selection start; if a range is selected, it goes in front of the
		// range and the selected text stays.
		mEditText.getText().insert(getEditTextCursorIndex(mEditText), mText);
	}
	
	private int getEditTextCursorIndex(EditText mEditText) {
		return mEditText.getSelectionStart();
	}
	
	
	
	/********************************日期时间选择器********************************/
	
	private int startYear = 1950;
	/**
	 * The six wheels, the view and the five adapters are filled by getDataPick. The scroll
	 * listeners read them, so they must not run before that.
	 */
	private WheelView year;
	private WheelView month;
	private WheelView day;
	/**
	 * time is never assigned, and the wheel held in min shows hours 0 to 23 while the one in sec
	 * shows minutes 0 to 59.
	 */
	private WheelView time;
	private WheelView min;
	private WheelView sec;
	
	private Dialog dialogDatePicker;
	
	View view = null;
	NumericWheelAdapter_new numericWheelAdapter1= null;
	NumericWheelAdapter_new numericWheelAdapter2= null;
	NumericWheelAdapter_new numericWheelAdapter= null;
	NumericWheelAdapter_new numericWheelAdapter3= null;
	NumericWheelAdapter_new numericWheelAdapter4= null;
	
	/**
	 * Holds the picked value as "year-MM-dd HH:mm"; it is set at build time and rebuilt after
	 * every wheel scroll.
	 */
	private String birthday;
	
	/**
	 * Opens the date-time picker and, on OK, sends the value to handle as what 1 with the
	 * formatted string as obj. The dialog is built once per Common instance and reused, so the
	 * wheels keep the last picked values between openings.
	 */
	public void showDatePickerDialog(Context context,final Handler handle) {
		mContext = context;
		// The first call builds the dialog and wheels; later calls skip to the show or dismiss
		// toggle below. The Handler captured by the OK listener is always the one from the first
		// call.
		if (dialogDatePicker == null) {
			dialogDatePicker = new Dialog(mContext, R.style.MyDialogStyle_1);
			dialogDatePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
			//设置它的ContentView
			dialogDatePicker.setContentView(R.layout.popwin_timepicker);
			dialogDatePicker.setCanceledOnTouchOutside(true);
			Window window = dialogDatePicker.getWindow();
	        WindowManager.LayoutParams wlp = window.getAttributes();
	        wlp.gravity = Gravity.CENTER;
	        wlp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
	        window.setAttributes(wlp);
			LinearLayout layout = (LinearLayout) dialogDatePicker.getWindow()
					.findViewById(R.id.layout);
			// getDataPick adds the wheel view to the dialog layout; it reads mContext, set just
			// above.
			layout.addView(getDataPick());
			dialogDatePicker.findViewById(R.id.btn_cancel).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (dialogDatePicker.isShowing()) {
								dialogDatePicker.dismiss();
							}
						}
					});
			dialogDatePicker.findViewById(R.id.btn_ok).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// OK dismisses and then always sends birthday, even if no wheel was
							// moved, in which case it is the time the picker was built.
							if (dialogDatePicker.isShowing()) {
								dialogDatePicker.dismiss();
							}
							Message message = new Message();
							message.what = 1;
							message.obj = birthday;
							handle.sendMessage(message);
						}
					});
		} 
		// Calling again while shown closes the picker without sending anything.
		if (dialogDatePicker.isShowing()) {
			dialogDatePicker.dismiss();
		} else {
			dialogDatePicker.show();
		}
	}

	
	/**
	 * Inflates the wheel view, fills each wheel with its range and label, sets them to the current
	 * date and time, and fills birthday from them. Years run from 100 before to 100 after the
	 * current year.
	 */
	private View getDataPick() {
		Calendar c = Calendar.getInstance();
		int norYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH) + 1;
		int curDate = c.get(Calendar.DATE);
		int curHour = c.get(Calendar.HOUR_OF_DAY);
		int curMin = c.get(Calendar.MINUTE);
		
		// The field's starting value of 1950 is always replaced here, so the year range moves with
		// the clock.
		startYear = norYear-100;
		int curYear = norYear;
		
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view =  inflater.inflate(R.layout.wheel_date_picker, null);
		
		year = (WheelView) view.findViewById(R.id.year);
		// With years from startYear to current year plus 100 there are 201 items, and item 100 is
		// the current year.
		numericWheelAdapter1 = new NumericWheelAdapter_new(mContext, startYear, norYear + 100,year);
		numericWheelAdapter1.setLabel("");
		year.setViewAdapter(numericWheelAdapter1);
		year.setCyclic(true);
		year.addScrollingListener(scrollListener2);

		month = (WheelView) view.findViewById(R.id.month);
		numericWheelAdapter2 = new NumericWheelAdapter_new(mContext, 1, 12, "%02d", month);
		numericWheelAdapter2.setLabel("月");
		month.setViewAdapter(numericWheelAdapter2);
		month.setCyclic(true);
		month.addScrollingListener(scrollListener2);

		day = (WheelView) view.findViewById(R.id.day);
		// The day wheel starts with the day count of the current month, from getDay.
		numericWheelAdapter = new NumericWheelAdapter_new(mContext, 1, getDay(curYear, curMonth), "%02d", day);
		numericWheelAdapter.setLabel("日");
		day.setViewAdapter(numericWheelAdapter);
		day.setCyclic(true);
		day.addScrollingListener(scrollListener);
		
		min = (WheelView) view.findViewById(R.id.min);
		// Hours 0 to 23 go on the wheel held in min, labelled 时; the next wheel, held in sec,
		// takes minutes labelled 分.
		numericWheelAdapter3 = new NumericWheelAdapter_new(mContext, 0, 23, "%02d", min);
		numericWheelAdapter3.setLabel("时");
		min.setViewAdapter(numericWheelAdapter3);
		min.setCyclic(true);
		min.addScrollingListener(scrollListener);
		
		sec = (WheelView) view.findViewById(R.id.sec);
		numericWheelAdapter4 = new NumericWheelAdapter_new(mContext, 0, 59, "%02d", sec);
		numericWheelAdapter4.setLabel("分");
		sec.setViewAdapter(numericWheelAdapter4);
		sec.setCyclic(true);
		sec.addScrollingListener(scrollListener);
		
		year.setVisibleItems(7);
		month.setVisibleItems(7);
		day.setVisibleItems(7);
		min.setVisibleItems(7);
		sec.setVisibleItems(7);
		
		// Wheel items count from zero, so month and day subtract 1, while hour and minute map
		// straight to their item index.
		year.setCurrentItem(curYear - startYear);
		month.setCurrentItem(curMonth - 1);
		day.setCurrentItem(curDate - 1);
		min.setCurrentItem(curHour);
		sec.setCurrentItem(curMin);
		
		// Each part below 10 gets a leading zero. Month item 2, day item 8, hour item 14 and
		// minute item 5 give year-03-09 14:05.
		birthday = new StringBuilder().append((year.getCurrentItem() + startYear)).append("-")
		.append(((month.getCurrentItem() + 1) < 10) ? ("0" + (month
						.getCurrentItem() + 1)) : (month.getCurrentItem() + 1))
				.append("-").append(((day.getCurrentItem() + 1) < 10) ? ("0" + (day.getCurrentItem() + 1)) : day.getCurrentItem() + 1).append(" ")
						.append((((0 + min.getCurrentItem()) < 10) ? "0"	+ (0 + min.getCurrentItem()) : (0 + min.getCurrentItem()))).append(":")
						.append(((0 + sec.getCurrentItem()) < 10) ? "0" + (0 + sec.getCurrentItem()) : (0 + sec.getCurrentItem())).toString()	;
		
		return view;
	}

	
	/**
	 * Fires after the year or month wheel stops, so the day wheel can be resized to the new
	 * month's length before birthday is rebuilt.
	 */
	OnWheelScrollListener scrollListener2 = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {

			int n_year = year.getCurrentItem() + startYear;
			int n_month = month.getCurrentItem() + 1;

			int endDay = getDay(n_year, n_month);
			// A new day adapter replaces the old one each time. It is built without a wheel
			// argument, unlike the adapters created in getDataPick.
			numericWheelAdapter = new NumericWheelAdapter_new(mContext, 1, endDay,"%02d");
			numericWheelAdapter.setLabel("日");
			
			// If the chosen day is past the new month's end, the day goes back to item 0, which is
			// day 1. For example day 31 (item 30) after switching to month 4 gives endDay 30, so
			// day 1 is chosen.
			if(endDay<day.getCurrentItem()+1){
				day.setCurrentItem(0);
			}
			
			day.setViewAdapter(numericWheelAdapter);
			
			birthday = new StringBuilder().append((year.getCurrentItem() + startYear)).append("-")
			.append(((month.getCurrentItem() + 1) < 10) ? ("0" + (month
							.getCurrentItem() + 1)) : (month.getCurrentItem() + 1))
					.append("-").append(((day.getCurrentItem() + 1) < 10) ? ("0" + (day.getCurrentItem() + 1)) : day.getCurrentItem() + 1).append(" ")
							.append((((0 + min.getCurrentItem()) < 10) ? "0"	+ (0 + min.getCurrentItem()) : (0 + min.getCurrentItem()))).append(":")
							.append(((0 + sec.getCurrentItem()) < 10) ? "0" + (0 + sec.getCurrentItem()) : (0 + sec.getCurrentItem())).toString()	;

			// updateCurrentItem is called on each adapter with its wheel after every scroll, so
			// the display follows the new selection.
			numericWheelAdapter1.updateCurrentItem(year);
			numericWheelAdapter2.updateCurrentItem(month);
			numericWheelAdapter.updateCurrentItem(day);
			
			numericWheelAdapter3.updateCurrentItem(min);
			numericWheelAdapter4.updateCurrentItem(sec);
		}
	};
	
	/**
	 * Fires after the day, hour or minute wheel stops. The month length does not change, so only
	 * birthday is rebuilt and the adapters refreshed.
	 */
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {

			int n_year = year.getCurrentItem() + startYear;
			int n_month = month.getCurrentItem() + 1;

			birthday = new StringBuilder().append((year.getCurrentItem() + startYear)).append("-")
			.append(((month.getCurrentItem() + 1) < 10) ? ("0" + (month.getCurrentItem() + 1)) : (month.getCurrentItem() + 1))
			.append("-").append(((day.getCurrentItem() + 1) < 10) ? ("0" + (day.getCurrentItem() + 1)) : day.getCurrentItem() + 1).append(" ")
			.append((((0 + min.getCurrentItem()) < 10) ? "0"	+ (0 + min.getCurrentItem()) : (0 + min.getCurrentItem()))).append(":")
			.append(((0 + sec.getCurrentItem()) < 10) ? "0" + (0 + sec.getCurrentItem()) : (0 + sec.getCurrentItem())).toString()	;
				
			numericWheelAdapter1.updateCurrentItem(year);
			numericWheelAdapter2.updateCurrentItem(month);
			numericWheelAdapter.updateCurrentItem(day);
			numericWheelAdapter3.updateCurrentItem(min);
			numericWheelAdapter4.updateCurrentItem(sec);
		}
	};
	
	/**
	 * Returns the number of days in a month. Months 1, 3, 5, 7, 8, 10 and 12 have 31, February has
	 * 29 when the year divides by 4 and 28 otherwise, and any other month value gets 30. The only
	 * leap-year test is year % 4, so getDay(y, 2) is 29 for every y divisible by 4.
	 */
	private int getDay(int year, int month) {
		int day = 30;
		boolean flag = false;
		switch (year % 4) {
		case 0:
			flag = true;
			break;
		default:
			flag = false;
			break;
		}
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			day = 31;
			break;
		case 2:
			day = flag ? 29 : 28;
			break;
		default:
			day = 30;
			break;
		}
		return day;
	}
	
}
