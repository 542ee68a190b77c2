/*
 * Connects JavaScript in an embedded page to native actions. Each @JavascriptInterface method
 * takes string arguments from the page, checks them, and then starts an activity, sends a
 * "broadcast_action_h5" broadcast whose int "key" extra tells the listening screen what to do, or
 * updates local storage. Plugin apps go through a chain: OpenOtherAPK0 launches an app already
 * installed in VirtualCore; otherwise getUpdatePlugin asks the server, a confirm dialog starts
 * PluginTask to download, and its completion calls pluginInstall. Cloud-disk files go through
 * OpenDiskData0 and showDownloadDialog, which share DownloadManager ids through the "clouddisk"
 * preferences.
 */
package com.ralsarex.mobile72.js.javascript;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.droidplugin.demo.ApkItem;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.JxhdOfficeSmsSendActivity;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.PictureReviewActivity;
import com.ralsarex.mobile72.js.activity.VideoPlayActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.PackagePlugin;
import com.ralsarex.mobile72.js.data.SubscriptionMessage;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ActivityUtils;
import com.ralsarex.mobile72.js.utils.FileUtils;
import com.ralsarex.mobile72.js.utils.HttpDownloader;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.CustomDialog;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.client.ipc.VActivityManager;
import com.lody.virtual.helper.proto.InstallResult;
import com.lody.virtual.os.VUserHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * H5内嵌js执行
 * 
 * 苏州教育扩展接口js
 * 
 */
public class JxhdJavaScript extends BaseJavaScript { // 这个类里面是h5的js回调,让js回调原生的api
	/**
	 * Replaced on every showDownloadDialog call, and its click listeners read this field, so only
	 * the newest download dialog is dismissed through it.
	 */
	private MyCommonDialog commonDialog;
	
	/**
	 * Holds the plugin-update dialog built in getUpdatePlugin; each server response that matches
	 * the requested package overwrites it.
	 */
	MyCommonDialog dialog2;
	/**
	 * Set together with upPhotoWall00_id by upPhotoWall00 before the picture chooser opens; each
	 * call overwrites both, so only the latest request's ids are held.
	 */
	public String upPhotoWall00_studentId;
	public String upPhotoWall00_id;

	private String TAG = JxhdJavaScript.class.getSimpleName();
	
	public JxhdJavaScript() {
		super();
	}

	/**
	 * @Title: callHtmlPhone 
	 * @Description: 拨打电话 
	 * @param phone_number 电话号码
	 */
	@JavascriptInterface
	public void callHtmlPhone(String phone_number) {
		// A whitespace-only number counts as empty, but the untrimmed value is what goes into the
		// tel: URI; ACTION_DIAL only opens the dialer and never places the call itself.
		if (phone_number != null && !"".equals(phone_number.trim())) {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + phone_number));
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "手机号码为空!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @Title: sendMessageH5
	 * @Description: 发短信
	 * @param phone_number 电话号码
	 * @param content 短信内容
	 */
	@JavascriptInterface
	public void sendMessageH5(String phone_number, String content) {
		if (!StringUtils.isEmptyOrNull(phone_number)) {
			Uri uri = Uri.parse("smsto:" + phone_number);
			// ACTION_SENDTO with an smsto: URI opens a composer with "sms_body" prefilled; nothing
			// is sent until the user confirms.
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", content);
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "手机号码为空!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @Title: editHtmlAgain 
	 * @Description: 内嵌h5:重新编辑状态
	 * @param id 消息id
	 * @param time 发送时间 
	 * @param mType 消息类型
	 */
	@JavascriptInterface
	public void editHtmlAgain(String id, String time, String mType,
			String showtime) {
		// Parsing happens before any check, so a null or non-numeric mType throws
		// NumberFormatException even when id and time are valid.
		int mp = Integer.parseInt(mType);

		if (!StringUtils.isEmptyOrNull(id) && !StringUtils.isEmptyOrNull(time)
				&& mp != 0) {
			// Maps the page's message type to the sender's type, e.g. mType "14" gives msgType 1
			// and "16" gives 2; any unlisted non-zero value, other than 1, opens the editor with
			// msgType 0.
			int msgType = 0;
			if (mp == 2) {
				msgType = 3;
			} else if (mp == 14) {
				msgType = 1;
			} else if (mp == 16) {
				msgType = 2;
			}

			// mType 1 goes to the office SMS editor instead, with a fixed mode of 2, and msgType
			// is not used on that path.
			if (mp != 1) {
				JxhdSendContainActivity.actionStartEdit(context, msgType, id,
						time, showtime);
			} else {
				JxhdOfficeSmsSendActivity
						.actionStartForEditAgain(context, id, time, 2, showtime);
			}
		}
	}

	@JavascriptInterface
	public void replyOffice00(String phoneNumber, String userName, String groupId) {
		// Only the number and name are required; groupId is passed on even when empty.
		if (!StringUtils.isEmptyOrNull(phoneNumber)
				&& !StringUtils.isEmptyOrNull(userName)) {
			JxhdOfficeSmsSendActivity.actionStartForReply(context,
					phoneNumber, userName, groupId);
		}
	}

	/**
	 * @Title: sendHtmlChat0 
	 * @Description: 内嵌h5发信息
	 * @param recieveId 接收人Id
	 * @param userName 接收人姓名
	 * @param usertype 接收人用户类型
	 */
	@JavascriptInterface
	public void sendHtmlChat0(String recieveId, String userName, String usertype) {
		if (!StringUtils.isEmptyOrNull(recieveId)
				&& !StringUtils.isEmptyOrNull(usertype)) {
			// Both ids are parsed here, so a non-numeric recieveId or usertype throws after
			// passing the emptiness check.
			Intent intent = NewChatActivity.getIntent(context,
					Long.parseLong(recieveId), userName, Integer.parseInt(usertype), 0, 0, "HomeSHReplay");
			context.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void showPicture00(String currentImg, String imgUrls) {
		if (!StringUtils.isEmptyOrNull(imgUrls)
				&& !StringUtils.isEmptyOrNull(currentImg)) {
			// Marks the viewer as opened from an embedded page; imgUrls is passed on as the page
			// sent it.
			int isfrom_h5 = 1;
			PictureReviewActivity.actionStart(context, currentImg, imgUrls, isfrom_h5);
		}
	}

	/**
	 * @Title: sendHtmlKJ000 
	 * @Description: 内嵌h5发送课件
	 * @param coursawarePic 课件缩略图
	 * @param coursewareName 课件名字
	 * @param coursewareId 课件id
	 * @param variety 课件类别
	 */
	@JavascriptInterface
	public void sendHtmlKJ000(String coursawarePic, String coursewareName,
			String coursewareId, String variety) {
		// All four courseware fields must be non-empty, otherwise the call silently does nothing.
		if (!StringUtils.isEmptyOrNull(coursawarePic)
				&& !StringUtils.isEmptyOrNull(coursewareName)
				&& !StringUtils.isEmptyOrNull(coursewareId)
				&& !StringUtils.isEmptyOrNull(variety)) {
			JxhdSendContainActivity.actionStart_Kejian(context, coursawarePic,
					coursewareName, coursewareId, variety);
		}
	}

	/**
	 * @Title: openHtml50000 
	 * @Description: 打开应用h5
	 * @param url
	 *            页面地址
	 * @param appToken
	 *            应用token
	 * @param type
	 *            类型
	 */
	@JavascriptInterface
	public void openHtml50000(String url, String appToken,
			String type) {
		// The new page gets its own JxhdJavaScript, so dialog and photo-wall fields are not shared
		// with this instance.
		NewWebViewActivity.actionStartH5(context, "智慧教育苏州-应用详情",
				url, appToken, type,new JxhdJavaScript());
	}

	/**
	 * @Title: openHtmlApp00 
	 * @Description: 内嵌h5打开应用,本地已安装则直接启动,否则打开下载链接
	 * @param appsubtype
	 *            启动方式：0包名启动,1url启动,2action启动
	 * @param appLauncherPath
	 *            应用包名
	 * @param appLauncherUrl
	 *            应用内启动url
	 * @param appAction
	 *            启动action
	 * @param appLoadUrl
	 *            应用下载链接
	 * @param appToken
	 *            应用token
	 * @param type
	 *            为4时token以"token"传递,否则以"appToken"传递
	 */
	@JavascriptInterface
	public void openHtmlApp00(String appsubtype, String appLauncherPath,
			String appLauncherUrl, String appAction, String appLoadUrl,
			String appToken, String type) {
		LogUtils.i(TAG + "url=" + appLoadUrl);
		// appAction and appToken are not checked here, so subtype "2" can reach
		// runAppByActionWithParam with an empty or null action.
		if (!StringUtils.isEmptyOrNull(appsubtype)
				&& !StringUtils.isEmptyOrNull(appLauncherPath)
				&& !StringUtils.isEmptyOrNull(appLauncherUrl)
				&& !StringUtils.isEmptyOrNull(appLoadUrl)){
			
			boolean isIntent = Utils.checkApkExist(context, appLauncherPath);
			if (isIntent) {//安装了应用直接启动应用
				Map<String, Object> map=new HashMap<String, Object>();
				// Once the app is found, type must be non-null or equals throws; "4" sends the
				// token as "token", anything else as "appToken".
				if(type.equals("4")){
					 map.put("token", appToken);
				}else{
					 map.put("appToken", appToken);
				}
				 // userType is 1 for a teacher account and 3 otherwise, and is sent with every
				 // launch mode.
				 map.put("userType", BaseApplication.getInstance().isTeacher()?1:3);
				 LogUtils.i("&userType=" + (BaseApplication.getInstance().isTeacher()?1:3));
				// An appsubtype other than "0", "1" or "2" builds the parameter map but launches
				// nothing.
				if ("0".equals(appsubtype)) {// 拉起应用内界面
					Utils.runAppByPackageWithParam(context, appLauncherPath,
							appLauncherUrl,map);
				} else if ("1".equals(appsubtype)) {// 应用内跳转
					Utils.runAppByUrlWithParam(context, appLauncherUrl,map);
				} else if ("2".equals(appsubtype)) {// 打开应用固定界面
					Utils.runAppByActionWithParam(context, appAction,map);
				}
		
			} else { // 未安装应用跳转到下载链接
				// A null or empty appsubtype, package, launcher URL or load URL skips the whole
				// method, including this download fallback.
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(appLoadUrl));
				context.startActivity(intent);
			}
		}
	}

	/**
	 * @Title: downloadApp00 
	 * @Description: 已安装则打开应用,否则跳转到应用下载链接
	 * @param appsubtype
	 *            启动方式
	 * @param appLauncherPath
	 *            应用包名
	 * @param appLauncherUrl
	 *            应用内启动url
	 * @param appAction
	 *            启动action
	 * @param appLoadUrl
	 *            应用下载链接
	 * @param appToken
	 *            应用token
	 * @param type
	 *            类型
	 */
	@JavascriptInterface
	public void downloadApp00(String appsubtype, String appLauncherPath,
			String appLauncherUrl, String appAction, String appLoadUrl,
			String appToken, String type) {
		LogUtils.i(TAG + "url=" + appLoadUrl);
		// The install check runs before any emptiness check; when installed, openHtmlApp00 repeats
		// its own checks, so an empty launcher URL makes the call do nothing at all.
		boolean isIntent = Utils.checkApkExist(context, appLauncherPath);
		if (isIntent) {
			openHtmlApp00(appsubtype, appLauncherPath, appLauncherUrl,
					appAction, appLoadUrl, appToken, type);
		} else {
			// 跳转外链链接（三方应用下载界面）
			if (!StringUtils.isEmptyOrNull(appLoadUrl)) {				
				// Only the download link is needed on this path; the launch fields are ignored.
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(appLoadUrl));
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * @Title: downloadApp01
	 * @Description: 已安装则打开应用,否则通知页面后跳转到应用下载链接
	 * @param appsubtype
	 *            启动方式
	 * @param appLauncherPath
	 *            应用包名
	 * @param appLauncherUrl
	 *            应用内启动url
	 * @param appAction
	 *            启动action
	 * @param appLoadUrl
	 *            应用下载链接
	 * @param appToken
	 *            应用token
	 * @param type
	 *            类型
	 */
	@JavascriptInterface
	public void downloadApp01(String appsubtype, String appLauncherPath,
			String appLauncherUrl, String appAction, String appLoadUrl,
			String appToken, String type) {
		LogUtils.i(TAG + "url=" + appLoadUrl);
		boolean isIntent = Utils.checkApkExist(context, appLauncherPath);
		if (isIntent) {
			openHtmlApp00(appsubtype, appLauncherPath, appLauncherUrl,
					appAction, appLoadUrl, appToken, type);
		} else {
			// 跳转外链链接（三方应用下载界面）
			if (!StringUtils.isEmptyOrNull(appLoadUrl)) {
				// Notifies the listening screen with key 14 before the download page opens, then
				// leaves to the external link.
				Intent intent1 = new Intent("broadcast_action_h5");
				intent1.putExtra("key", 14);
				context.sendBroadcast(intent1);
				
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(appLoadUrl));
				context.startActivity(intent);
			}
		}
	}



	/**
	 * @Title: openFileData0 
	 * @Description: 打开文件
	 */
	@JavascriptInterface
	public void openFileData0(String url) {
		LogUtils.i(TAG + "url=" + url);
		if (!StringUtils.isEmptyOrNull(url)) {
			// Any scheme is handed to a VIEW intent; if no activity can handle it, startActivity
			// throws ActivityNotFoundException.
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			context.startActivity(intent);
		}
	}

	/**
	 * @Title: shareToClassP 
	 * @Description: 内嵌h5:分享操作
	 * @param picurl
	 *            分享图片
	 * @param title
	 *            分享的标题
	 * @param content
	 *            分享的内容
	 * @param url
	 *            分享链接
	 * @param type
	 *            分享类型，为空或无法解析时为2
	 * @param shareid
	 *            分享id
	 */
	@JavascriptInterface
	public void shareToClassP(final String picurl, final String title,String sub_title, final String content,
			final String url, final String type, String photoType,
			String timeout, String subid, final String shareid) {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				// The share type defaults to 2, and a non-numeric value such as "abc" also falls
				// back to 2 after the parse exception.
				int tp = 2;
				if (!StringUtils.isEmptyOrNull(type)) {
					try {
						tp = Integer.parseInt(type);
					} catch (Exception e) {
						e.printStackTrace();
						tp = 2;
					}
				}
				Common.showShareTypeDialog(context, picurl, title, url,
						content, shareid, tp);
			}
		});

	}

	/**
	 * @Title: playHtmlVideo 
	 * @Description: 内嵌h5:播放视频
	 * @param c_file_url 视频播放地址
	 * @param c_filename 视频标题
	 */
	@JavascriptInterface
	public void playHtmlVideo(String c_file_url, String c_filename) {
		// No argument checks: null url or title are placed in the intent as they are, and the
		// player is always started in landscape mode (isPortrait false).
		Intent intent = new Intent(context, VideoPlayActivity.class);
		intent.putExtra("url", c_file_url);
		intent.putExtra("title", c_filename);
		intent.putExtra("isPortrait", false);
		context.startActivity(intent);
	}

	/**
	 * @Title: OpenOtherAPK0 
	 * @Description: 打开插件APK,未安装则检查插件更新
	 * @param pkg
	 *            安卓包名
	 * @param dowloadUrl
	 *            启动url
	 * @param token
	 *            应用token
	 */
	@JavascriptInterface
	public void OpenOtherAPK0(String pkg, String dowloadUrl, String token) {
		try {
			// Only VirtualCore's own install list is consulted, not apps installed on the device;
			// any exception in launch or update is logged and swallowed.
			if (VirtualCore.get().isAppInstalled(pkg)) {
				int userId = VUserHandle.myUserId();
				Intent intent = VirtualCore.get().getLaunchIntent(pkg, userId);
				// The token sent comes from the default account, while the page's token parameter
				// is only forwarded to getUpdatePlugin.
				intent.putExtra("appToken", BaseApplication.getInstance()
						.getDefaultAccount().getToken());
				intent.putExtra("userType", BaseApplication.getInstance().isTeacher()?1:3);
				LogUtils.i("&userType=" + (BaseApplication.getInstance().isTeacher()?1:3));
				VActivityManager.get().startActivity(intent, userId);
			} else {
				getUpdatePlugin(pkg, dowloadUrl, token);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Runs on a background thread: it collects every .apk file in the current user's plugin
	 * folder, reads each archive's package info, and installs it into VirtualCore, then dismisses
	 * the progress dialog that PluginTask.onPostExecute showed.
	 */
	private void pluginInstall(final String appPackageName, final String dowloadUrl, final String client_token) {
		new Thread("ApkScanner") {
			@Override
			public void run() {
				List<File> apks = new ArrayList<>(10);
				// The folder is BaseApplication.PLUGIN joined with the default account's user id,
				// e.g. user 42 gives PLUGIN/42.
				File file = new File(
						BaseApplication.PLUGIN,
						""
								+ BaseApplication.getInstance()
										.getDefaultAccount().getUserId());
				if (file.exists() && file.isDirectory()) {
					File[] listFile = file.listFiles();
					// listFiles returns null on an I/O error, in which case the list stays empty
					// and the loop below only dismisses the dialog.
					if (listFile != null) {
						for (File f : listFile) {
							if (f.exists()
									&& f.getPath().toLowerCase()
											.endsWith(".apk")) {
								apks.add(f);
							}
						}
					}
				}
				PackageManager pm = context.getPackageManager();
				for (File f : apks) {
					try {
						if (f.exists()
								&& f.getPath().toLowerCase().endsWith(".apk")) {
							// Files that aren't readable packages give null info and are skipped
							// without an install attempt.
							PackageInfo pkgInfo = pm.getPackageArchiveInfo(
									f.getPath(), 0);
							if (pkgInfo != null) {
								ApkItem item = new ApkItem(context, pkgInfo,
										f.getPath());
								LogUtils.d(TAG + "plugin:"  + item.title
										+ "**packageName:"
										+ item.packageInfo.packageName);
								// A VirtualCore that hasn't started up is only logged; the install
								// is still attempted.
								if (!VirtualCore.get().isStartup()) {
									LogUtils.d(TAG
											+ "plugin :插件服务正在初始化，请稍后再试。。。");
								}
								try {
									// The flag value 34 is passed as it stands; on an exception
									// the same install is tried once more, and a second failure is
									// only logged.
									InstallResult result = VirtualCore.get().installApp(
											item.apkfile, 34);
									LogUtils.d(TAG + "plugin :" + item.title
											+ "安装结结果:" + result.packageName);
									
								} catch (Exception e){
									e.printStackTrace();
									try {
										VirtualCore.get().installApp(item.apkfile, 34);
									} catch (Exception e2) {
										e2.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}//for循环结束
				// Reached after every file has been tried, whether or not any install succeeded.
				ProgressDialogUtils.dismissProgressBar();
			}
		}.start();
	}
	
	
	/**
	 * Posts an "updatePlugin" command with empty package fields and matches the returned
	 * packageList against appPackageName, showing one update dialog for the first match.
	 */
	private void getUpdatePlugin(final String appPackageName, final String dowloadUrl, final String client_token) {
		String packageName = "";
		String packageVersion = "";
		String packageId = "";
		HashMap<String, String> mParams = new HashMap<String, String>();
		mParams.put("commandtype", "updatePlugin");
		mParams.put("packageName", packageName);
		mParams.put("packageVersion", packageVersion);
		mParams.put("packageId", packageId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_getUpdatePlugin, com.android.volley.Request.Method.POST, mParams, true,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Any ret other than 0 is ignored silently; network failures go to
						// StatusUtils.handleError instead.
						if (response.optInt("ret") == 0) {
							try {
								final List<PackagePlugin> package_list = PackagePlugin
										.parseFromJsonList(response
												.optJSONArray("packageList"));
								if (package_list != null
										&& package_list.size() > 0) {
									for (int i = 0; i < package_list.size(); i++) {
										final PackagePlugin p = (PackagePlugin) package_list
												.get(i);
										// Only the first entry whose package name equals the
										// requested one is offered; the break at the end stops the
										// scan.
										if (p.getPackageName().equals(appPackageName)) {
										dialog2 = new MyCommonDialog(
												context,
												"文件更新",
												"您有1个文件需要更新",
												"取消", "确定更新");
										// Not cancelable, so the dialog closes only through its
										// two buttons.
										dialog2.setCancelable(false);
										dialog2.setOkListener(new View.OnClickListener() {

											@Override
											public void onClick(View arg0) {
												try {
													if (dialog2.isShowing()) {
														dialog2.dismiss();
													}
													if (p != null) {
														ProgressDialogUtils
																.showProgressDialog(
																		"正在更新文件...",
																		context,
																		false);
														String downloadUrl = p
																.getDownloadUrl();
														// The file name joins package and version, e.g.
														// package "a.b" at version "3" gives "a.b_v3.apk".
														String fileName = p
																.getPackageName()
																+ "_v"
																+ p.getPackageVersion()
																+ ".apk";
														if (!StringUtils
																.isEmpty(downloadUrl)
																&& !StringUtils
																		.isEmpty(fileName)) {
															// The argument order must match the indices read in
															// PluginTask.doInBackground: package, download URL,
															// file name, original URL, token.
															new PluginTask()
																	.execute(p.getPackageName(),downloadUrl, fileName,
																			dowloadUrl, client_token);
														} else {
															// Without a download URL the progress dialog shown
															// above is closed again.
															ProgressDialogUtils.dismissProgressBar();
														}

													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
										dialog2.setCancelListener(new View.OnClickListener() {

											@Override
											public void onClick(View arg0) {
												if (dialog2.isShowing()) {
													dialog2.dismiss();
												}

											}
										});
										dialog2.show();
										break;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						StatusUtils.handleError(arg0, context);
					}
				});
		// Queued under TAG, so all requests from this class share one queue tag.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Downloads one plugin APK in the background, then on the UI thread swaps the progress dialog
	 * for an install message and calls pluginInstall.
	 */
	public class PluginTask extends AsyncTask<String, Void, Void>{
		
		String packName = "";
		String downloadUrl = "";
		String fileName = "";
		String dowloadUrl = "";
		String client_token = "";

		@Override
		protected Void doInBackground(String... params) {
			// Values are copied into fields because onPostExecute has no access to the original
			// varargs.
			packName = params[0];
			downloadUrl = params[1];
			fileName = params[2];
			dowloadUrl = params[3];
			client_token = params[4];
			// onPostExecute runs whatever this download returns, so installation is attempted even
			// if no file arrived.
			HttpDownloader.downloadPlugin(packName,downloadUrl, FileUtils.getPluginApkFile(), fileName);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			ProgressDialogUtils.dismissProgressBar();
			ProgressDialogUtils.showProgressDialog("正在安装...", context, false);
			pluginInstall(packName,dowloadUrl, client_token);
		}
		
	}
	
	/**
	 * @Title: modifyH5Title 
	 * @Description: 修改内嵌H5的Title
	 * @param title
	 */
	@JavascriptInterface
	public void modifyH5Title(String title, String isShow_Search) {
		Intent intent = new Intent("broadcast_action_h5");
		// Key 10 carries the new title and the search-visibility flag as the page sent them.
		intent.putExtra("key", 10);
		intent.putExtra("title", title);
		intent.putExtra("isShow_Search", isShow_Search);
		context.sendBroadcast(intent);
	}
	
	/**
	 * @Title: uploadHtmlPic
	 * @Description: 拍照上传 头像修改
	 * @param userId
	 *            用户ID
	 */
	@JavascriptInterface
	public void uploadHtmlPic(long userId) {
		Intent intent = new Intent("broadcast_action_h5");
		// Only key 21 is sent; the userId argument is not forwarded.
		intent.putExtra("key", 21);
		context.sendBroadcast(intent);
	}
	
	/**
	 * @Title: viewFallBack0 
	 * @Description: 通知安卓客户端，让其动态调整android内嵌h5回退逻辑
	 * @param isgoBack
	 *            回退方式
	 */
	@JavascriptInterface
	public void viewFallBack0(int isgoBack) {
		Intent intent = new Intent("broadcast_action_h5");
		// Key 12 forwards the page's back-navigation mode unchanged.
		intent.putExtra("key", 12);
		intent.putExtra("isgoBack", isgoBack);
		context.sendBroadcast(intent);
	}
	

	/**
	 * @Title: delSubscibe00 
	 * @Description: 删除公共点
	 * @param id 删除公共点id
	 */
	@JavascriptInterface
	public void delSubscibe00(long id) {
		LogUtils.d("delSubscibe00 id:" + id);
		try {
			DataHelper helper = DataHelper.getHelper(context);
			DeleteBuilder<SubscriptionMessage, Integer> db = helper.getSubscriptionMessageDao().deleteBuilder();
			// Every stored subscription row with this id is deleted.
			db.where().eq("id", id);
			db.delete();
			// The unread flag lives in per-user preferences named "Sub_" plus the user id, e.g.
			// "Sub_42", under the key "unreadSub_" plus id.
			SharedPreferences sp = BaseApplication
			.getInstance().getSharedPreferences(
					"Sub_"
							+ BaseApplication.getInstance()
									.getDefaultAccount().getUserId(),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("unreadSub_" + id, false);
			// commit writes synchronously, so the flag is cleared before the refresh broadcast
			// goes out; any exception earlier skips the remaining steps.
			editor.commit();
			Intent subUpdateIntent = new Intent(
					"push_message_receiver_action");
			context.sendBroadcast(subUpdateIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @Title:  replaceName00
	 * @Description:修改当前用户名称
	 * @param name 当前用户姓名
	 */
	@JavascriptInterface
	public void replaceName00(String name) {
		try {
			if (!TextUtils.isEmpty(name)) {
				AccountData user = BaseApplication.getInstance()
						.getDefaultAccount();
				// The in-memory account is changed first, then persisted, so a failing database
				// write leaves memory and storage out of step.
				user.setUserName(name);
				DataHelper helper = DataHelper.getHelper(context);
				helper.getAccountDao().createOrUpdate(user);
				Intent broadIntent = new Intent(
						"broadcast_action_update_unread");
				// Value 1 of "key_broad_for_what" is what receivers of the unread-update broadcast
				// are sent for this name change.
				broadIntent.putExtra("key_broad_for_what", 1);
				context.sendBroadcast(broadIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * @Title: ClassZonePush 
	 * @Description: H5说说详情
	 * @param id、url
	 *            说说id、url
	 */
	@JavascriptInterface
	public void ClassZonePush(String id, String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		// An empty id leaves talkId out, and the parameters are passed through Common.h5_Des3
		// before reaching the page.
		if (!TextUtils.isEmpty(id)) {
			params.put("talkId", id);
		}
		NewWebViewActivity.actionStart(context, "详情",url, true,
				Common.h5_Des3(params),new JxhdJavaScript(),"");
	}
	
	/**
	 * @Title: ClassZone0002 
	 * @Description: H5说说详情
	 * @param id、url、field
	 *            说说id、url、类型
	 */
	@JavascriptInterface
	public void ClassZone0002(String id,String url,String field) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (!TextUtils.isEmpty(id)) {
			params.put("talkId", id);
		}
		// field must be non-null; "0" uses the overload without a field, any other value is passed
		// to the new page.
		if(field.equals("0")){
			NewWebViewActivity.actionStart(context, "详情",url, true,
					Common.h5_Des3(params),new JxhdJavaScript(),"");
		}else{
			NewWebViewActivity.actionStart(context, "详情",url, true,
					Common.h5_Des3(params),new JxhdJavaScript(),field,"");
		}
	}
	
	
	/**
	 * @Title: HtmlDetailP00
	 * @Description: 打开H5详情页
	 * @param url
	 *            详情页地址
	 */
	@JavascriptInterface
	public void HtmlDetailP00(String url) {
		// Same as the detail pages above but with no talkId, using the parameterless h5_Des3.
		NewWebViewActivity.actionStart(context, "详情",url, true,
				Common.h5_Des3(),new JxhdJavaScript(),"");
	}
	
	/**
	 * @Title: upPhotoWall00
	 * @Description: 照片上墙H5传值,保存学生id和id后弹出选图对话框
	 * @param studentId 学生id
	 * @param id id
	 */
	@JavascriptInterface
	public void upPhotoWall00(String studentId, String urlType, String id) {
		try {
			// The ids are stored before the chooser opens; urlType is not kept.
			upPhotoWall00_studentId = studentId;
			upPhotoWall00_id = id;
			getPhoto();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getPhoto() {
		final CustomDialog choosePicDialog = new CustomDialog(context, true);
		// Builds a bottom-anchored, full-width chooser from pic_select_dlg; padding on the dialog
		// layout is cleared so the buttons reach the edges.
		choosePicDialog.setCustomView(R.layout.pic_select_dlg);

		Window mWindow = choosePicDialog.getDialog().getWindow();
		mWindow.setGravity(Gravity.BOTTOM);
		mWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		LinearLayout lyDlg = (LinearLayout) choosePicDialog
				.findViewById(com.ralsarex.ui.R.id.dialog_layout);
		lyDlg.setPadding(0, 0, 0, 0);
		Button btnTakePhoto = (Button) choosePicDialog
				.findViewById(R.id.btnTakePhoto);
		Button btnAlbum = (Button) choosePicDialog.findViewById(R.id.btnAlbum);
		Button btnCancel = (Button) choosePicDialog
				.findViewById(R.id.btnCancel);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
				// context must be an Activity or the cast throws; request code 107 is passed on so
				// the activity's result handler can tell this capture apart.
				ActivityUtils.startTakePhotActivity((Activity) context, 107);
			}
		});

		btnAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
				// The album path passes 3 to UIUtilities.showChoosePhotoDialog as it stands.
				UIUtilities.showChoosePhotoDialog((Activity) context,
						3);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
			}
		});

		choosePicDialog.setCancelable(true);
		choosePicDialog.show();
	}
	
	/**
	 * @Title: finishWebview
	 * @Description: 关闭页面
	 */
	@JavascriptInterface
	public void finishWebview() {
		Intent intent = new Intent("broadcast_action_h5");
		// Key 13 asks the listening screen to close the page.
		intent.putExtra("key", 13);
		context.sendBroadcast(intent);
	}
	
	/**
	 * @Title: H5CallComment
	 * @Description: H5点击调用评论
	 */
	@JavascriptInterface
	public void H5CallComment(String action_type) {	
		Common common = new Common();
		// mWebView is handed to the comment dialog, so it must be set before the page calls this.
		common.getCommentDialog(context, action_type, mWebView); // mWebView是BaseJavaScript中的属性
	}
	
	/**
	 * @Title: OpenDiskData0 
	 * @Description: 打开云盘数据,未下载则提示下载
	 * @param url 文件下载地址
	 * @param id 文件id
	 */
	@JavascriptInterface
	public void OpenDiskData0(String url, String id) {
		SharedPreferences sp = context.getSharedPreferences("clouddisk", Context.MODE_PRIVATE);
		// The preference key is the user id followed by the file id, e.g. user 42 and file "7"
		// give "427".
		String encryptId = BaseApplication.getInstance().getDefaultAccount().getUserId() + "";
		String[] mUrl = url.split("/");
		// The file name is the URL's last path segment, e.g. a URL ending in /docs/report.pdf
		// gives "report.pdf"; url must be non-null.
		String fileName = mUrl[mUrl.length-1];
		String dir = BaseApplication.CLOUDDISK + "/" + encryptId;
		String path = dir + "/" + fileName;
		String key = encryptId + id;
		// A stored id of 0 means no download was ever queued for this key, so the dialog is
		// offered straight away.
		long downId = sp.getLong(key, 0L);
		if(downId == 0L){
			showDownloadDialog(url,fileName, "/EDU/clouddisk/"+encryptId,path, key);
		}else {
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downId);
			Cursor cursor = null;
			// If the query returns no row, count stays 0, which matches neither status below and
			// leads to a new download offer.
			int count = 0;
			cursor = downloadManager.query(query);
			if (cursor != null && cursor.getCount() >= 1) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					   // 下载状态
					int status = cursor.getInt(columnIndex);
					count = status;
				}
				cursor.close();
			}
			// STATUS_RUNNING only shows a toast; pending, paused and failed downloads fall to the
			// last branch and are offered again.
			if(count == DownloadManager.STATUS_RUNNING){
				Toast.makeText(context, "正在下载", Toast.LENGTH_SHORT).show();
			}else if(count == DownloadManager.STATUS_SUCCESSFUL){
				try {
					File temp = new File(dir);
					if (!temp.exists()) {
						temp.mkdirs();
					}
					File file = new File(path);
					// A successful download whose file was since removed is offered for download
					// again.
					if(file.exists()){
						Utils.openFile(context, file);
					}else {
						showDownloadDialog(url,fileName, "/EDU/clouddisk/"+encryptId,path, key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				showDownloadDialog(url,fileName, "/EDU/clouddisk/"+encryptId,path, key);
			}
		}
	}
	
	/**
	 * 弹出下载确认对话框
	 * @param url
	 * @param fileName
	 * @param path
	 * @param fullPath
	 * @param key
	 */
	public void showDownloadDialog(final String url,final String fileName,final String path,final String fullPath,final String key){
		// Confirming enqueues the file with DownloadManager and records its id in the "clouddisk"
		// preferences under key, which OpenDiskData0 reads on the next call for the same file.
		commonDialog = new MyCommonDialog(context, "提示消息", "是否开始下载？", "取消", "确认");
		commonDialog.setOkListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (commonDialog.isShowing()) {
					commonDialog.dismiss();
				}
				try {
					DownloadManager downloadManager = (DownloadManager) context
							.getSystemService(Context.DOWNLOAD_SERVICE);
					Uri uri = Uri.parse(url);
					DownloadManager.Request request = new DownloadManager.Request(uri);
					// Both mobile and Wi-Fi networks are allowed, and the download is listed in
					// the system downloads UI.
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
							| DownloadManager.Request.NETWORK_WIFI);
					request.setVisibleInDownloadsUi(true);
					// The parent folders of fullPath are created first so the destination exists
					// when DownloadManager writes there.
					new File(fullPath).getParentFile().mkdirs();
					request.setDestinationUri(Uri.fromFile(new File(fullPath))); // 下载到 fullPath（公共目录 EDU/clouddisk 下）
					long id = downloadManager.enqueue(request);
					// 保存下载id
					Toast.makeText(context, "文件正在下载，请在通知栏查看下载进度，文件保存在"+fullPath, Toast.LENGTH_LONG).show();
					SharedPreferences sp = context.getSharedPreferences("clouddisk", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					// A later download for the same key replaces the stored id, so only the newest
					// download's status is checked.
					edit.putLong(key, id);
					edit.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		commonDialog.setCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (commonDialog.isShowing()) {
					commonDialog.dismiss();
				}
			}
		});
		commonDialog.show();
	}
}
