/*
 * Stand-in for the Umeng analytics SDK (not served by any registry): the app reports its screen
 * sessions, page ends and click events here. No data leaves the device; each call is written to
 * the log under the tag "MobclickAgent", and a session's length is logged when it pauses.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	/** Start time (elapsed ms) of the running session of each screen, by its class name. */
	private static final Map<String, Long> sSessionStart = new HashMap<String, Long>();

	private MobclickAgent() {
	}

	/** A screen comes to the front: its session starts. */
	public static synchronized void onResume(Context context) {
		String screen = context.getClass().getName();
		sSessionStart.put(screen, android.os.SystemClock.elapsedRealtime());
		Log.i(TAG, "session start: " + screen);
	}

	/** A screen leaves the front: its session ends and its length is logged. */
	public static synchronized void onPause(Context context) {
		String screen = context.getClass().getName();
		Long start = sSessionStart.remove(screen);
		if (start == null) {
			Log.i(TAG, "session end: " + screen);
		} else {
			Log.i(TAG, "session end: " + screen + " after "
					+ (android.os.SystemClock.elapsedRealtime() - start) + " ms");
		}
	}

	/** A named page (an H5 page, for example) is left. */
	public static void onPageEnd(String pageName) {
		// This stub only logs the page end; the Umeng SDK times a page by pairing onPageEnd with
		// onPageStart, which this stub does not have.
		Log.i(TAG, "page end: " + pageName);
	}

	/** A counted event, such as a button click, identified by its event id. */
	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event: " + eventId + " (" + context.getClass().getSimpleName() + ")");
	}
}
