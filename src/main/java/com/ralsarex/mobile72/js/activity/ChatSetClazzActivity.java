/*
 * Shows and edits the settings page of one group chat, either a discussion group or a class group,
 * picked by the isDiscuss extra. onCreate reads the ids. initData then fills the header, the
 * member grid and the mute checkbox from the local database, or from the org* intent extras when
 * nothing is cached, and starts a server request that refreshes the members and caches them again.
 * Taps send POST requests for mute, rename, avatar upload, and exit or dissolve. Their success
 * callbacks update the views and the ORMLite tables, and for rename and exit also the chat content
 * provider. groupId, taskId, type, UnDisturb, discussion and classroom are shared fields that
 * initData sets and the later requests read, so initData must run before any of them; a broadcast
 * receiver closes or renames the page when another screen reports a change to the same group.
 */
package com.ralsarex.mobile72.js.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.adapter.GridImageAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.DiscussionData;
import com.ralsarex.mobile72.js.data.RefDiscussionMember;
import com.ralsarex.mobile72.js.fragment.ContactsFriendFragment;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.MyEditDialog;
import com.ralsarex.mobile72.js.widget.MyGridView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天设置和 班级群主页
 */
@TargetApi(16)
public class ChatSetClazzActivity extends BaseActivity implements OnClickListener {
	/**
	 * Tag under which the load, mute and rename requests are queued; the exit requests use a
	 * different tag.
	 */
	private static final String TAG = ChatSetClazzActivity.class.getSimpleName();
	/**
	 * Extra key put on the BROADCAST_ACTION_CHATSET broadcast and on the result intent after a
	 * successful exit or dissolve, with INTENT_KEY_CHATSET_DETEL as its value; rename and avatar
	 * broadcasts carry no such extra, so this extra separates the two cases.
	 */
	public static final String INTENT_KEY_CHATSET = "key";
	public static final int INTENT_KEY_CHATSET_DETEL = 1;

	/**
	 * Action broadcast after a successful rename or avatar change, and after a successful exit or
	 * dissolve.
	 */
	public static final String BROADCAST_ACTION_CHATSET = "broadcast_action_chat_set";
	private RelativeLayout layout_set_groupname;
	private MyGridView group_members_avatar;
	private TextView tv_classname, tv_notice, tv_setgroupname, tv_titlename;;
	private CircularImage classAvater;
	private TextView tv_exitGroup;
	private MyEditDialog editDialog;
	private MyCommonDialog dialog;

	/**
	 * Set from getCurAccount in initData; when it is null, initData returns right after attaching
	 * the empty adapter, so no header data or server request follows.
	 */
	private AccountData accountData = null;
	/**
	 * Only one of discussion and classroom is normally filled, depending on isDiscuss; the
	 * receiver and the rename prefill test each one for null.
	 */
	private DiscussionData discussion = null;
	private ClassRoom classroom = null;

	/**
	 * Backing list of the member grid; in discussion mode an empty Contact is appended last to act
	 * as the add cell. Several steps replace this reference, so each change is pushed to the
	 * adapter through updataData.
	 */
	private List<Contact> datas = new ArrayList<Contact>();
	private GridImageAdapter adapter = null;

	/**
	 * groupId starts as the text of the long extra and may be replaced by the orgId string extra;
	 * taskId is the key used for the chat thread rows and is sent with the mute request.
	 */
	private String groupId, taskId;
	/**
	 * Mute state as text, "0" for off and "1" for on; onClick flips it before the request, and
	 * setNotice flips it back when the server refuses.
	 */
	private String UnDisturb = null;
	/**
	 * Sent as the type parameter of the mute and update requests, and read by updateClassroomInfo
	 * to choose which local record to update.
	 */
	private String type;// 0:班级群 1：讨论组
	private String orgType; // 1:讨论组，2班级
	/**
	 * Compared with Consts.FROM_DISCUSS and Consts.FROM_CLAZZ in most places, but setNotice
	 * compares its copy with the literal 1.
	 */
	private int isDiscuss = 1;// 消息聚集类型 1：讨论组，0：班级群

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_setclass);
		setTitle("聊天设置");

		// A missing extra gives 1, the same as the discussion default.
		isDiscuss = getIntent().getIntExtra("isDiscuss", 1);
		// A missing extra gives 0L, so groupId becomes "0" rather than null or empty and passes
		// the check below.
		groupId = String.valueOf(getIntent().getLongExtra("groupId", 0L));// 讨论组或者班级群Id
		if (!"".equals(groupId) && groupId != null) {
			initView();
			initData();
			// The receiver is registered only inside this branch, while onDestroy unregisters it
			// without a check.
			registerReceiver(receiver, new IntentFilter("broadcast_action_chat_activity"));
		}
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		layout_set_groupname = (RelativeLayout) findViewById(R.id.layout_set_groupname);
		layout_set_groupname.setOnClickListener(this);
		tv_classname = (TextView) findViewById(R.id.tv_classname);
		classAvater = (CircularImage) findViewById(R.id.classavater);
		classAvater.setOnClickListener(this);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_notice.setOnClickListener(this);
		tv_setgroupname = (TextView) findViewById(R.id.tv_setgroupname);
		group_members_avatar = (MyGridView) findViewById(R.id.group_members_avatar);
		tv_titlename = (TextView) findViewById(R.id.tv_titlename);
		tv_exitGroup = (TextView) findViewById(R.id.tv_exitGroup);
		tv_exitGroup.setOnClickListener(this);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The adapter is built on the current list first so the grid has an adapter even if
		// initData returns early below.
		adapter = new GridImageAdapter(context, datas, groupId, isDiscuss);
		group_members_avatar.setAdapter(adapter);
		/* 预加载数据 */
		accountData = getCurAccount();
		if (accountData == null) {
			return;
		}
		// 讨论组进入聊天
		if (isDiscuss == Consts.FROM_DISCUSS) {
			layout_set_groupname.setVisibility(View.VISIBLE);
			tv_titlename.setText("群聊人员");
			// Both the group record and its member rows come from the local database for this
			// groupId.
			discussion = DiscussionData.getDiscussionData(mApp.mHelper, groupId);
			// 获取讨论组成员数据
			datas = RefDiscussionMember.getDiscussionMemberData(mApp.mHelper, groupId, accountData);

			/* 数据库有数据时处理 */
			if (discussion != null && datas.size() > 0) {
				// Discussion groups always use the fixed group drawable instead of a downloaded
				// avatar.
				classAvater.setBackgroundResource(R.drawable.contact_my_group);
				taskId = discussion.taskid;
				// An empty Contact appended at the end becomes the grid's add cell; the server
				// refresh appends a fresh one after replacing the list.
				Contact addRound = new Contact();
				datas.add(addRound);// 添加按钮
				tv_classname.setText(discussion.discussionGroupName);
				tv_setgroupname.setText(discussion.discussionGroupName);
				// Only the creator, matched by user id, gets the dissolve wording; everyone else
				// gets the leave wording.
				if (accountData.getUserId() == discussion.creatPersonId) {
					tv_exitGroup.setText("解散讨论组");
				} else {
					tv_exitGroup.setText("退出讨论组");
				}
				tv_exitGroup.setVisibility(View.VISIBLE);
				// "0" shows the unchecked box; any other value, null included, shows the checked
				// box.
				if ("0".equals(discussion.UnDisturb)) {
					tv_notice.setBackgroundResource(R.drawable.checkbox_off);
				} else {
					tv_notice.setBackgroundResource(R.drawable.checkbox_on);
				}
				UnDisturb = discussion.UnDisturb;
				type = "1";
				adapter.updataData(datas);
			} else {// 从消息界面过去没有聊天记录，要新建数据

				// No cached record or no cached members: the page is built from the org* extras
				// that the caller put on the intent.
				orgType = getIntent().getStringExtra("orgType");
				String orgId = getIntent().getStringExtra("orgId");
				String orgAvatar = getIntent().getStringExtra("orgAvatar");
				String orgName = getIntent().getStringExtra("orgName");

				// From here on the id comes from the intent's string extra. Later requests, the
				// receiver's id matching and the member grid's add cell use this value.
				groupId = orgId;
				// GridImageAdapter takes groupId when it is built, so a new adapter is made after
				// groupId is replaced.
				group_members_avatar.setAdapter(adapter = new GridImageAdapter(context, datas, groupId, isDiscuss));
				// This record lives only in memory here; the server refresh below replaces it and
				// saves the result.
				discussion = new DiscussionData();
				discussion.discussionGroupId = orgId;
				discussion.discussionGroupAvatar = orgAvatar;
				discussion.discussionGroupName = orgName;
				discussion.discussionGroupIMName = orgName;
				// With no cached state the mute flag starts as "1", so the checkbox shows as on.
				discussion.UnDisturb = "1";
				if (discussion != null) {
					classAvater.setBackgroundResource(R.drawable.contact_my_group);
					taskId = discussion.taskid;
					Contact addRound = new Contact();
					datas.add(addRound);// 添加按钮
					tv_classname.setText(discussion.discussionGroupName);
					tv_setgroupname.setText(discussion.discussionGroupName);
					// Only orgType "1" sets the text; for other values the button keeps its layout
					// text but is still shown.
					if ("1".equals(orgType)) {
						tv_exitGroup.setText("退出讨论组");
					}
					tv_exitGroup.setVisibility(View.VISIBLE);
					if ("0".equals(discussion.UnDisturb)) {
						tv_notice.setBackgroundResource(R.drawable.checkbox_off);
					} else {
						tv_notice.setBackgroundResource(R.drawable.checkbox_on);
					}
					UnDisturb = discussion.UnDisturb;
					type = "1";
					adapter.updataData(datas);
				}
			}
			// groupId may now be null or empty if the orgId extra was missing, in which case a
			// toast replaces the request.
			if (!StringUtils.isEmptyOrNull(groupId)) {
				getDiscussionGroupsDetail(groupId);
			} else {
				Toast.makeText(context, "讨论组id为空！", Toast.LENGTH_SHORT).show();
			}

		} else {
			// 班级群进入聊天
			layout_set_groupname.setVisibility(View.GONE);
			// Class groups cannot be renamed here, so the rename row is hidden and the exit button
			// starts hidden.
			tv_titlename.setText("班级成员");
			tv_exitGroup.setVisibility(View.GONE);
			try {
				if (!StringUtils.isEmptyOrNull(groupId)) {
					// Long.parseLong throws for a non-numeric id; the catch below handles it.
					classroom = ClassRoom.getClassroomData(mApp.mHelper, Long.parseLong(groupId));
					datas = Contact.getClassRoomContactData(mApp.mHelper, Long.parseLong(groupId));
					adapter.updataData(datas);
				}
				/* 数据库有数据时处理 */
				if (classroom != null) {
					// A classroom type of 0 hides the exit button; any other type shows leave or
					// dissolve wording.
					if (classroom.getClassroomType() != 0) {
						// The creator is matched by comparing the user id as text with
						// createPersonID; a user id of 0 never counts as creator.
						if ((accountData.getUserId() != 0)
								&& String.valueOf(accountData.getUserId()).equals(classroom.getCreatePersonID())) {
							tv_exitGroup.setText("解散互联网班级");
						} else {
							tv_exitGroup.setText("退出互联网班级");
						}
						tv_exitGroup.setVisibility(View.VISIBLE);
					} else {
						tv_exitGroup.setVisibility(View.GONE);
					}
					// String concatenation turns the task id into text for the mute request and
					// the thread-table keys.
					taskId = classroom.getTaskid() + "";
					if (!StringUtils.isEmptyOrNull(classroom.getAvatar())) {
						ImageLoader.getInstance().displayImage(classroom.getAvatar(), classAvater, ImageUtils.options());
					} else {
						classAvater.setBackgroundResource(R.drawable.default_contact);
					}

					tv_classname.setText(classroom.getName());
					if (classroom.getUnDisturb() == 0) {
						tv_notice.setBackgroundResource(R.drawable.checkbox_off);
					} else {
						tv_notice.setBackgroundResource(R.drawable.checkbox_on);
					}
					// The int mute flag becomes "0" or "1" text so the same toggle code serves
					// both modes.
					UnDisturb = String.valueOf(classroom.getUnDisturb());
					type = "0";
				} else {// 从消息界面过去没有聊天记录，要新建数据
					// No cached classroom: the page is built from the org* extras passed by the
					// caller.
					orgType = getIntent().getStringExtra("orgType");
					String orgId = getIntent().getStringExtra("orgId");
					String orgAvatar = getIntent().getStringExtra("orgAvatar");
					String orgName = getIntent().getStringExtra("orgName");

					groupId = orgId;
					group_members_avatar.setAdapter(adapter = new GridImageAdapter(context, datas, groupId, isDiscuss));
					classroom = new ClassRoom();
					// Each extra is copied only when present, so missing values keep the ClassRoom
					// defaults.
					if (!StringUtils.isEmptyOrNull(orgId)) {
						classroom.setId(Long.parseLong(orgId));
					}
					if (!StringUtils.isEmptyOrNull(orgAvatar)) {
						classroom.setAvatar(orgAvatar);
					}
					if (!StringUtils.isEmptyOrNull(orgName)) {
						classroom.setName(orgName);
					}
					// With no cached state, mute starts on, as in the discussion fallback.
					classroom.setUnDisturb(1);
					if (classroom != null) {
						// Only orgType "2" shows the leave button for this built classroom.
						if ("2".equals(orgType)) {
							tv_exitGroup.setText("退出互联网班级");
							tv_exitGroup.setVisibility(View.VISIBLE);
						} else {
							tv_exitGroup.setVisibility(View.GONE);
						}
						taskId = classroom.getTaskid() + "";
						if (!StringUtils.isEmptyOrNull(classroom.getAvatar())) {
							ImageLoader.getInstance().displayImage(classroom.getAvatar(), classAvater, ImageUtils.options());
						} else {
							classAvater.setBackgroundResource(R.drawable.default_contact);
						}

						tv_classname.setText(classroom.getName());
						if (classroom.getUnDisturb() == 0) {
							tv_notice.setBackgroundResource(R.drawable.checkbox_off);
						} else {
							tv_notice.setBackgroundResource(R.drawable.checkbox_on);
						}
						UnDisturb = String.valueOf(classroom.getUnDisturb());
						type = "0";
					}
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The member request runs whether or not the database had a cached classroom.
			if (!StringUtils.isEmptyOrNull(groupId)) {
				getClassroomRemListByCId(groupId);
			} else {
				Toast.makeText(context, "班级id为空！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces what getIntent returns; fields already read in onCreate and initData are
		// not refreshed.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops the receiver from touching views after the page is gone.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/***
	 * 广播接收接口
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing receiverType gives -1, and the broadcast is then ignored.
			int type = intent.getIntExtra("receiverType", -1);

			// Type 0 closes the page when either the contactId or the groupId extra matches this
			// page's groupId.
			if (type == 0) {
				if ((!TextUtils.isEmpty(intent.getStringExtra("contactId")) && intent.getStringExtra("contactId")
						.equals(groupId))
						|| (!TextUtils.isEmpty(intent.getStringExtra("groupId")) && intent.getStringExtra("groupId")
								.equals(groupId))) {
					finish();
				}
			} else if (type == 1) {
				// Type 1 is a rename of this group; the new title updates both labels and the
				// in-memory record, not the database.
				if (intent.getStringExtra("groupId").equals(groupId)) {
					String title = intent.getStringExtra("RECEIVER_UPDATE_TITLE");
					tv_classname.setText(title);
					tv_setgroupname.setText(title);
					if (discussion != null) {
						discussion.discussionGroupName = title;
					}
					if (classroom != null) {
						classroom.setClassroomNickName(title);
					}
				}
			}

		}
	};

	/**
	 * Bottom sheet offering camera, album or cancel for a new class avatar.
	 */
	private CustomDialog choosePicDialog;
	/**
	 * Request codes for the three steps of the avatar flow: camera capture, album pick, then crop.
	 */
	private static final int PIC_TAKEPHOTO = 1004;
	private static final int PIC_ALBUM = 1005;
	private static final int PIC_OK = 1006;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// 修改班级
		case R.id.classavater:
			// Avatar taps do something only in class mode and only after a classroom record
			// exists.
			if (isDiscuss == Consts.FROM_CLAZZ && classroom != null) {
				// A user role of 0 opens the avatar picker; any other role opens the class
				// information web page instead.
				if (classroom.getUserRole() == 0) {
					updataAvater();
					return;
				}
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("classId", String.valueOf(classroom.getId()));
				hashMap.put("schoolName", classroom.getSchoolName());
				hashMap.put("className", classroom.getName());
				hashMap.put("classLeader", classroom.getCreatePersonName());
				hashMap.put("headpic", classroom.getAvatar());
				// The class fields are passed through Common.h5_Des3 before being handed to the
				// web page.
				NewWebViewActivity.actionStart(context, "班级信息", Consts.H5_ClassDetailUrlAddress, true,
						Common.h5_Des3(hashMap), new JxhdJavaScript(), "ClassroomInfo");
			}
			break;
		case R.id.layout_set_groupname:// 更改群聊名称
			// Dialog for entering a new group name; the OK listener below validates and sends it.
			editDialog = new MyEditDialog(this, 50, "请输入群聊名称", null, "取消", "确定");
			editDialog.setCancelListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					editDialog.dismiss();
				}
			});
			editDialog.setOkListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The text is trimmed first, so a name made only of spaces is rejected with a
					// toast.
					String newName = editDialog.getEditView().getText().toString().trim();
					if (TextUtils.isEmpty(newName)) {
						UIUtilities.showToast(context, "请输入群聊名称");
					} else {
						// When groupId parses as a long, the name field is updated at once,
						// before the server replies.
						try {
							updateClassroomInfo(Long.parseLong(groupId), newName, null, type);
							tv_setgroupname.setText(newName);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						editDialog.dismiss();
					}
				}
			});
			editDialog.show();
			// The field is prefilled with the current name and the cursor moved to its end; when
			// both records exist, the classroom nickname is written last and wins.
			if (discussion != null) {
				editDialog.getEditView().setText(discussion.discussionGroupName);
				Editable etext = editDialog.getEditView().getText();
				editDialog.getEditView().setSelection(etext.length());
			}
			if (classroom != null) {
				editDialog.getEditView().setText(classroom.getClassroomNickName());
				Editable etext = editDialog.getEditView().getText();
				editDialog.getEditView().setSelection(etext.length());
			}
			break;
		case R.id.tv_notice:
			// The state is flipped before the request; setNotice sets it back if the server
			// answers with a non-zero ret.
			if ("0".equals(UnDisturb)) {
				UnDisturb = "1";

			} else {
				UnDisturb = "0";

			}
			setNotice(groupId, taskId, type, UnDisturb, isDiscuss);
			break;
		case R.id.tv_exitGroup:
			// The confirm text depends on mode and on whether the user is the creator, using the
			// same tests as exitGroup and exitClassRoom.
			if (isDiscuss == Consts.FROM_DISCUSS) {// 退出/解散讨论组
				if (accountData.getUserId() == discussion.creatPersonId) {
					dialog = new MyCommonDialog(this, "提示消息", "确定要解散讨论组吗？", "取消", "确定");
				} else {
					dialog = new MyCommonDialog(this, "提示消息", "确定要退出讨论组吗？", "取消", "确定");
				}
			} else if (isDiscuss == Consts.FROM_CLAZZ) {// 退出/解散互联网班级
				if ((accountData.getUserId() != 0)
						&& String.valueOf(accountData.getUserId()).equals(classroom.getCreatePersonID())) {
					dialog = new MyCommonDialog(this, "提示消息", "确定要解散互联网班级吗？", "取消", "确定");
				} else {
					dialog = new MyCommonDialog(this, "提示消息", "确定要退出互联网班级吗？", "取消", "确定");
				}
			}

			dialog.setCancelListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}

			});
			// OK closes the dialog, then starts the exit or dissolve request for the current mode.
			dialog.setOkListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						if (isDiscuss == Consts.FROM_DISCUSS) {// 退出讨论组
							exitGroup(groupId);
						} else if (isDiscuss == Consts.FROM_CLAZZ) {// 退出互联网班级
							exitClassRoom(groupId);
						}
					}
				}
			});
			dialog.show();

			break;
		}

	}

	/**
	 * 打开拍照/相册选择框
	 */
	private void updataAvater() {
		// Builds the picker each time it opens, so the listeners below always belong to the
		// current dialog.
		choosePicDialog = new CustomDialog(context, true);
		choosePicDialog.setCustomView(R.layout.pic_select_dlg);
		Window window = choosePicDialog.getDialog().getWindow();
		// The dialog sits at the bottom at full screen width, and its inner layout has its padding
		// removed.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout lyDlg = (LinearLayout) choosePicDialog.findViewById(com.ralsarex.ui.R.id.dialog_layout);
		lyDlg.setPadding(0, 0, 0, 0);
		Button btnTakePhoto = (Button) choosePicDialog.findViewById(R.id.btnTakePhoto);
		Button btnAlbum = (Button) choosePicDialog.findViewById(R.id.btnAlbum);
		Button btnCancel = (Button) choosePicDialog.findViewById(R.id.btnCancel);
		btnTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
				// The camera writes the full photo to a fixed file in the external storage root;
				// onActivityResult reads the same path.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "xiaoma.jpg")));
				startActivityForResult(intent, PIC_TAKEPHOTO);
			}
		});
		btnAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePicDialog.dismiss();
				// Opens the gallery filtered to images; the chosen Uri comes back in the result
				// intent's data.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, PIC_ALBUM);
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

	public void startPhotoZoom(Uri uri) {

		// Asks a crop activity for a square 150 by 150 image.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);// 输出图片大小
		intent.putExtra("outputY", 150);
		// With return-data set, the cropped bitmap comes back in the "data" extra rather than a
		// file, which setPicToView reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PIC_OK);
	}

	private void setPicToView(Intent picdata) {
		// If the crop result has no extras, nothing is saved or uploaded.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			saveBitmapFile(photo);
		}

	}

	/**
	 * 保存裁剪后的头像并上传
	 * 
	 * @param bitmap
	 */
	public void saveBitmapFile(Bitmap bitmap) {
		// For groupId "42" the file is HEADIMAGEFILE followed by "/ori_42.jpg", so each group
		// overwrites its own file.
		String tempDirPath = BaseApplication.HEADIMAGEFILE + "/ori_" + groupId + ".jpg";
		Utils.savePicToSdcard(bitmap, tempDirPath);
		File headImgFile = new File(tempDirPath);
		if (headImgFile != null) {
			// Upload runs through Common.uploadFlieData, which reports back to the handler below.
			Common.uploadFlieData(context, headImgFile, handler);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is cast before the switch, so any message sent here must carry a String or
			// null.
			String headUrl = (String) msg.obj;
			switch (msg.what) {
			case 1007:// 上传成功
				if (!StringUtils.isEmptyOrNull(headUrl)) {
					// A successful upload keeps the current class name and sends only the new
					// avatar URL; type comes from initData, "0" in class mode.
					updateClassroomInfo(Long.parseLong(groupId), classroom.getName(), headUrl, type);
				}
				break;
			case 1008:// 上传失败
				Toast.makeText(context, "上传失败!", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or crop ends the flow; any result other than OK also skips the switch.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {

			switch (requestCode) {
			case PIC_TAKEPHOTO:
				// The camera result is read from the file the capture intent was told to write,
				// not from the returned intent.
				File temp = new File(Environment.getExternalStorageDirectory() + "/xiaoma.jpg");
				startPhotoZoom(Uri.fromFile(temp));
				break;

			case PIC_ALBUM:
				if (data != null) {
					startPhotoZoom(data.getData());
				}
				break;
			case PIC_OK:
				if (data != null) {
					// The cropped result is handled 500 ms later on the main thread through a new
					// Handler.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							setPicToView(data);
						}
					}, 500);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 获取讨论组详情
	 * 
	 * @param discussionGroupsId 讨论组ID
	 */
	private void getDiscussionGroupsDetail(String discussionGroupsId) {
		// Fetches the group from the server, refreshes the page, and rewrites the local cache with
		// the answer.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "discussionGroupsDetail");
		params.put("discussionGroupsId", discussionGroupsId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_discussionGroupsDetail,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.optInt("ret") == 0) {

							// The parsed object replaces the current record entirely, including
							// one built from intent extras.
							discussion = DiscussionData.parseFromJson(response);
							if (discussion != null) {
								tv_classname.setText(discussion.discussionGroupName);
								tv_setgroupname.setText(discussion.discussionGroupName);

								if (accountData.getUserId() == discussion.creatPersonId) {
									tv_exitGroup.setText("解散讨论组");
								} else {
									tv_exitGroup.setText("退出讨论组");
								}
								tv_exitGroup.setVisibility(View.VISIBLE);
								if ("0".equals(discussion.UnDisturb)) {
									tv_notice.setBackgroundResource(R.drawable.checkbox_off);
								} else {
									tv_notice.setBackgroundResource(R.drawable.checkbox_on);
								}
								UnDisturb = discussion.UnDisturb;
								type = "1";
								taskId = discussion.taskid;

								// The member list replaces the contents of datas in place; when
								// the server sends no list the old members stay.
								if (discussion.discussionGroupMemberList != null) {
									datas.clear();
									datas.addAll(discussion.discussionGroupMemberList);
								}

								// The add cell is appended only when members exist, so an empty
								// group shows an empty grid.
								if (datas != null && datas.size() > 0) {
									Contact addRound = new Contact();
									datas.add(addRound);// 添加按钮
								}

								// 清空讨论组成员数据
								try {
									// Cached member rows of this group are deleted before
									// DiscussionData.saveDiscussion stores the fresh record.
									DeleteBuilder<RefDiscussionMember, Integer> deleteBuilder = mApp.mHelper
											.getRefDiscussionMemberDao().deleteBuilder();
									deleteBuilder.where().eq("discussionGroupId", discussion.discussionGroupId);
									deleteBuilder.delete();
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// 保存到讨论组数据库
								DiscussionData.saveDiscussion(mApp.mHelper, discussion);
							}

						} else {
							StatusUtils.handleStatus(response, context);
						}
						// The grid is refreshed on every answer, including a non-zero ret.
						adapter.updataData(datas);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						StatusUtils.handleError(arg0, context);
						// A network or server error closes the page.
						finish();
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 获取互联网班级成员信息列表
	 * 
	 * @param classroomID 班级ID
	 */
	private void getClassroomRemListByCId(final String classroomID) {
		// Fetches the class members, replaces the grid data, and rewrites the cached member rows.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getClassroomRemListByCId");
		params.put("classroomID", classroomID);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_getClassroomRemListByCId,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						JSONArray memberList = response.optJSONArray("memberList");
						// Any exception in parsing or in the database work is logged, and the grid
						// is still refreshed with whatever datas holds then; no add cell is added
						// in class mode.
						try {
							if (response.optInt("ret") == 0) {
								// 解析班级成员
								datas.clear();
								datas = Contact.parseFromJsonByClassMember(memberList, Long.parseLong(classroomID));

								DeleteBuilder<Contact, Integer> deleteBuilder = mApp.mHelper.getContactData()
										.deleteBuilder();
								// Cached class members are keyed by the usertype column holding
								// the class id as an int, so Integer.parseInt throws for ids
								// outside the int range.
								deleteBuilder.where().eq("usertype", Integer.parseInt(classroomID));
								deleteBuilder.delete();

								// 重新插入班级成员列表
								if (datas != null && datas.size() > 0) {
									// Each member is stamped with the class id and inserted on its
									// own; a failed insert is logged and the loop goes on.
									for (int i = 0; i < datas.size(); i++) {
										Contact member = datas.get(i);
										member.setUsertype(Integer.parseInt(classroomID));
										try {
											mApp.mHelper.getContactData().create(member);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								}

							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 更新UI
						adapter.updataData(datas);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A network or server error closes the page.
						StatusUtils.handleError(arg0, context);
						finish();
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 设置免打扰
	 * 
	 * @param classId 班级或讨论组ID
	 */
	private void setNotice(String classId, String taskId, final String type, final String UnDisturbState,
			final int isDiscuss) {
		// The progress dialog stays open until either callback dismisses it.
		ProgressDialogUtils.showProgressDialog("", this, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "UnDisturb");
		// The classId key carries the discussion id or the class id; type tells the server which.
		params.put("classId", classId);
		params.put("taskId", taskId);
		params.put("type", type);
		params.put("UnDisturbState", UnDisturbState);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_UnDisturb, Request.Method.POST, params,
				true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							// Uses the passed isDiscuss compared with 1, not Consts.FROM_DISCUSS,
							// to choose which local record to update.
							if (isDiscuss == 1) {// 讨论组
								if ("0".equals(UnDisturbState)) {
									tv_notice.setBackgroundResource(R.drawable.checkbox_off);
									Toast.makeText(context, "关闭免打扰", Toast.LENGTH_SHORT).show();
									discussion.UnDisturb = "0";
								} else {
									tv_notice.setBackgroundResource(R.drawable.checkbox_on);
									Toast.makeText(context, "开启免打扰", Toast.LENGTH_SHORT).show();
									discussion.UnDisturb = "1";
								}
								try {
									// The new mute state is saved so the next initData from the
									// database shows the same checkbox.
									mApp.mHelper.getDiscussionDao().createOrUpdate(discussion);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							} else {
								if ("0".equals(UnDisturbState)) {
									tv_notice.setBackgroundResource(R.drawable.checkbox_off);
									Toast.makeText(context, "关闭免打扰", Toast.LENGTH_SHORT).show();
									classroom.setUnDisturb(0);
								} else {
									tv_notice.setBackgroundResource(R.drawable.checkbox_on);
									Toast.makeText(context, "开启免打扰", Toast.LENGTH_SHORT).show();
									classroom.setUnDisturb(1);
								}
								try {
									mApp.mHelper.getClassRoomData().createOrUpdate(classroom);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}

						} else {
							// A refused request flips UnDisturb back to the value it had before
							// the tap.
							if ("0".equals(UnDisturbState)) {
								UnDisturb = "1";
							} else {
								UnDisturb = "0";
							}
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
	 * 修改群信息
	 * 
	 * @param name
	 * @param type
	 */
	private void updateClassroomInfo(long id, String name, String avatar, final String type) {
		// Sends a new name, avatar or both; the rename path passes a null avatar and the upload
		// path passes the class name again.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "updateClassroomInfo");
		params.put("id", String.valueOf(id));
		params.put("name", name);
		params.put("avatar", avatar);
		params.put("type", type);// 0:班级群 1：讨论组
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_updateClassroomInfo, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if (response.optInt("ret") == 0) {

							// type "1" updates the discussion record and the thread name; any
							// other value updates the classroom record.
							if ("1".equals(type)) {
								if (!StringUtils.isEmptyOrNull(name)) {
									tv_setgroupname.setText(name);
									tv_classname.setText(name);
									discussion.discussionGroupName = name;
									discussion.discussionGroupIMName = name;
								}
								try {
									mApp.mHelper.getDiscussionDao().createOrUpdate(discussion);
								} catch (SQLException e) {
									e.printStackTrace();
								}

								// 更新会话表中的名称
								ContentValues cv = new ContentValues();
								// The chat thread row whose buddy_id equals taskId gets the new
								// name, so the conversation list shows it.
								cv.put("buddy_name", name);
								getContentResolver().update(Ws.ThreadTable.CONTENT_URI, cv,
										"buddy_id=?", new String[] { taskId });
							} else {
								if (!StringUtils.isEmptyOrNull(name)) {
									tv_setgroupname.setText(name);
									classroom.setName(name);
								}
								// A non-null avatar comes only from the upload path; it is shown
								// at once and stored on the classroom.
								if (avatar != null) {
									ImageLoader.getInstance().displayImage(avatar, classAvater, ImageUtils.options());
									classroom.setAvatar(avatar);
								}
								try {
									mApp.mHelper.getClassRoomData().createOrUpdate(classroom);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}

							Toast.makeText(context, "成功!", Toast.LENGTH_SHORT).show();
							// The broadcast carries no extra, unlike the exit broadcast.
							Intent data = new Intent(BROADCAST_ACTION_CHATSET);
							sendBroadcast(data);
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
	 * 退出或解散讨论组
	 * 
	 * @param discussionGroupId
	 */
	public void exitGroup(final String discussionGroupId) {
		HashMap<String, String> params = new HashMap<String, String>();
		String serverUrl;
		// The creator dissolves the group with its own command; other members send exitGroup with
		// type "1".
		if (accountData.getUserId() == discussion.creatPersonId) {// 创建人，解散讨论组
			ProgressDialogUtils.showProgressDialog("正在解散讨论组", context, false);
			params.put("commandtype", "dissolutionDiscussionGroup");
			params.put("id", discussionGroupId);
			serverUrl = Consts.SERVER_dissolutionDiscussionGroup;
		} else {
			ProgressDialogUtils.showProgressDialog("正在退出讨论组", context, false);
			params.put("commandtype", "exitGroup");
			params.put("id", discussionGroupId);
			params.put("type", "1");// 0:班级群 1：讨论组
			serverUrl = Consts.SERVER_exitGroup;
		}

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(serverUrl, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						// On success the local data for the group is removed and the page closes;
						// a non-zero ret leaves everything as it was.
						if (response.optInt("ret") == 0) {
							if (accountData.getUserId() == discussion.creatPersonId) {
								UIUtilities.showToast(context, "您已成功解散讨论组" + discussion.discussionGroupName);
							} else {
								UIUtilities.showToast(context, "您已成功退出讨论组" + discussion.discussionGroupName);
							}
							// 清除数据库数据
							try {
								// Both the group row and its member rows are deleted by
								// discussionGroupId; a failure is logged and the cleanup goes on.
								DeleteBuilder<DiscussionData, Integer> deleteBuilder = mApp.mHelper
										.getDiscussionDao().deleteBuilder();
								deleteBuilder.where().eq("discussionGroupId", discussionGroupId);
								deleteBuilder.delete();

								DeleteBuilder<RefDiscussionMember, Integer> member_deleteBuilder = mApp.mHelper
										.getRefDiscussionMemberDao().deleteBuilder();
								member_deleteBuilder.where().eq("discussionGroupId", discussionGroupId);
								member_deleteBuilder.delete();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// 清零会话未读数
							ContentValues cv = new ContentValues();
							// Zeroing covers only rows with chat_type "1" and msg_type 1 to 3 for
							// this user and group; group threads are keyed by the task id.
							cv.put("unread_count", 0);
							// Unread counts are zeroed first; then messages and threads whose
							// group_id matches are deleted for the current user.
							context.getContentResolver().update(
									Ws.ThreadTable.CONTENT_URI,
									cv,
									"user_id=? and buddy_id=? and chat_type=? and msg_type in ('1','2','3')",
									new String[] { BaseApplication.getInstance().getCurrentUserId(),
											String.valueOf(taskId), "1" });

							// 删除消息表
							ChatSetClazzActivity.this.getContentResolver().delete(Ws.MessageTable.CONTENT_URI,
									"user_id=? AND group_id=?",
									new String[] { BaseApplication.getInstance().getCurrentUserId(),
											String.valueOf(discussionGroupId) });

							// 删除会话表
							ChatSetClazzActivity.this.getContentResolver().delete(Ws.ThreadTable.CONTENT_URI,
									"user_id=? AND group_id=?",
									new String[] { BaseApplication.getInstance().getCurrentUserId(),
											String.valueOf(discussionGroupId) });
							// 发送广播，本页面关闭，通知更新会话界面
							Intent data = new Intent(BROADCAST_ACTION_CHATSET);
							// The extra marks this broadcast as a deletion.
							data.putExtra(INTENT_KEY_CHATSET, INTENT_KEY_CHATSET_DETEL);
							sendBroadcast(data);
							// The same intent becomes the activity result, so a caller that used
							// startActivityForResult receives it too.
							setResult(RESULT_OK, data);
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
		// Queued under the contacts fragment's tag rather than this activity's TAG.
		BaseApplication.getInstance().addToRequestQueue(mRequest, ContactsFriendFragment.TAG);
	}

	/**
	 * 退出或解散互联网班级
	 * 
	 * @param classId
	 */
	public void exitClassRoom(final String classId) {
		HashMap<String, String> params = new HashMap<String, String>();
		String serverUrl;
		// The creator dissolves the class with its own command; other members send exitGroup with
		// type "0".
		if ((accountData.getUserId() != 0) && String.valueOf(accountData.getUserId()).equals(classroom.getCreatePersonID())) {// 创建人，解散互联网班级
			ProgressDialogUtils.showProgressDialog("正在解散互联网班级", context, false);
			params.put("commandtype", "dissolutionClassroom");
			params.put("id", classId);
			serverUrl = Consts.SERVER_dissolutionClassroom;
		} else {
			ProgressDialogUtils.showProgressDialog("正在退出互联网班级", context, false);
			params.put("commandtype", "exitGroup");
			params.put("id", classId);
			params.put("type", "0");// 0:班级群 1：讨论组
			serverUrl = Consts.SERVER_exitGroup;
		}

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(serverUrl, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						// On success the cached classroom and its chat data are removed and the
						// page closes; a non-zero ret leaves everything as it was.
						if (response.optInt("ret") == 0) {
							if ((accountData.getUserId() != 0)
									&& String.valueOf(accountData.getUserId())
											.equals(classroom.getCreatePersonID())) {
								UIUtilities.showToast(context, "您已成功解散互联网班级" + classroom.getName());
							} else {
								UIUtilities.showToast(context, "您已成功退出互联网班级" + classroom.getName());
							}

							// 清除数据库数据
							try {
								DeleteBuilder<ClassRoom, Integer> deleteBuilder = mApp.mHelper.getClassRoomData()
										.deleteBuilder();
								// Only the classroom row with this id is deleted here; a failure
								// is logged and the cleanup goes on.
								deleteBuilder.where().eq("id", classId);
								deleteBuilder.delete();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// 清零会话未读数
							ContentValues cv = new ContentValues();
							cv.put("unread_count", 0);
							// As in exitGroup, the thread matched by taskId gets its unread count
							// zeroed before messages and threads with this group_id are deleted.
							context.getContentResolver().update(
									Ws.ThreadTable.CONTENT_URI,
									cv,
									"user_id=? and buddy_id=? and chat_type=? and msg_type in ('1','2','3')",
									new String[] { BaseApplication.getInstance().getCurrentUserId(),
											String.valueOf(taskId), "1" });

							// 删除消息表
							context.getContentResolver().delete(Ws.MessageTable.CONTENT_URI,
									"user_id=? AND group_id=?",
									new String[] { BaseApplication.getInstance().getCurrentUserId(),
											String.valueOf(classId) });

							// 删除会话表
							context.getContentResolver().delete(Ws.ThreadTable.CONTENT_URI,
									"user_id=? AND group_id=?",
									new String[] { BaseApplication.getInstance().getCurrentUserId(),
											String.valueOf(classId) });
							// 发送广播，本页面关闭，通知更新会话界面
							Intent data = new Intent(BROADCAST_ACTION_CHATSET);
							// The extra marks this broadcast as a deletion.
							data.putExtra(INTENT_KEY_CHATSET, INTENT_KEY_CHATSET_DETEL);
							sendBroadcast(data);
							// The same intent is returned as the activity result before the page
							// closes.
							setResult(RESULT_OK, data);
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
		// Queued under the contacts fragment's tag rather than this activity's TAG.
		BaseApplication.getInstance().addToRequestQueue(mRequest, ContactsFriendFragment.TAG);
	}
}
