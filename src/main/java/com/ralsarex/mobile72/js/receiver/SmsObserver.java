/*
 * Any change to the SMS inbox makes it read only the newest row, by date descending, and pass that
 * row's code to the handler. The handler given to the constructor also runs these callbacks. Each
 * change reads the newest row again, so the same code can reach the handler more than once.
 * Registering with the content resolver is left to the caller.
 */
package com.ralsarex.mobile72.js.receiver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.ralsarex.lib.util.LogUtils;

/**
 * 监听短信收件箱，收到新短信时把其中的验证码（msg.obj）发给handler
 */
public class SmsObserver extends ContentObserver {

	public static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private Context mContext;
	private Handler mHandler;

	public SmsObserver(Context context, Handler handler) {
		// Passing the handler to super makes onChange run on that handler's thread, and the code
		// is then posted to that same handler.
		super(handler);
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		String code = null;
		Cursor cursor = null;
		try {
			// 收件箱里最新的一条短信
			cursor = mContext.getContentResolver().query(SMS_INBOX,
					new String[] { "address", "body", "date" }, null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				// getColumnIndex finds "body" because the projection above names it.
				String body = cursor.getString(cursor.getColumnIndex("body"));
				code = SMSBroadcastReceiver.findCode(body);
			}
		} catch (Exception e) {
			// 没有读短信权限等
			LogUtils.e("read sms inbox failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Only a found code is sent; msg.what keeps its default, so the handler tells these
		// messages apart by obj alone.
		if (code != null) {
			Message msg = mHandler.obtainMessage();
			msg.obj = code;
			mHandler.sendMessage(msg);
		}
	}
}
