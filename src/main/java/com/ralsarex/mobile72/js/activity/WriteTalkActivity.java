/*
 * Lets the user write a text post for a class circle and send it as a sendTalk request, leaving
 * after the post succeeds. onCreate reads classId and pre-fills the box from shared text. onClick
 * then decides the target: the single class from classId, or the class choice offered by the
 * parent class. publish builds the request that the parent's post() sends, and onPosted ends the
 * screen.
 */
package com.ralsarex.mobile72.js.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;

import java.util.HashMap;

/**
 * 发表说说到班级圈（sendTalk）。
 * 从班级里进来时带 classId，发到这个班；否则（分享启动）只有一个班级时直接发，多个班级时先选班级。
 * 分享进来的文字存在 "sharecontent"，打开时填进输入框，用过即清空。发表成功 RESULT_OK 返回。
 */
public class WriteTalkActivity extends ClassPostActivity implements OnClickListener {

	/**
	 * Stays 0 when the intent has no "classId" extra, and any value of 0 or less sends the publish
	 * button down the class-choice path.
	 */
	private long classId;

	private EditText edInput;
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

		// Shared text is stored in the app preferences rather than in the intent, so it is read
		// here once.
		String shared = mApp.getSp().getString("sharecontent", "");
		if (!StringUtils.isEmpty(shared)) {
			edInput.setText(shared);
			edInput.setSelection(edInput.getText().length());
		}
		// The stored text is blanked even when it was empty, so a later visit to this screen never
		// shows an old share a second time.
		mApp.getSp().edit().putString("sharecontent", "").commit();

		// The account's classes are only loaded when no class was given, because only the
		// class-choice path needs them.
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
			// Whitespace-only input counts as empty, which matches the trimming done in publish.
			if (TextUtils.isEmpty(edInput.getText().toString().trim())) {
				T.showShort(this, "请输入内容");
			} else if (classId > 0) {
				classIds = String.valueOf(classId);
				publish();
			} else {
				chooseClassesAndPublish();
			}
			break;
		default:
			break;
		}
	}

	/** 发说说到 classIds 的班级（sendTalk） */
	@Override
	protected void publish() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendTalk");
		params.put("classids", classIds);
		// A line break becomes the two characters backslash and n, so "a\nb" is sent as the four
		// characters a, \, n, b.
		params.put("content", edInput.getText().toString().trim().replace("\n", "\\n"));
		params.put("type", "0");
		// 没有配图：与 SharetoClassActivity 一样发默认班级图标，宽高为 0
		params.put("picurl", Consts.DEFAULT_CLASS_ICON);
		params.put("pic_w", "0");
		params.put("pic_h", "0");

		post(Consts.SERVER_sendTalk, params, "发表成功");
	}

	@Override
	protected void onPosted() {
		setResult(RESULT_OK);
		finish();
	}

	/** 写了内容时先确认再退出 */
	@Override
	public void onBackPressed() {
		// Whitespace-only text leaves at once with no confirmation.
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
}
