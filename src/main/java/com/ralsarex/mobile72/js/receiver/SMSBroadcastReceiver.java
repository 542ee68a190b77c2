/*
 * Joins the bodies of every PDU in one SMS_RECEIVED broadcast, since a long message arrives in
 * parts, then takes the first standalone six-digit run. The code goes to a single static listener
 * shared by the whole process. setOnReceivedMessageListener replaces any earlier listener, and
 * null stops delivery. findCode is shared with SmsObserver, so both paths pick codes the same way.
 */
package com.ralsarex.mobile72.js.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.ralsarex.lib.util.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信广播接收：从收到的短信中取出验证码，交给登记的监听者
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	// 验证码为6位数字
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<![0-9])[0-9]{6}(?![0-9])");

	private static MessageListener mMessageListener;

	public interface MessageListener {
		/**
		 * @param sender  短信发送号码
		 * @param message 短信中的验证码
		 */
		void onReceived(String sender, String message);
	}

	public static void setOnReceivedMessageListener(MessageListener messageListener) {
		mMessageListener = messageListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		// Each element is one raw PDU as a byte array.
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		String format = bundle.getString("format");
		String sender = null;
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage sms;
			// From API 23 the format from the same extras is passed, so each PDU is decoded with
			// its own encoding.
			if (Build.VERSION.SDK_INT >= 23) {
				sms = SmsMessage.createFromPdu((byte[]) pdu, format);
			} else {
				sms = SmsMessage.createFromPdu((byte[]) pdu);
			}
			if (sms == null) {
				continue;
			}
			// The sender comes from the first part that decodes; later parts only add text.
			if (sender == null) {
				sender = sms.getOriginatingAddress();
			}
			body.append(sms.getMessageBody());
		}
		String code = findCode(body.toString());
		LogUtils.d("sms from " + sender + " code=" + code);
		if (code != null && mMessageListener != null) {
			mMessageListener.onReceived(sender, code);
		}
	}

	/**
	 * 取出短信内容中的6位验证码，没有时返回null
	 */
	static String findCode(String body) {
		if (body == null) {
			return null;
		}
		Matcher matcher = CODE_PATTERN.matcher(body);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}
}
