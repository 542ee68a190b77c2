/*
 * Decides which classes a post goes to, then sends it. chooseClassesAndPublish either fills
 * classIds itself or waits for the picker in onActivityResult; both routes end in the subclass's
 * publish. post sends the request, and on success it shows a toast, broadcasts a refresh and calls
 * onPosted. onDestroy cancels requests still pending under TAG.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.widget.TextView;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 发到班级圈的界面（TopicShareActivity 分享话题，WriteTalkActivity 发说说）共用的部分：选班级（mClassRoomList
 * 只有一个班级时直接发，多个时先在 SelectClassActivity 里选），发出时停用发表按钮 tvPublish、显示进度框，成功后
 * 提示、通知班级圈刷新，再 onPosted。
 */
public abstract class ClassPostActivity extends BaseActivity {

	private static final int REQUEST_RECEIVER = 1;

	/**
	 * Built from the runtime class, so each subclass tags and cancels its own requests.
	 */
	protected final String TAG = getClass().getSimpleName();

	protected String classIds;
	protected List<ClassRoom> mClassRoomList;
	protected TextView tvPublish;

	/** 发到 classIds（逗号分隔）的班级 */
	protected abstract void publish();

	/** 先定下发到哪些班级，再 publish */
	protected void chooseClassesAndPublish() {
		// Two or more classes open the picker and exactly one is used directly; a null or empty
		// list only shows a toast and nothing is sent.
		if (mClassRoomList != null && mClassRoomList.size() > 1) {
			startActivityForResult(new Intent(this, SelectClassActivity.class), REQUEST_RECEIVER);
		} else if (mClassRoomList != null && mClassRoomList.size() == 1) {
			classIds = String.valueOf(mClassRoomList.get(0).getId());
			publish();
		} else {
			T.showShort(this, "此账号班级不存在!");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so any non-null result is read; an empty selection shows a
		// toast and publish is not called.
		if (requestCode == REQUEST_RECEIVER && data != null) {
			classIds = getCheckedIds((ArrayList<Group>) data.getSerializableExtra("receiver_result"));
			if (StringUtils.isEmpty(classIds)) {
				T.showShort(this, "请选择班级");
			} else {
				publish();
			}
		}
	}

	/** 选中班级的 id，逗号分隔 */
	private String getCheckedIds(ArrayList<Group> groups) {
		StringBuilder sb = new StringBuilder();
		if (groups != null) {
			for (Group group : groups) {
				if (group.isChecked()) {
					// The comma goes before every id except the first, e.g. checked ids 3 and 8
					// give 3,8; nothing checked gives an empty string.
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(group.getId());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 把 params 发到 url；成功时提示服务端的 msg（没有时提示 okText），通知班级圈刷新，再 onPosted。
	 */
	protected void post(String url, HashMap<String, String> params, final String okText) {
		new RetListener(context, tvPublish) {
			@Override
			protected void onOk(JSONObject response) {
				// The server's msg is shown when present; optString returns an empty string for a
				// missing msg, which falls back to okText.
				T.showShort(context, StringUtils.isEmptyOrNull(response.optString("msg"))
						? okText : response.optString("msg"));
				// The broadcast is sent before onPosted, so the refresh notice goes out whatever a
				// subclass does in onPosted.
				sendBroadcast(new Intent(ClassContainActivity.BROADCAST_ACTION_NEW_SHUOSHUO));
				onPosted();
			}
		}.post(TAG, url, params, "正在发送", false);
	}

	/** 发成功后：结束 */
	protected void onPosted() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Cancels any requests BaseApplication holds under this subclass's TAG when the screen
		// goes away.
		BaseApplication.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}
}
