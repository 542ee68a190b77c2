package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 发表说说到班级圈（sendTalk）。
 * 从班级里进来时带 classId，发到这个班；否则（分享启动）只有一个班级时直接发，多个班级时先选班级。
 * 分享进来的文字存在 "sharecontent"，打开时填进输入框，用过即清空。发表成功 RESULT_OK 返回。
 */
public class WriteTalkActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = WriteTalkActivity.class.getSimpleName();

	private static final int REQUEST_RECEIVER = 1;

	private long classId;
	private String classIds;
	private List<ClassRoom> mClassRoomList;

	private EditText edInput;
	private TextView tvPublish;
	private MyCommonDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_talk);
		setTitle("发表说说");

		classId = getIntent().getLongExtra("classId", 0);

		findViewById(R.id.back).setOnClickListener(this);
		tvPublish = (TextView) findViewById(R.id.set);
		tvPublish.setOnClickListener(this);
		edInput = (EditText) findViewById(R.id.edInput);

		String shared = mApp.getSp().getString("sharecontent", "");
		if (!StringUtils.isEmpty(shared)) {
			edInput.setText(shared);
			edInput.setSelection(edInput.getText().length());
		}
		mApp.getSp().edit().putString("sharecontent", "").commit();

		if (classId <= 0) {
			mClassRoomList = getAccountClassRoomList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.set:
			if (TextUtils.isEmpty(edInput.getText().toString().trim())) {
				T.showShort(this, "请输入内容");
			} else if (classId > 0) {
				classIds = String.valueOf(classId);
				sendTalk();
			} else if (mClassRoomList != null && mClassRoomList.size() > 1) {
				startActivityForResult(new Intent(this, SelectClassActivity.class), REQUEST_RECEIVER);
			} else if (mClassRoomList != null && mClassRoomList.size() == 1) {
				classIds = String.valueOf(mClassRoomList.get(0).getId());
				sendTalk();
			} else {
				T.showShort(this, "此账号班级不存在!");
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RECEIVER && data != null) {
			classIds = getCheckedIds((ArrayList<Group>) data.getSerializableExtra("receiver_result"));
			if (StringUtils.isEmpty(classIds)) {
				T.showShort(this, "请选择班级");
			} else {
				sendTalk();
			}
		}
	}

	/** 选中班级的 id，逗号分隔 */
	private String getCheckedIds(ArrayList<Group> groups) {
		StringBuilder sb = new StringBuilder();
		if (groups != null) {
			for (Group group : groups) {
				if (group.isChecked()) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(group.getId());
				}
			}
		}
		return sb.toString();
	}

	private void sendTalk() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendTalk");
		params.put("classids", classIds);
		params.put("content", edInput.getText().toString().trim().replace("\n", "\\n"));
		params.put("type", "0");
		// 没有配图：与 SharetoClassActivity 一样发默认班级图标，宽高为 0
		params.put("picurl", Consts.DEFAULT_CLASS_ICON);
		params.put("pic_w", "0");
		params.put("pic_h", "0");

		tvPublish.setEnabled(false);
		ProgressDialogUtils.showProgressDialog("正在发送", this, false);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_sendTalk,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						tvPublish.setEnabled(true);
						if (response.optInt("ret") == 0) {
							T.showShort(context, StringUtils.isEmptyOrNull(response.optString("msg"))
									? "发表成功" : response.optString("msg"));
							sendBroadcast(new Intent(ClassContainActivity.BROADCAST_ACTION_NEW_SHUOSHUO));
							setResult(RESULT_OK);
							finish();
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						tvPublish.setEnabled(true);
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/** 写了内容时先确认再退出 */
	@Override
	public void onBackPressed() {
		if (TextUtils.isEmpty(edInput.getText().toString().trim())) {
			finish();
			return;
		}
		dialog = new MyCommonDialog(this, getString(R.string.tips),
				getString(R.string.confirm_quit_edit_talk), getString(R.string.cancel),
				getString(R.string.quit_talk));
		dialog.setOkListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		BaseApplication.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}
}
