/*
 * Collects a class name, an optional cropped avatar and an approval setting, then creates the
 * class on the server. Tapping the icon opens a camera or album picker, and either result goes to
 * the system crop activity, whose 150x150 output is decoded into the icon. Tapping OK validates
 * the name and asks for confirmation. If the crop file exists, it is uploaded through
 * Common.uploadFlieData and the handler passes the returned URL on to creatClassroom; otherwise
 * creatClassroom runs at once. classRoomModel carries the values from one step to the next.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ActivityUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.UriUtil;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.CustomDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ClassCreateActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Used as the log prefix and as the tag under which the create request is queued.
	 */
	private String TAG = ClassCreateActivity.class.getSimpleName();

	private TextView tvGroupType1;
	private TextView tvGroupType2;
	private TextView tvGroupType3;
	private CircularImage ivGroupIcon;
	private Button btnOk;
	private CheckBox checkBoxIsAudit;// 加入班级是否需要审核

	private CustomDialog choosePicDialog;
	private EditText etGroupName;

	private ClassRoomModel classRoomModel = new ClassRoomModel();

	/**
	 * Form state shared by the photo, upload and request steps: avatarLocal is the crop output
	 * path, avatarRemote is the URL handed back after upload, and auditRequirements is 1 or 0 from
	 * the checkbox.
	 */
	private class ClassRoomModel {
		public boolean hasAvatar = false;
		public String avatarLocal = "";
		public String avatarRemote = "";
		public String name = "";
		public int auditRequirements = 0;// 是否需要验证
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_create);
		setTitle("创建班级");

		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		tvGroupType1 = (TextView) findViewById(R.id.tvGroupType1);
		tvGroupType1.setOnClickListener(this);
		tvGroupType2 = (TextView) findViewById(R.id.tvGroupType2);
		tvGroupType2.setOnClickListener(this);
		tvGroupType3 = (TextView) findViewById(R.id.tvGroupType3);
		tvGroupType3.setOnClickListener(this);
		ivGroupIcon = (CircularImage) findViewById(R.id.ivGroupIcon);
		ivGroupIcon.setOnClickListener(this);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		checkBoxIsAudit = (CheckBox) findViewById(R.id.checkBoxIsAudit);
		etGroupName = (EditText) findViewById(R.id.etGroupName);
		etGroupName.addTextChangedListener(mTextWatcher);
	}

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, ClassCreateActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.ivGroupIcon:
			getPhoto();
			break;
		// The three type labels act as a single-choice group: each tap selects one label and
		// clears the other two.
		case R.id.tvGroupType1:
			tvGroupType1.setSelected(true);
			tvGroupType2.setSelected(false);
			tvGroupType3.setSelected(false);
			break;
		case R.id.tvGroupType2:
			tvGroupType1.setSelected(false);
			tvGroupType2.setSelected(true);
			tvGroupType3.setSelected(false);
			break;
		case R.id.tvGroupType3:
			tvGroupType1.setSelected(false);
			tvGroupType2.setSelected(false);
			tvGroupType3.setSelected(true);
			break;
		case R.id.btnOk:
			createClass();
			break;
		}
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so its messages
	 * run on the UI thread and may touch btnOk. what 1007 carries the uploaded image URL in obj
	 * and what 1008 means failure. These codes are separate from request code 1007 in
	 * onActivityResult.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final String headUrl = (String) msg.obj;
			switch (msg.what) {
			case 1007:
				// A blank URL re-enables the button without creating the class and without showing
				// any message.
				if (!StringUtils.isEmptyOrNull(headUrl)) {
					classRoomModel.avatarRemote = headUrl;
					creatClassroom();
				} else {
					btnOk.setEnabled(true);
				}
				break;
			case 1008:
				Toast.makeText(context, "上传失败!", Toast.LENGTH_LONG).show();
				btnOk.setEnabled(true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Kept as a field so both button listeners dismiss the same dialog instance.
	 */
	private MyCommonDialog dialog;

	private void createClass() {
		// Disabled first so repeated taps cannot open a second dialog or send a second request. It
		// is re-enabled on an empty name, on cancel, after a failed upload and in both network
		// listeners.
		btnOk.setEnabled(false);
		classRoomModel.name = etGroupName.getText().toString();
		// Whitespace-only names are rejected too; for example, "   " trims to an empty string.
		if (TextUtils.isEmpty(classRoomModel.name) || classRoomModel.name.trim().equals("")) {
			Toast.makeText(context, "班级名称不能为空", Toast.LENGTH_SHORT).show();
			btnOk.setEnabled(true);
			return;
		}

		// Sent to the server as the string "1" or "0".
		classRoomModel.auditRequirements = checkBoxIsAudit.isChecked() ? 1 : 0;

		dialog = new MyCommonDialog(this, "提示消息", "是否确认创建班级？","取消", "确定");
		dialog.setOkListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				// The upload runs only when the crop output file exists on disk; otherwise the
				// class is created with avatarRemote still at its initial value.
				File file = new File(classRoomModel.avatarLocal);
				if (file != null && file.exists()) {
					Common.uploadFlieData(context, file, handler);
				} else {
					creatClassroom();
				}

			}
		});
		dialog.setCancelListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				btnOk.setEnabled(true);
			}
		});
		dialog.show();
	}

	// 创建班级
	private void creatClassroom() {
		ProgressDialogUtils.showProgressDialog("创建班级中", context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "creatClassroom");
		params.put("userID", getCurAccount().getUserId() + "");
		params.put("classroomAvatar", classRoomModel.avatarRemote);
		params.put("classroomName", classRoomModel.name);
		params.put("auditRequirements", classRoomModel.auditRequirements + "");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_CREATCLASSROOM, Request.Method.POST, params,
				Boolean.valueOf(true), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						btnOk.setEnabled(true);
						LogUtils.d(TAG + " response=" + response);
						// ret 0 is success: the response is parsed as a classroom of type 1, two
						// broadcasts are sent and the activity closes. Any other ret goes to
						// StatusUtils.handleStatus and the screen stays open. An exception inside
						// the success branch is only printed, so the screen stays open.
						switch (response.optInt("ret")) {
						case 0:
							try {
								Toast.makeText(context, "创建成功!",
										Toast.LENGTH_SHORT).show();
								ClassRoom room = ClassRoom.parseJson(response,
										1);
								room.setClassroomType(1);
								getDBHelper();
								Intent intent = new Intent(
										"broadcast_action_push_class_sms");
								intent.putExtra("isJxhdSms",
										false);
								sendBroadcast(intent);
								Intent intent3 = new Intent(
										"broadcast_action_chat_set");
								sendBroadcast(intent3);
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						default:
							StatusUtils.handleStatus(response, context);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						btnOk.setEnabled(true);
						StatusUtils.handleError(arg0, context);
						ProgressDialogUtils.dismissProgressBar();
					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	private boolean doValid() {
		boolean result = false;
		if (!classRoomModel.hasAvatar) {
			Toast.makeText(context, "请选择组织头像", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmptyOrNull(classRoomModel.name)) {
			Toast.makeText(context, "请输入组织名称", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Builds a full-width picker anchored to the bottom of the screen, with the custom layout's
	 * padding removed. Camera uses request code 1005 and album uses 1006; each button dismisses
	 * the picker before acting.
	 */
	private void getPhoto() {
		choosePicDialog = new CustomDialog(context, true);
		choosePicDialog.setCustomView(R.layout.pic_select_dlg);
		Window window = choosePicDialog.getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout lyDlg = (LinearLayout) choosePicDialog
				.findViewById(com.ralsarex.ui.R.id.dialog_layout);
		lyDlg.setPadding(0, 0, 0, 0);

		Button btnTakePhoto = (Button) choosePicDialog
				.findViewById(R.id.btnTakePhoto);
		Button btnAlbum = (Button) choosePicDialog.findViewById(R.id.btnAlbum);
		Button btnCancel = (Button) choosePicDialog
				.findViewById(R.id.btnCancel);
		btnTakePhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
				ActivityUtils.startTakePhotActivity(ClassCreateActivity.this,
						1005);
			}
		});

		btnAlbum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
				ActivityUtils.startSelectLocalPhotoActivity(
						ClassCreateActivity.this,
						1006);
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
			}
		});
		choosePicDialog.setCancelable(true);
		choosePicDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. Both picker codes lead to startPhotoZoom, whose cropped
		// image returns under request code 1007.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 拍照得到图片
			case 1005:
				// The photo is read back from mApp.getUploadImageOutputFile(); the returned data
				// Intent is not used in this case.
				File temp = new File(mApp.getUploadImageOutputFile().toString());
				Uri uri = Uri.fromFile(temp);
				startPhotoZoom(uri);
				break;
			// 本地选择图片
			case 1006:
				if (data != null) {
					// From API 19, the picked Uri is resolved to a file path and wrapped as a file
					// Uri. If no path is found, nothing is cropped and the current avatar stays as
					// it was.
					if (Build.VERSION.SDK_INT >= 19) {
						String filePath = UriUtil.getPathFromUri(this,
								data.getData());
						if (!TextUtils.isEmpty(filePath)) {
							startPhotoZoom(Uri.fromFile(new File(filePath)));
						}
					} else {
						startPhotoZoom(data.getData());
					}

				}
				break;
			case 1007:
				// Decodes the crop output through uritempFile, shows it and sets hasAvatar. If
				// opening or decoding fails, only a log entry is written and hasAvatar keeps its
				// previous value.
				try {
					// 从输入流中获取到数据
					Bitmap bitmap = BitmapFactory
							.decodeStream(getContentResolver()
									.openInputStream(uritempFile));
					ivGroupIcon.setImageBitmap(bitmap);
					classRoomModel.hasAvatar = true;
				} catch (Exception e) {
					LogUtils.e(e.getMessage());
				}
				break;
			}
		}
	}

	/**
	 * Set by startPhotoZoom and read when the crop result arrives, so it must stay unchanged
	 * between those two calls.
	 */
	Uri uritempFile;

	/**
	 * Asks the crop activity for a 1:1 crop scaled to 150x150 and written as JPEG to
	 * HEADIMAGEFILE/small.jpg, so every crop overwrites that same file. avatarLocal is set as soon
	 * as the crop is launched, before any result comes back.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例，outputX,outputY 是剪裁图片的宽高
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);

		String url = BaseApplication.HEADIMAGEFILE + "/small.jpg";
		uritempFile = Uri.parse("file:///" + url);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 返回格式

		classRoomModel.avatarLocal = uritempFile.getPath();

		startActivityForResult(intent, 1007);
	}

	/**
	 * Limits the name to charMaxNum (12) characters. When the text grows past 12, it removes the
	 * character before the cursor, puts the text back into the field and restores the cursor
	 * position.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置
		private final int charMaxNum = 12;

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// 设置字符数量显示
			editStart = etGroupName.getSelectionStart();
			editEnd = etGroupName.getSelectionEnd();
			if (temp.length() > charMaxNum) {
				Toast.makeText(context, "班级名称不能超过" + charMaxNum + "个字",
						Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				etGroupName.setText(s);
				etGroupName.setSelection(tempSelection);
			} else {
				String sOrg = getResources().getString(R.string.total_word);
				String sNew = String.format(sOrg, charMaxNum - s.length());
			}
		}
	};
}
