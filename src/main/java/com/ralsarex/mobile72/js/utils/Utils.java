/*
 * Unrelated static helpers that share no state: package-manager lookups, screen and density math,
 * keyboard hiding, time-text conversions, file and bitmap saving, and three ways to start another
 * app's activity. All three launchers add FLAG_ACTIVITY_NEW_TASK, and the two extras-based ones
 * share putExtras. The bitmap savers close their stream in finally and log and swallow IO errors.
 */
package com.ralsarex.mobile72.js.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 通用静态工具：版本、界面尺寸、键盘、时间格式、文件与外部应用
 */
public class Utils {

	/**
	 * 应用的 versionCode（文本），取不到时为 "0"
	 */
	public static String getVersionCode(Context context) {
		try {
			// versionCode is an int in PackageInfo and is returned as text; a package that cannot
			// be found gives "0".
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	/**
	 * 收起 view 所在窗口的软键盘
	 */
	public static void hideKeyBoard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			// The token names the window that owns the keyboard; 0 means no hide flags.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static int dp2px(Context context, int dp) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 15 dp at density
		// 1.5 is 22.5, plus 0.5 is 23.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getWindowWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The metrics come from the default display at call time, so the width follows the present
		// orientation.
		return dm.widthPixels;
	}

	/**
	 * 时间文本（yyyy-MM-dd HH:mm:ss）取年月，yyyyMM；无法解析时为空串
	 */
	public static String getFormatDate_yyyyMM(String time) {
		Date date = DateUtils.parseDate(time);
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat("yyyyMM", Locale.getDefault()).format(date);
	}

	/**
	 * 时间文本取前六位数字，即 yyyyMM：yyyyMMddHHmmss 与 yyyy-MM-dd HH:mm:ss 都适用；不足六位时为空串
	 */
	public static String yyyyMMddHHmmssToyyyyMM(String time) {
		if (time == null) {
			return "";
		}
		// Every non-digit is dropped first, so separators do not matter: "ab12cd3456x7" keeps
		// "1234567" and returns "123456". Text with fewer than six digits, such as "12-34", gives
		// "".
		String digits = time.replaceAll("[^0-9]", "");
		return digits.length() < 6 ? "" : digits.substring(0, 6);
	}

	/**
	 * 定时时间是否已不在将来：时间早于或等于现在，或没有/无法解析（即非定时）时为 true；
	 * 只有还没到的定时时间为 false
	 */
	public static boolean compare_date2(String time) {
		// DateUtils.parseDate decides which formats are accepted; a null result counts as already
		// due.
		Date date = DateUtils.parseDate(time);
		if (date == null) {
			return true;
		}
		// A time equal to the current millisecond counts as past.
		return date.getTime() <= System.currentTimeMillis();
	}

	/**
	 * 用系统中能打开该类型的应用打开文件
	 */
	public static void openFile(Context context, File file) {
		String name = file.getName();
		String ext = "";
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			ext = name.substring(dot + 1).toLowerCase(Locale.getDefault());
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The flag lets startActivity work from a context that is not an activity, such as the
		// application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			T.showShort(context, "没有可以打开该文件的应用");
		}
	}

	/**
	 * 把图片以 JPEG 存到 path（建好上级目录）
	 */
	public static void savePicToSdcard(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		// If the directories cannot be created, the FileOutputStream constructor below throws, and
		// that is logged and swallowed.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 is the maximum for JPEG. The compress result is not returned here,
			// unlike in saveMyBitmap.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			LogUtils.e("savePicToSdcard: " + e.getMessage());
		} finally {
			// Closing runs even after a failed write, so the file descriptor is released.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtils.e("savePicToSdcard: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * 十分钟前，yyyy-MM-dd HH:mm:ss
	 */
	public static String tenMinBefore() {
		// 10 * 60 * 1000L is 600 000 ms; the L keeps the product in long arithmetic.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
				.format(new Date(System.currentTimeMillis() - 10 * 60 * 1000L));
	}

	/**
	 * 是否装了包名为 packageName 的应用
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		if (StringUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// Only NameNotFoundException maps to false; any package the package manager reports
			// counts as installed.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 拉起应用内界面：包名 packageName，界面类名 className，参数作为 extras
	 */
	public static void runAppByPackageWithParam(Context context, String packageName, String className,
			Map<String, Object> params) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// An explicit component with ACTION_MAIN opens exactly that activity. If it does not
		// exist, startActivity's ActivityNotFoundException reaches the caller; openFile is the
		// only method here that catches it.
		intent.setComponent(new ComponentName(packageName, className));
		putExtras(intent, params);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 以 url（应用注册的 scheme）拉起应用，参数拼在查询串里
	 */
	public static void runAppByUrlWithParam(Context context, String url, Map<String, Object> params) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Entries are appended in the map's iteration order and encoded by Uri.Builder.
				// Values go through String.valueOf, so 7 becomes "7" and a null value becomes the
				// text "null".
				builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 以 action 打开应用的固定界面，参数作为 extras
	 */
	public static void runAppByActionWithParam(Context context, String action, Map<String, Object> params) {
		// This is an implicit intent: whichever installed activity declares this action receives
		// it.
		Intent intent = new Intent(action);
		putExtras(intent, params);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static void putExtras(Intent intent, Map<String, Object> params) {
		if (params == null) {
			return;
		}
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			// Integer, Long and Boolean keep their types as extras. Anything else, Double
			// included, is sent as its toString() text, so 3.5 becomes "3.5"; a null value still
			// adds the key with a null string.
			if (value instanceof Integer) {
				intent.putExtra(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				intent.putExtra(entry.getKey(), (Long) value);
			} else if (value instanceof Boolean) {
				intent.putExtra(entry.getKey(), (Boolean) value);
			} else {
				intent.putExtra(entry.getKey(), value == null ? null : value.toString());
			}
		}
	}

	/**
	 * 图片地址的文件名：最后一段去掉查询串，没有图片扩展名时补 .jpg
	 */
	public static String getImgName(String url) {
		String name = url;
		// The steps run in order: cut the query, take the last path segment, fall back to the
		// current millis when that segment is empty, then ensure an image extension. So
		// "a/b.png?x=1" gives "b.png", "a/pic?id=3" gives "pic.jpg", and "a/dir/" gives the millis
		// plus ".jpg".
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			name = String.valueOf(System.currentTimeMillis());
		}
		// The check ignores case, but the name keeps its case, so "B.PNG" is returned unchanged.
		String lower = name.toLowerCase(Locale.getDefault());
		if (!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif"))) {
			name = name + ".jpg";
		}
		return name;
	}

	/**
	 * 把图片存到 BaseApplication.BASEPATH/fileName（png 存 PNG，其它存 JPEG），成功返回 true
	 */
	public static boolean saveMyBitmap(String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		File dir = new File(BaseApplication.BASEPATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Only a ".png" name, in any case, is stored as PNG; ".jpg", ".gif" or any other name gets
		// JPEG bytes.
		Bitmap.CompressFormat format = fileName.toLowerCase(Locale.getDefault()).endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName));
			// The result reports whether compress succeeded. An exception while opening or
			// flushing returns false, while a failed close is only logged and does not change the
			// result.
			boolean ok = bitmap.compress(format, 100, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			LogUtils.e("saveMyBitmap: " + e.getMessage());
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtils.e("saveMyBitmap: " + e.getMessage());
				}
			}
		}
	}
}
