/*
 * Reads the topic fields from the intent, shows the topic's picture and title, and loads the
 * account's classes into the inherited mClassRoomList. The publish button goes through the
 * inherited chooseClassesAndPublish. publish builds the shareToClass request from these fields and
 * the inherited classIds, so classIds must be filled before it runs. It then hands the request to
 * the inherited post with a success text.
 */
package com.ralsarex.mobile72.js.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.sz.R;

import java.util.HashMap;

/**
 * 分享启动时把外部分享进来的话题（MainActivity 传入 id、picurl、title、durl、type）转发到班级圈（shareToClass）：
 * 显示话题的图片和标题，可加一句话；只有一个班级时直接发，多个班级时先选班级。
 */
public class TopicShareActivity extends ClassPostActivity implements OnClickListener {

	private String id;
	private String picurl;
	private String title;
	private String durl;
	private int type;

	private EditText edInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_share);
		setTitle("分享到班级圈");

		id = getIntent().getStringExtra("id");
		picurl = getIntent().getStringExtra("picurl");
		title = getIntent().getStringExtra("title");
		durl = getIntent().getStringExtra("durl");
		// A missing type defaults to 2.
		type = getIntent().getIntExtra("type", 2);

		findViewById(R.id.back).setOnClickListener(this);
		tvPublish = (TextView) findViewById(R.id.set);
		tvPublish.setOnClickListener(this);
		edInput = (EditText) findViewById(R.id.edInput);

		((TextView) findViewById(R.id.tvShareTitle)).setText(title);
		ImageView imgShare = (ImageView) findViewById(R.id.imgShare);
		// An empty picurl shows the default class icon, the same value publish sends in that case.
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
			chooseClassesAndPublish();
			break;
		default:
			break;
		}
	}

	/** 转发到 classIds 的班级圈（shareToClass） */
	@Override
	protected void publish() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "shareToClass");
		params.put("classIds", classIds);
		params.put("studentId", "0");
		params.put("picurl", StringUtils.isEmpty(picurl) ? Consts.DEFAULT_CLASS_ICON : picurl);
		params.put("title", StringUtils.isEmpty(title) ? "这是一条来自智慧教育苏州的分享" : title);
		params.put("sub_title", "");
		// Line breaks in the added text are sent as spaces, keeping the content on one line.
		params.put("content", edInput.getText().toString().replace("\n", " "));
		// A null url or id is sent as an empty string, and an empty title is replaced by a fixed
		// share text.
		params.put("url", durl == null ? "" : durl);
		params.put("type", String.valueOf(type));
		params.put("id", id == null ? "" : id);

		post(Consts.SERVER_share_to_class, params, "分享成功");
	}
}
