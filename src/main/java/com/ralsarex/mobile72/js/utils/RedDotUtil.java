/*
 * Marks messages as read in the local database through ORMLite DAOs from DataHelper; for
 * subscriptions it also clears a per-user preference flag. Each method catches and logs
 * SQLException, so a failed update leaves the message unread without telling the caller.
 */
package com.ralsarex.mobile72.js.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.PushMessage;
import com.ralsarex.mobile72.js.data.SubscriptionMessage;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.datasource.DataHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * 打开消息后清掉对应的未读红点（本地库里标为已读）
 */
public class RedDotUtil {

	/**
	 * 班级短信/办公短信 id 标为已读（JXBean.readFlag = 1）
	 */
	public static void saveClassSms(Context context, String id) {
		if (id == null) {
			return;
		}
		try {
			UpdateBuilder<JXBean, Integer> builder = DataHelper.getHelper(context).getJXBeanDao().updateBuilder();
			// SelectArg passes the id as a bound parameter rather than as text pasted into the
			// SQL.
			builder.where().eq("id", new SelectArg(id));
			builder.updateColumnValue("readFlag", 1);
			// The number of changed rows is not used, and an id with no matching row changes
			// nothing.
			builder.update();
		} catch (SQLException e) {
			LogUtils.e("saveClassSms: " + e.getMessage());
		}
	}

	/**
	 * 订阅号 id 的未读清零：偏好 Sub_&lt;userId&gt; 里 unreadSub_&lt;id&gt; 记为 false，消息数 count 置 0
	 */
	public static void saveSubscription(Context context, String id) {
		SharedPreferences sp = context.getSharedPreferences(
				"Sub_" + BaseApplication.getInstance().getDefaultAccount().getUserId(), Context.MODE_PRIVATE);
		// commit writes synchronously on this thread, before the database step.
		sp.edit().putBoolean("unreadSub_" + id, false).commit();
		try {
			DataHelper helper = DataHelper.getHelper(context);
			List<SubscriptionMessage> list = helper.getSubscriptionMessageDao().queryForEq("id", new SelectArg(id));
			if (list != null && list.size() > 0) {
				// Only the first row with this id is reset.
				list.get(0).count = 0;
				helper.getSubscriptionMessageDao().update(list.get(0));
			}
		} catch (SQLException e) {
			LogUtils.e("saveSubscription: " + e.getMessage());
		}
	}

	/**
	 * 推送消息 id 标为已读（PushMessage.readFlag = 1）
	 */
	public static void updatePushMessage(Context context, String id) {
		if (id == null) {
			return;
		}
		try {
			UpdateBuilder<PushMessage, Integer> builder = DataHelper.getHelper(context).getPushMessageDao()
					.updateBuilder();
			builder.where().eq("id", new SelectArg(id));
			builder.updateColumnValue("readFlag", 1);
			builder.update();
		} catch (SQLException e) {
			LogUtils.e("updatePushMessage: " + e.getMessage());
		}
	}

	/**
	 * 用户 userId 的某类推送消息（messageType = chatId）全部标为已读
	 */
	public static void updatePushMessageByType(Context context, String chatId, String userId) {
		try {
			UpdateBuilder<PushMessage, Integer> builder = DataHelper.getHelper(context).getPushMessageDao()
					.updateBuilder();
			builder.where().eq("messageType", new SelectArg(chatId)).and().eq("userId", new SelectArg(userId))
					.and().eq("readFlag", 0);
			builder.updateColumnValue("readFlag", 1);
			builder.update();
		} catch (SQLException e) {
			LogUtils.e("updatePushMessageByType: " + e.getMessage());
		}
	}
}
