/*
 * Shows and edits one class's settings, loaded from the local database by the id passed in the
 * launching intent. The user's role and the class type decide which rows are visible and whether
 * the bottom button leaves or dissolves the class. Each switch, rename, avatar change, leave or
 * dissolve first changes the in-memory ClassRoom or the screen, then posts a Volley request; only
 * a response with ret 0 writes the row back to the database and updates the chat tables. A new
 * avatar goes through pick or capture, then a crop activity, then an upload whose result arrives
 * at the Handler, which calls the same update request as a rename.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.mobile72.js.utils.ActivityUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.UriUtil;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.MyEditDialog;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.CustomDialog;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ClassSettingActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Used both as a log prefix and as the request tag for every request this screen adds to the
	 * shared queue.
	 */
	private String TAG = ClassSettingActivity.class.getSimpleName();
	private RelativeLayout rlck2, rlck3;
	private Button btnOk;
	private CheckBox checkBox1, checkBox2, checkBox3;
	private TextView tvId, tvName,tvTip;
	private LinearLayout rlName;
	private ImageView ivQc;
	/**
	 * Stays null if no row matches classId; onCreate then finishes, so every other method may
	 * assume it is set. Listeners change its fields before the server answers.
	 */
	private ClassRoom classroom = null;
	/**
	 * True unless the class is type 1 and the current teacher created it; it picks the leave
	 * dialog or the dissolve dialog for btnOk.
	 */
	private boolean isQuitClass = true;
	private MyEditDialog editDialog;
	private RelativeLayout reUpdatePic;
	private MyCommonDialog commonDialog;

	private CircularImage ivGroupIcon;

	/**
	 * The photo and album results both start the crop activity, and the crop result comes back
	 * under CAMERA_WITH_DATA.
	 */
	private static final int TAKE_PHOTO_WITH_DATA = 1005;
	private static final int CHOOSE_PICTURE = 1006;
	private static final int CAMERA_WITH_DATA = 1007;
	// upload results delivered to the handler
	private static final int GETTING_REMOTE_AVATAR = 1007;
	/**
	 * When the Handler receives this, it shows a long toast and changes nothing else.
	 */
	private static final int UPLOAD_REMOTE_FILE_FAILED = 1008;

	// 裁剪后图片的绝对路径
	private String avatar = "";
	/**
	 * Empty until the Handler receives a non-empty uploaded URL; while it is empty,
	 * updateClassroomInfo keeps the class's current avatar.
	 */
	private String avatarRemote = "";

	private CustomDialog choosePicDialog;

	/**
	 * Defaults to 0 when the extra is absent. It keys the database query and is the class id sent
	 * with every request.
	 */
	private long classId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_setting);
		// actionStart puts the class id into this extra.
		classId = getIntent().getLongExtra("classid", 0);
        try {
    		DataHelper helper = getDBHelper();
        	// The query matches the id column, and only the first match is used.
        	List<ClassRoom> list = helper
               .getClassRoomData().queryBuilder()
               .where().eq ("id", classId).query();
        	if (list != null && list.size() >0){
              classroom = list.get(0);
        	}
		} catch (Exception e) {
			// finish() does not stop onCreate from running on, so classroom stays null here and
			// the check below returns before initView.
			e.printStackTrace();
			finish();
		}

		// Covers both a failed query and an id with no row. Returning early keeps initView from
		// dereferencing a null classroom.
		if (classroom==null) {
			finish();
			return;
		}
		setTitle("班级设置");
		initView();

	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		rlck2 = (RelativeLayout) findViewById(R.id.rlck2);
		rlck3 = (RelativeLayout) findViewById(R.id.rlck3);
		btnOk = (Button) findViewById(R.id.btnOk);

		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
		checkBox3 = (CheckBox) findViewById(R.id.checkBox3);

		tvId = (TextView) findViewById(R.id.tvId);
		tvName = (TextView) findViewById(R.id.tvName);
		rlName = (LinearLayout) findViewById(R.id.rlName);
		ivQc = (ImageView) findViewById(R.id.ivQc);
		ivQc.setOnClickListener(this);
		
		tvTip = (TextView) findViewById(R.id.tvTip);
		reUpdatePic = (RelativeLayout) findViewById(R.id.reUpdatePic);

		//班级头像
		ivGroupIcon = (CircularImage) findViewById(R.id.ivGroupIcon);
		// Both images load asynchronously through the shared imageLoader, with the application's
		// default display options.
		imageLoader.displayImage(classroom.getAvatar(),ivGroupIcon,
				BaseApplication.getInstance().defaultOptionsClass);

		tvId.setText("班级ID：" + classroom.getId());

		String name;
		// The test reads getName, but the text shown is the nickname; the name is shown only when
		// getName is not empty.
		if (classroom.getName().equals("")) {
			name = "未设置";
		} else {
			name = classroom.getClassroomNickName();
		}
		tvName.setText(name);
		tvName.setOnClickListener(this);
		// The boxes are set before their listeners are attached further down, so these initial
		// values send no request. checkBox2 is inverted: it is checked when isProhibitIM is 0.
		checkBox1.setChecked(classroom.getUnDisturb() == 0 ? false : true);
		checkBox2.setChecked(classroom.getIsProhibitIM()==0?true:false);
		checkBox3.setChecked(classroom.getValidationState() == 0 ? false : true);
		imageLoader.displayImage(classroom.getClassroomQrCode(), ivQc,
				BaseApplication.getInstance().defaultOptionsPhoto);

		// Type 0 with role 0 shows the name row, the tip and the avatar picker and hides btnOk.
		// Type 0 with any other role hides all of these. Type 1 hides the name row unless the user
		// is the creator and a teacher.
		rlName.setVisibility(View.GONE);
		if (classroom.getClassroomType() == 0) {
			if (classroom.getUserRole() == 0) {
				btnOk.setVisibility(View.GONE);
				rlName.setVisibility(View.VISIBLE);
				tvTip.setVisibility(View.VISIBLE);
				reUpdatePic.setOnClickListener(this);
			} else {
				rlName.setVisibility(View.GONE);
				btnOk.setVisibility(View.GONE);
				tvTip.setVisibility(View.GONE);
				reUpdatePic.setOnClickListener(null);
			}

		} else if (classroom.getClassroomType() == 1) {
			// The user id is turned into a string so it can be compared with the stored creator
			// id. For example, creator "57", user id 57 and a teacher account clear isQuitClass
			// and allow editing.
			if (classroom.getCreatePersonID().equals(
					"" + getCurAccount().getUserId())
					&& isTeacher()) {
				isQuitClass = false;
				rlName.setVisibility(View.VISIBLE);
				tvTip.setVisibility(View.VISIBLE);
				reUpdatePic.setOnClickListener(this);
			} else {
				rlName.setVisibility(View.GONE);
				reUpdatePic.setOnClickListener(null);
			}
		}
		// The do-not-disturb switch (checkBox1) is outside these rows. Only role 0 sees the other
		// two switches, whatever the class type.
		if (classroom.getUserRole() == 0) {
			rlck2.setVisibility(View.VISIBLE);
			rlck3.setVisibility(View.VISIBLE);
		} else {
			rlck2.setVisibility(View.GONE);
			rlck3.setVisibility(View.GONE);
		}

		// The label follows isQuitClass, which must already be final here because onClick reads it
		// to pick the matching dialog.
		if (isQuitClass) {
			btnOk.setText("退出班级");
		} else {
			btnOk.setText("解散班级");
		}
		btnOk.setOnClickListener(this);

		checkBox1
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The model changes at once, but the database row is written only when the
						// server returns ret 0.
						classroom.setUnDisturb(isChecked ? 1 : 0);
						setUnDisturb(classId+"",isChecked?"1":"0",isChecked);
					}
				});

		checkBox2
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked means IM allowed, so both the model and the request get "0" when
						// checked and "1" when not.
						classroom.setIsProhibitIM(isChecked ? 0 : 1);
						setIMNoDisturb(classId+"",isChecked?"0":"1",isChecked);
					}
				});

		checkBox3
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						classroom.setValidationState(isChecked ? 1 : 0);
						setClassroomIsRequireValidation(classId+"",isChecked?"1":"0",isChecked);
					}
				});
	}

	/**
	 * Started for a result with request code 0. The IM switch, leave and dissolve set RESULT_OK so
	 * the caller can tell that something changed.
	 */
	public static void actionStart(Activity activity, long classId) {
		Intent it = new Intent(activity, ClassSettingActivity.class);
		it.putExtra("classid", classId);
		activity.startActivityForResult(it, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnOk:
			if (isQuitClass) {
				// The OK button starts the asynchronous leave request and closes the dialog at
				// once; progress and result are shown by exitGroup's callbacks.
				commonDialog = new MyCommonDialog(this, "提示消息",
						"确认要退出班级吗？","取消", "确认");
				commonDialog.setOkListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						exitGroup();
						if (commonDialog.isShowing()) 
							commonDialog.dismiss();
					}
				});
				commonDialog.setCancelListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (commonDialog.isShowing()) 
							commonDialog.dismiss();
					}
				});
				
				commonDialog.show();

			} else {
				// Same flow as leaving, but OK runs dissolutionClassroom.
				commonDialog = new MyCommonDialog(this, "提示消息",
						"确认要解散班级吗？","取消", "确认");
				commonDialog.setOkListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dissolutionClassroom();
						if (commonDialog.isShowing()) 
							commonDialog.dismiss();
					}
				});
				commonDialog.setCancelListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (commonDialog.isShowing()) 
							commonDialog.dismiss();
					}
				});
				commonDialog.show();
			}
			break;
		// Reached only when initView gave reUpdatePic this listener, which it does only for users
		// allowed to edit.
		case R.id.reUpdatePic:
			getPhoto();
			break;

		case R.id.tvName:
			// Captured before the dialog opens, so the OK handler can tell whether the name really
			// changed.
			final String oldName = classroom.getClassroomNickName();
			editDialog = new MyEditDialog(context, 20, "请输入名称", oldName,
					"取消", "确定");
			editDialog.setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					editDialog.dismiss();
				}
			});
			editDialog.setOkListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String newName = editDialog.getEditView().getText()
							.toString().trim();
					// Checks run in order: an empty name shows a toast and leaves the dialog open,
					// a name with an apostrophe shows a toast, an unchanged name just closes the
					// dialog, and anything else updates the screen, the model and the server.
					if (TextUtils.isEmpty(newName)) {
						UIUtilities.showToast(context, "请输入名称");
						return;
					}
					if (newName.contains("'")) {
						UIUtilities.showToast(context, "名称不能有特殊字符");
					} else if (newName.equals(oldName)) {
						editDialog.dismiss();
					} else {
						editDialog.dismiss();
						tvName.setText(newName);
						classroom.setClassroomNickName(newName);
            			// The broadcast carries the group id and new title with receiverType 1,
            			// and goes out before the server confirms the rename.
            			Intent intent = new Intent("broadcast_action_new_shuoshuo");
						intent.putExtra("receiverType", 1);
						intent.putExtra("groupId", classroom.getId() + "");
						intent.putExtra("RECEIVER_UPDATE_TITLE", newName);
        				ClassSettingActivity.this.sendBroadcast(intent); 
						//修改班级信息接口类型
						updateClassroomInfo();
					}
				}
			});
			editDialog.show();
			break;
		case R.id.ivQc:
			// Opens the QR code image in the picture viewer; the 0 and 1 arguments are passed
			// through as they stand.
			PictureReviewActivity.actionStart(context, "0", classroom.getClassroomQrCode(),1);
			break;
		}
	}

	private void getPhoto() {
		// The chooser is a bottom sheet: it sits at the bottom of the window at full width, and
		// the inner layout's padding is zeroed.
		choosePicDialog = new CustomDialog(context, true);
		choosePicDialog.setCustomView(R.layout.pic_select_dlg);
		Window window = choosePicDialog.getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
				// Each button closes the sheet before its activity starts, so the sheet is not
				// left open behind it.
				ActivityUtils.startTakePhotActivity(ClassSettingActivity.this, TAKE_PHOTO_WITH_DATA);
			}
		});
		btnAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
				ActivityUtils.startSelectLocalPhotoActivity(ClassSettingActivity.this,
						CHOOSE_PICTURE);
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
		// Any result other than RESULT_OK, such as a cancelled camera, album or crop, is ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				//拍照处理结果
				case TAKE_PHOTO_WITH_DATA:
					// The camera wrote its photo to the application's upload output file, so the
					// crop starts from that file.
					File temp = new File(mApp.getUploadImageOutputFile().toString());
					startPhotoZoom(Uri.fromFile(temp));
					break;
				//手机相册处理结果
				case CHOOSE_PICTURE:
					if (data != null) {
						// From KitKat on, the picked URI is turned into a file path and cropped as
						// a file URI; if no path is found, nothing happens. On older versions the
						// returned URI is cropped directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							String filePath = UriUtil.getPathFromUri(ClassSettingActivity.this, data.getData());
							if (!TextUtils.isEmpty(filePath)) {
								startPhotoZoom(Uri.fromFile(new File(filePath)));
							}
						} else {
			        		startPhotoZoom(data.getData());
						}
					}
					break;
				//裁剪处理结果
				case CAMERA_WITH_DATA:
		    		try {
						// The cropped image is read from uritempFile, the output set in
						// startPhotoZoom, and shown in the icon right away. The file at the avatar
						// path is then uploaded and its outcome reaches the Handler. Any exception
						// is only logged.
						Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uritempFile));
						ivGroupIcon.setImageBitmap(bitmap);

						//上传头像
						File file = new File(avatar);
						Common.uploadFlieData(context, file, handler);
					} catch (Exception e) {
						LogUtils.e(e.getMessage());
					} 
					break;
			}
        }
	}

	/**
	 * This sends both name and avatar every time, whether it was triggered by a rename or by an
	 * upload. The name comes from tvName's text unless it shows the "not set" placeholder, and the
	 * avatar is replaced only once an upload has produced avatarRemote.
	 */
	private void updateClassroomInfo() {
		// A tvName still showing the placeholder leaves the stored nickname as it is.
		final String name = tvName.getText().toString();
		if (!TextUtils.isEmpty(name) && !name.equals("未设置")) {
			classroom.setClassroomNickName(name);
		}
		if (!TextUtils.isEmpty(avatarRemote)) {
			classroom.setAvatar(avatarRemote);
		}

		// Both the success and the error callbacks dismiss this dialog.
		ProgressDialogUtils.showProgressDialog("", context);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "updateClassroomInfo");
		params.put("id", classId + "");
		params.put("name", classroom.getClassroomNickName());
		params.put("avatar", classroom.getAvatar());
		params.put("type", "0");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_UPDATECLASSROOMINFO, Request.Method.POST, params,true,
                new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						LogUtils.d(TAG + " response=" + response);
						// optInt gives 0 when ret is missing, so a response without ret counts as
						// success.
						int ret = response.optInt("ret");
						if (ret == 0) {
							Toast.makeText(context, "更新成功",
									Toast.LENGTH_SHORT).show();
							try {
								// The class is saved only after the server has accepted it; a
								// database error is printed and the remaining steps still run.
								getDBHelper().getClassRoomData().createOrUpdate(
										classroom);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							// buddy_name and reserve7 both get the new nickname, in message rows
							// and then thread rows whose buddy_id equals the class's task id.
							ContentValues cv = new ContentValues();
							cv.put("buddy_name", classroom.getClassroomNickName());
							cv.put("reserve7",classroom.getClassroomNickName());
			                /*更新message表*/
							ClassSettingActivity.this.getContentResolver().update(Ws.MessageTable.CONTENT_URI, cv, "buddy_id =?", new String[]{classroom.getTaskid()+""});
			                /*更新thread表*/
			                ClassSettingActivity.this.getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv, "buddy_id =?", new String[]{classroom.getTaskid()+""});
		    			    // Sent after the chat tables are updated, with isJxhdSms set to true.
		    			    Intent itSms = new Intent("broadcast_action_push_class_sms");
		            		itSms.putExtra("isJxhdSms", true);
		            		sendBroadcast(itSms);
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						StatusUtils.handleError(arg0, context);
						ProgressDialogUtils.dismissProgressBar();
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	Uri uritempFile;
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square 150 by 150 JPEG. Every crop writes to the
		// same small.jpg under HEADIMAGEFILE, replacing the one before.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		uritempFile = Uri.parse("file:///" + BaseApplication.HEADIMAGEFILE + "/" + "small.jpg");
		intent.putExtra("output", uritempFile);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// Stores the crop output path so the crop result can upload that file.
		avatar = uritempFile.getPath();
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	/**
	 * Created as a field with the no-argument Handler constructor, so it is tied to the looper of
	 * the thread that builds the activity.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The object is cast to String before the switch, so it must be a String or null for
			// both message kinds.
			String headUrl = (String) msg.obj;
			switch (msg.what) {
        		case GETTING_REMOTE_AVATAR:
					// An empty or null URL does nothing, with no toast. A URL is kept in
					// avatarRemote before updateClassroomInfo runs, because that method reads it.
					if(!StringUtils.isEmptyOrNull(headUrl)){
	            		avatarRemote = headUrl;
						updateClassroomInfo();
	            		// Sent straight after the update request is queued, without waiting for
	            		// its response, with key_broad_for_what set to 1.
	            		Intent intent = new Intent("broadcast_action_update_unread");
	            		intent.putExtra("key_broad_for_what", 1);
	            		context.sendBroadcast(intent); 
                	}	
					break;
				case UPLOAD_REMOTE_FILE_FAILED:
					Toast.makeText(context, "上传失败!",Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 设置消息免打扰
	 */
	private void setUnDisturb(String classId,String UnDisturbState,final boolean isChecked) {
		// Also sends the class's task id and type "0". No progress dialog is shown, and a failure
		// only reaches StatusUtils, so the box stays as the user left it.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "UnDisturb");
		params.put("classId", classId);
		params.put("taskId", classroom.getTaskid()+"");
		params.put("type", "0");
		params.put("UnDisturbState", UnDisturbState);

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_UnDisturb, Request.Method.POST, params,true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						int ret = response.optInt("ret");
						if (ret == 0) {
							if (isChecked) {
								Toast.makeText(context, "已开启", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "已关闭", Toast.LENGTH_SHORT).show();
							}
    						try {
								getDBHelper().getClassRoomData().createOrUpdate(classroom);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	/**
	 * 设置接收消息开关
	 */
	private void setIMNoDisturb(String classId,String isProhibitIM,final boolean isChecked) {
		// Unlike the other two switches, this request sends no type parameter and sets RESULT_OK
		// on success.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "IMNoDisturb");
		params.put("classId", classId);
		params.put("taskId", classroom.getTaskid()+"");
		params.put("isProhibitIM", isProhibitIM);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_IMNODISTURB, Request.Method.POST, params,true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						int ret = response.optInt("ret");
						if (ret == 0) {
							if (isChecked) {
								Toast.makeText(context, "已开启", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "已关闭", Toast.LENGTH_SHORT).show();
							}
							try {
								getDBHelper().getClassRoomData().createOrUpdate(classroom);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							// Tells the activity that started this screen that message reception
							// changed.
							setResult(RESULT_OK);
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 设置进教室验证
	 */
	private void setClassroomIsRequireValidation(String classId,String validationState,final boolean isChecked) {
		// Sends only the class id and the new state, with no task id.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "classroomIsRequireValidation");
		params.put("classId", classId);
		params.put("validationState", validationState);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_CLASSROOMISREQUIREVALIDATION, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						int ret = response.optInt("ret");
						if (ret == 0) {
							if (isChecked) {
								Toast.makeText(context, "已开启", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "已关闭", Toast.LENGTH_SHORT).show();
							}
							try {
								getDBHelper().getClassRoomData().createOrUpdate(classroom);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**
	 * 退出班级
	 */
	 private void exitGroup() {
	    // The progress dialog is dismissed in both callbacks before anything else runs.
	    ProgressDialogUtils.showProgressDialog("",this,true);
	    HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "exitGroup");
		params.put("id",  "" + classId);
		params.put("type", "0");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_exitGroup, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							Toast.makeText(context, "已退出", Toast.LENGTH_SHORT).show();
							try {
								// The row is kept but given role -1, and it is saved before the
								// chat data is cleared.
								classroom.setUserRole(-1);
								getDBHelper().getClassRoomData().createOrUpdate(
										classroom);
							} catch (Exception ex) {
								LogUtils.e(TAG + ex.getMessage());
							}
		            		Intent itSms = new Intent("broadcast_action_push_class_sms");
		            		itSms.putExtra("isJxhdSms", true);
		            		sendBroadcast(itSms);

		                	// Chat rows are cleared before the result is set and the screen
		                	// finishes, so the caller sees the cleared tables.
		                	updateMessage(classId+"");
		    				setResult(RESULT_OK);
		                	finish();
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 解散班级
	 */
	private void dissolutionClassroom() {
		// Unlike leaving, dissolving writes nothing to the class row; it only clears chat data,
		// sets the result and finishes.
		ProgressDialogUtils.showProgressDialog("",this,true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "dissolutionClassroom");
		params.put("id",  "" + classId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_DISSOLUTIONCLASSROOM, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							Toast.makeText(context, "已解散", Toast.LENGTH_SHORT).show();
		            		Intent itSms = new Intent("broadcast_action_push_class_sms");
		            		itSms.putExtra("isJxhdSms", true);
		            		sendBroadcast(itSms);

		                	updateMessage(classId+"");
		    				setResult(RESULT_OK);
		                	finish();
						} else {
							StatusUtils.handleStatus(response, context);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
	
	/**
	 * Runs in three steps for the default account and the given group: unread counts go to zero in
	 * the matching thread rows, the class chat messages are deleted, then the thread rows are
	 * deleted.
	 */
	private void updateMessage(String groupId){
	    /*清空未读消息 thread表中unread_count  */
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
        // The third argument fills chat_type; both this update and the message delete use
        // chat_type "1", the class chat rows.
        context.getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv, "account_name=? and buddy_id=? and chat_type=? and msg_type in ('1','2','3')", new String[]{BaseApplication.getInstance().getDefaultAccount().getLoginname(),String.valueOf(groupId),"1"});
        /*删除会话  message表中GROUP_ID*/
        context.getContentResolver().delete(Ws.MessageTable.CONTENT_URI, "account_name=? AND group_id=? AND chat_type=?",
                new String[]{BaseApplication.getInstance().getDefaultAccount().getLoginname(),String.valueOf(groupId),"1"});
        /*删除会话 thread表中GROUP_ID*/
        String msgtype = "(1,3,2)";
        // The msg_type list is joined into the selection as literal text, so only account_name and
        // group_id are bound arguments; unlike the two statements above, this delete has no
        // chat_type filter.
        context.getContentResolver().delete(Ws.ThreadTable.CONTENT_URI, "account_name=? AND group_id=? AND msg_type in "+msgtype,
                new String[]{BaseApplication.getInstance().getDefaultAccount().getLoginname(),String.valueOf(groupId)});
    }
}
