/*
 * Static helpers whose only shared state is one Random: device and app facts (IMEI, model,
 * release, version name, network class), time formatting, an MD5 hex digest, phone and password
 * format checks, task cancelling, list height measuring, and two reflective WebView tweaks that do
 * nothing when the hidden members are absent. The message-list date relies on DateUtils.parseDate
 * and the package-private sameDay helper.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralsarex.lib.util.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import cmcc.js.rdc.common.cipher.IMEI;

/**
 * 设备信息、时间、校验等静态工具
 */
public class Utilities {

	/**
	 * Shared by every randomLong call; java.util.Random is thread-safe, so concurrent callers may
	 * use it.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * 当前时间按 format 格式化；format 为 null 时用 yyyyMMddHHmmss
	 */
	public static String formatNow(SimpleDateFormat format) {
		if (format == null) {
			format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		}
		return format.format(new Date());
	}

	/**
	 * 非负随机数
	 */
	public static long randomLong() {
		// Masking off the sign bit maps any long into 0..Long.MAX_VALUE, so -1 becomes
		// Long.MAX_VALUE; Math.abs would leave Long.MIN_VALUE negative.
		return RANDOM.nextLong() & Long.MAX_VALUE;
	}

	/**
	 * 设备 IMEI，无权限或取不到时为 null
	 */
	public static String getIMEI(Context context) {
		return IMEI.getValue(context);
	}

	public static String model() {
		return Build.MODEL;
	}

	public static String release() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 应用版本名，取不到时为空串
	 */
	public static String getAppVersionName(Context context) {
		try {
			// Flag 0 asks for no extra package details, since only versionName is read. A null
			// versionName, as when the manifest declares none, becomes "", so callers never
			// receive null.
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 当前网络类型：WIFI、2G、3G、4G、5G，无网络为 NONE，其它为 UNKNOWN
	 */
	public static String getNetWorkTypeByString(Context context) {
		// A null ConnectivityManager, no active network, and a network that is not yet connected
		// all report NONE.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Only Wi-Fi and mobile are classified; any other transport, such as Ethernet, gives
		// UNKNOWN.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "UNKNOWN";
		}
		// Mobile subtypes are grouped by generation; any subtype not listed falls to UNKNOWN.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		case TelephonyManager.NETWORK_TYPE_NR:
			return "5G";
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * UTF-8 字符串的 MD5，32位小写十六进制
	 */
	public static String md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The encoding is fixed to UTF-8 so the digest does not depend on the platform default
			// charset; MD5 always yields 16 bytes, hence 32 hex characters.
			byte[] bytes = digest.digest(str.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Each byte gives its high nibble, then its low nibble. The & 0xf is needed
				// because a negative byte sign-extends when shifted: for byte 0xA3, b >> 4 is -6,
				// and & 0xf makes it 10, so the pair is "a3". forDigit gives lowercase letters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this path is not expected; it is
			// rethrown unchecked rather than returning a value.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 11位手机号：1开头，第二位 1-9
	 */
	public static boolean validetorPhone(String phone) {
		// matches() requires the whole string to fit: "12345678901" passes, while a second digit 0
		// as in "10345678901", a leading +86 or a 10-digit number fail.
		return phone != null && phone.matches("[1][123456789]\\d{9}");
	}

	/**
	 * 密码必须为6-12位数字和字母组合
	 */
	public static boolean validetorPassword(String password) {
		// The two lookaheads reject strings made only of digits or only of letters; the class then
		// allows just ASCII letters and digits, 6 to 12 long. So "abc123" passes, while "123456",
		// "abcdef", "abc_12" and a 13-character mix fail.
		return password != null && password.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,12}$");
	}

	/**
	 * 取消还没结束的任务
	 */
	public static void cancelTask(AsyncTask<?, ?, ?> task) {
		// Both pending and running tasks are cancelled, and true lets a running doInBackground be
		// interrupted; a null or finished task is left alone.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	/**
	 * ListView 放在 ScrollView 里时按全部子项撑开高度
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		// Rows are measured at most as wide as the list's current width, which is 0 until the list
		// has been laid out.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as convertView makes the adapter build a fresh row for each position;
			// the rows are only measured and never attached.
			View item = adapter.getView(i, null, listView);
			// An UNSPECIFIED height spec lets each row report its natural height.
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers, and max keeps an empty adapter at zero. For example, three
		// 40 px rows, a 1 px divider and 8 px top and bottom padding give 120 + 2 + 16 = 138 px.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}

	/**
	 * 设置 WebView 页面缓存数（旧系统的隐藏接口，没有时不做）
	 */
	public static void setPageCacheCapacity(WebSettings webSettings) {
		try {
			// getMethod finds only public methods. When the method is absent or the call fails,
			// the exception is logged at debug level and nothing else happens; the capacity passed
			// is five.
			Method m = WebSettings.class.getMethod("setPageCacheCapacity", int.class);
			m.invoke(webSettings, 5);
		} catch (Exception e) {
			LogUtils.d("setPageCacheCapacity not available");
		}
	}

	/**
	 * 界面销毁时清掉旧版 WebView 静态持有的 WindowManager（传 null），避免界面泄漏；
	 * 新系统没有这些字段时不做
	 */
	public static void setConfigCallback(WindowManager windowManager) {
		try {
			// The hidden static is reached by walking declared fields through their types:
			// WebView.mWebViewCore, then that type's mBrowserFrame, then its static
			// sConfigCallback, read with get(null) because it is static. Any absent field throws
			// and ends in the debug log.
			Field field = WebView.class.getDeclaredField("mWebViewCore");
			field = field.getType().getDeclaredField("mBrowserFrame");
			field = field.getType().getDeclaredField("sConfigCallback");
			field.setAccessible(true);
			Object configCallback = field.get(null);
			// With no callback instance, nothing holds a WindowManager, so there is nothing to
			// replace.
			if (configCallback == null) {
				return;
			}
			// Only this field of the callback object is written; the fields walked to reach it are
			// left unchanged.
			field = field.getType().getDeclaredField("mWindowManager");
			field.setAccessible(true);
			field.set(configCallback, windowManager);
		} catch (Exception e) {
			LogUtils.d("setConfigCallback not available");
		}
	}

	/**
	 * 会话列表的时间：今天显示 HH:mm，昨天显示“昨天”，今年显示 MM-dd，更早显示 yyyy-MM-dd
	 */
	public static CharSequence getMessageListDate(String dateTime) {
		if (dateTime == null) {
			return "";
		}
		// Text that DateUtils.parseDate cannot read is returned unchanged, so the list still shows
		// something.
		Date date = DateUtils.parseDate(dateTime);
		if (date == null) {
			return dateTime;
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Buckets are by calendar day, not elapsed hours: a message at 23:50 seen at 00:10 the
		// next day shows "昨天", though it is only 20 minutes old.
		if (sameDay(now, then)) {
			return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
		}
		Calendar yesterday = Calendar.getInstance();
		// Subtracting one day of year rolls across the year boundary, so on the first day of a
		// year "yesterday" is the last day of the previous year; sameDay checks the year as well.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(yesterday, then)) {
			return "昨天";
		}
		// Dates in the current year that are neither today nor yesterday, future ones included,
		// show month and day only.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
	}

	/**
	 * Both year and day of year must match, so the same month and day in different years differ.
	 * Both calendars here use the default time zone, which keeps the fields comparable.
	 */
	static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
