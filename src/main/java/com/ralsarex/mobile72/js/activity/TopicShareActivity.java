package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 分享启动时把外部分享进来的话题（MainActivity 传入 id、picurl、title、durl、type）转发到班级圈（shareToClass）：
 * 显示话题的图片和标题，可加一句话；只有一个班级时直接发，多个班级时先选班级。
 */
public class TopicShareActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = TopicShareActivity.class.getSimpleName();

	private static final int REQUEST_RECEIVER = 1;

	private String id;
	private String picurl;
	private String title;
	private String durl;
	private int type;

	private String classIds;
	private List<ClassRoom> mClassRoomList;

	private EditText edInput;
	private TextView tvPublish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_share);
		setTitle("分享到班级圈");

		id = getIntent().getStringExtra("id");
		picurl = getIntent().getStringExtra("picurl");
		title = getIntent().getStringExtra("title");
		durl = getIntent().getStringExtra("durl");
		type = getIntent().getIntExtra("type", 2);

		findViewById(R.id.back).setOnClickListener(this);
		tvPublish = (TextView) findViewById(R.id.set);
		tvPublish.setOnClickListener(this);
		edInput = (EditText) findViewById(R.id.edInput);

		((TextView) findViewById(R.id.tvShareTitle)).setText(title);
		ImageView imgShare = (ImageView) findViewById(R.id.imgShare);
		imageLoader.displayImage(StringUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl, imgShare,
				mApp.defaultOptionsClass);

		mClassRoomList = getAccountClassRoomList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set:
			if (mClassRoomList != null && mClassRoomList.size() > 1) {
				startActivityForResult(new Intent(this, SelectClassActivity.class), REQUEST_RECEIVER);
			} else if (mClassRoomList != null && mClassRoomList.size() == 1) {
				classIds = String.valueOf(mClassRoomList.get(0).getId());
				shareToClass();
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
				shareToClass();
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

	private void shareToClass() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "shareToClass");
		params.put("classIds", classIds);
		params.put("studentId", "0");
		params.put("picurl", StringUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl);
		params.put("title", StringUtils.isEmpty(title) ? "这是一条来自智慧教育苏州的分享" : title);
		params.put("sub_title", "");
		params.put("content", edInput.getText().toString().replace("\n", " "));
		params.put("url", durl == null ? "" : durl);
		params.put("type", String.valueOf(type));
		params.put("id", id == null ? "" : id);

		tvPublish.setEnabled(false);
		ProgressDialogUtils.showProgressDialog("正在发送", this, false);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_share_to_class,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						tvPublish.setEnabled(true);
						if (response.optInt("ret") == 0) {
							T.showShort(context, StringUtils.isEmptyOrNull(response.optString("msg"))
									? "分享成功" : response.optString("msg"));
							sendBroadcast(new Intent(ClassContainActivity.BROADCAST_ACTION_NEW_SHUOSHUO));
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

	@Override
	protected void onDestroy() {
		BaseApplication.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}
}
