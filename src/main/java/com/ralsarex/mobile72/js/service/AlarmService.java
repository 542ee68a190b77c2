/*
 * Each start posts one notification and then stops the service at once, so nothing keeps running.
 * A fixed notification id means repeated starts replace one entry rather than stacking. onBind
 * returns null, so the service can only be started, not bound.
 */
package com.ralsarex.mobile72.js.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 登录界面被其他界面覆盖时，在通知栏提醒用户确认登录环境是否安全
 */
public class AlarmService extends Service {

	private static final String CHANNEL_ID = "login_alarm";
	private static final int NOTIFICATION_ID = 1001;
	private static final String ALARM_TEXT = "您的登录界面被覆盖，请确认登录环境是否安全";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showAlarm();
		// Stopping with this startId lets a start request that arrives while the service is still
		// running keep it alive until that request is handled.
		stopSelf(startId);
		// If the process is killed, the system does not recreate the service to post the alarm
		// again.
		return START_NOT_STICKY;
	}

	private void showAlarm() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}
		Notification.Builder builder;
		// Notification channels exist from API 26; creating a channel that already exists keeps
		// it, so every start can safely call this.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "登录安全提醒",
					NotificationManager.IMPORTANCE_HIGH);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(ALARM_TEXT)
				.setTicker(ALARM_TEXT)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.getNotification());
	}
}
