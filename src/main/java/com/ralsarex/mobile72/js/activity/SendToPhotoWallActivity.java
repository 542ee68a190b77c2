/*
 * Uploads one chosen photo with a short description to a photo wall. getWallIntent packs the
 * picture URI, the wall id and the student id. onCreate resolves the URI to a local file and
 * closes with a toast when no file exists, so send can always attach picFile. send posts the text
 * fields and the file as one request under TAG; on success it sets RESULT_OK and closes.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.lib.util.FileUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.http.ParamItem;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.sz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 照片上墙：网页照片墙（upPhotoWall00）选好的照片加一句描述，上传参加照片墙（joinPhotoWall），
 * 成功后 RESULT_OK 返回，由网页界面刷新。
 */
public class SendToPhotoWallActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = SendToPhotoWallActivity.class.getSimpleName();

	private static final String KEY_PIC_URI = "picUri";
	private static final String KEY_ID = "id";
	private static final String KEY_STUDENT_ID = "studentId";

	private Uri picUri;
	private long id; // 照片墙 id
	private String studentId;
	/**
	 * Set only when the URI resolves to a path; otherwise it stays null and onCreate finishes.
	 */
	private File picFile;

	private EditText edContent;
	private TextView tvSend;

	/**
	 * @param picUri    选好的照片（file:// 或 content://）
	 * @param id        照片墙 id
	 * @param studentId 学生 id
	 */
	public static Intent getWallIntent(Activity activity, Uri picUri, long id, String studentId) {
		Intent intent = new Intent(activity, SendToPhotoWallActivity.class);
		intent.putExtra(KEY_PIC_URI, picUri);
		intent.putExtra(KEY_ID, id);
		intent.putExtra(KEY_STUDENT_ID, studentId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_photo_wall);
		setTitle("照片上墙");

		picUri = getIntent().getParcelableExtra(KEY_PIC_URI);
		// A missing id extra reads as 0 and is sent as "0".
		id = getIntent().getLongExtra(KEY_ID, 0);
		studentId = getIntent().getStringExtra(KEY_STUDENT_ID);

		findViewById(R.id.back).setOnClickListener(this);
		tvSend = (TextView) findViewById(R.id.set);
		tvSend.setOnClickListener(this);
		edContent = (EditText) findViewById(R.id.edContent);
		ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);

		String path = FileUtils.getPath(this, picUri);
		if (!StringUtils.isEmpty(path)) {
			picFile = new File(path);
		}
		if (picFile == null || !picFile.exists()) {
			T.showShort(this, "找不到这张照片");
			finish();
			// The return skips loading the preview for a screen that is already finishing.
			return;
		}
		imageLoader.displayImage(Uri.fromFile(picFile).toString(), ivPhoto);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set:
			send();
			break;
		default:
			break;
		}
	}

	private void send() {
		List<ParamItem> params = new ArrayList<ParamItem>();
		// The third argument is 1 for each text field and 2 for the file part.
		params.add(new ParamItem("commandtype", "joinPhotoWall", 1));
		params.add(new ParamItem("id", String.valueOf(id), 1));
		// A null or empty student id is sent as an empty string.
		params.add(new ParamItem("studentId", StringUtils.isEmpty(studentId) ? "" : studentId, 1));
		params.add(new ParamItem("content", edContent.getText().toString().trim(), 1));
		params.add(new ParamItem("fileupload", picFile, 2));

		new RetListener(context, tvSend) {
			@Override
			protected void onOk(JSONObject response) {
				// Shows the server's "msg" when there is one, otherwise a fixed success text.
				T.showShort(context, StringUtils.isEmptyOrNull(response.optString("msg"))
						? "上墙成功" : response.optString("msg"));
				setResult(RESULT_OK);
				finish();
			}
		}.post(TAG, Consts.SERVER_joinPhotoWall, params, "正在上传，请稍候", false);
	}

	@Override
	protected void onDestroy() {
		// The upload in send is posted under this same TAG, so leaving the screen passes its
		// requests to cancelPendingRequests.
		BaseApplication.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}
}
