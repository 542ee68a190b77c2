/*
 * Chat settings screen for one friend, chosen by the "contactId" long extra. initData reads the
 * cached Contact with usertype 1 from the local database to show the avatar and the do-not-disturb
 * checkbox, and onClick sends each tap to one action: close, toggle do-not-disturb, open the
 * profile web page, start a discussion group, or delete the friend after confirming. Toggle and
 * delete both post to the server through WDJsonObjectRequest. The checkbox, database and content
 * providers change only when the reply has ret 0. The UnDisturb field is flipped before the toggle
 * request and flipped back when it fails.
 */
package com.ralsarex.mobile72.js.activity;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.fragment.ContactsFriendFragment;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ChatSetFriendActivity extends BaseActivity implements OnClickListener {
	private final static String TAG = ChatSetFriendActivity.class.getSimpleName();
	/**
	 * Stays 0 when the intent has no extra; initData then loads nothing and contact stays null.
	 */
	private long contactId;
	private CircularImage classAvater;////好友头像
	private TextView tv_notice;//////打开或者关闭消息免打扰
	private MyCommonDialog dialog;
	private Contact contact=null;
	/**
	 * Holds the requested state while a toggle request is in flight; the failure paths in
	 * setNotice put it back.
	 */
	private int UnDisturb = 0;////0-消息不免打扰 1-消息免打扰
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_setfriend);
		setTitle("聊天设置");
		initView();
		initData();	
	}
	private void initView(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.tv_add_round).setOnClickListener(this);
		findViewById(R.id.tv_delfriend).setOnClickListener(this);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tv_notice.setOnClickListener(this);
		classAvater = (CircularImage) findViewById(R.id.imageview_classavater);
		classAvater.setOnClickListener(this);
	}
	private void initData(){
		contactId = getIntent().getLongExtra("contactId", 0);
		try {
			if (contactId != 0) {
				int usertype = 1;
				// usertype 1 picks the friend row; delfriend deletes with the same id and usertype
				// pair.
				contact = Contact.getContactData(mApp.mHelper,contactId,usertype);
				if (contact!= null) {
					ImageLoader.getInstance().displayImage(contact.getAvatar(),classAvater, ImageUtils.optionsContact());
					// Only 0 shows the off drawable; any other stored value shows on.
					if (contact.getUnDisturb() == 0) {
						tv_notice.setBackgroundResource(R.drawable.checkbox_off);
					} else {
						tv_notice.setBackgroundResource(R.drawable.checkbox_on);
					}
					UnDisturb = contact.getUnDisturb();
				}
			}
		} catch (Exception e1) {
			// A failed lookup is only printed, so the screen keeps its defaults: no avatar and
			// UnDisturb 0.
			e1.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Later getIntent calls return this intent, but initData is not run again here.
		setIntent(intent);
		super.onNewIntent(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_notice:
			// Example: with UnDisturb 0 a tap sends state 1; the checkbox drawable changes only
			// when the server accepts, and on failure UnDisturb returns to 0.
			if (UnDisturb == 0) {
				UnDisturb = 1;
			} else {
				UnDisturb = 0;
			}
			setNotice(String.valueOf(contactId), UnDisturb);
			break;
		case R.id.imageview_classavater:
		{
			//个人资料
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", contactId + "");
			// The userid map is passed through Common.h5_Des3 before it reaches the web view.
			NewWebViewActivity.actionStart(ChatSetFriendActivity.this, "个人资料", Consts.H5_PersonInformationUrlAddress, true, Common.h5_Des3(params),
					new JxhdJavaScript(), "PersonInformation");
		}	
			break;
		case R.id.tv_add_round:
		{
			// Tells DiscussCreateActivity that the group was started from chat settings, with this
			// contact as the only preset member and no group id.
			int isfromset = 2;////表示从聊天设置点击加入讨论组
			DiscussCreateActivity.actionStart(context, null,String.valueOf(contactId),isfromset);
		}
			
			break;
		case R.id.tv_delfriend://///删除好友
			// A new dialog replaces the field on every tap; delfriend runs only from the OK
			// listener.
			dialog = new MyCommonDialog(this, "提示消息", "确定要删除好友吗？", "取消", "确定");
			dialog.setCancelListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
			dialog.setOkListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The isShowing check keeps a second OK tap on a dialog that is already
					// dismissed from sending another delete.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						delfriend();
					}
				}
			});
			dialog.show();
			break;

		default:
			break;
		}		
	}
	
	/**
	 * Shows a progress dialog that cannot be cancelled, then posts deleteFriend. On ret 0 it
	 * clears local data in order: the contact row, the unread count of matching threads, all
	 * messages with this buddy, all threads with this buddy. It then notifies other screens and
	 * finishes.
	 */
	public void delfriend(){
		ProgressDialogUtils.showProgressDialog("正在删除好友", context,false);
		HashMap<String, String> params = new HashMap<>();
		params.put("commandtype", "deleteFriend");
		params.put("friendId",String.valueOf(contactId));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_deleteFriend, Request.Method.POST,
				params, true,
				new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				ProgressDialogUtils.dismissProgressBar();
				// json返回正确
				if (response.optInt("ret") == 0) {
					// A null contact only drops the name from the toast; the local cleanup still
					// runs.
					UIUtilities.showToast(context, "您已成功删除好友"+(contact != null ? contact.getName() : ""));
					// 删除好友
					try {
						DeleteBuilder<Contact, Integer> deleteBuilder = mApp.mHelper
								.getContactData().deleteBuilder();
						deleteBuilder.where().eq("id", contactId).and()
								.eq("usertype", 1);
						deleteBuilder.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Resets unread_count only on thread rows with chat_type "0" and msg_type 1 to
					// 3 for the logged-in account. The thread delete below then removes every row
					// for this buddy.
					ContentValues cv = new ContentValues();
					cv.put("unread_count", 0);
					context.getContentResolver().update(
							Ws.ThreadTable.CONTENT_URI,
							cv,
							"account_name=? and buddy_id=? and chat_type=? and msg_type in ('1','2','3')",
							new String[] {
									BaseApplication.getInstance()
											.getDefaultAccount()
											.getLoginname(),
									String.valueOf(contactId),
									"0" });
					// 删除聊天记录
					context.getContentResolver().delete(
							Ws.MessageTable.CONTENT_URI,
							"account_name=? AND buddy_id=?",
							new String[] {
									BaseApplication.getInstance()
											.getDefaultAccount()
											.getLoginname(),
									String.valueOf(contactId) });
					// 删除会话列表
					context.getContentResolver().delete(
							Ws.ThreadTable.CONTENT_URI,
							"account_name=? AND buddy_id=?",
							new String[] {
									BaseApplication.getInstance()
											.getDefaultAccount()
											.getLoginname(),
									String.valueOf(contactId) });
					// The same intent goes out as a broadcast and as this activity's result, so
					// both listeners and the caller learn that the friend is gone.
					Intent data=new Intent("broadcast_action_chat_set");
					data.putExtra("key", 1);////表示已经删除好友///需要退出聊天界面
					sendBroadcast(data);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// A non-zero ret leaves all local data in place and hands the reply to
					// StatusUtils.
					StatusUtils.handleStatus(
							response, context);
				}
			};
		},
				new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ProgressDialogUtils.dismissProgressBar();
				StatusUtils.handleError(error, context);
			};
		}
				);
			// Tagged with ContactsFriendFragment.TAG, not this activity's TAG, so cancelling that
			// tag in the Volley queue also cancels this request.
			BaseApplication.getInstance().addToRequestQueue(mRequest,ContactsFriendFragment.TAG);
		}
		
	/**
	 * 免打扰操作
	 * 
	 * @param UnDisturbState
	 */
	private void setNotice(String contactId,final int UnDisturbState) {
		// Unlike delete, this progress dialog can be cancelled, and cancelling it does not stop
		// the request.
		ProgressDialogUtils.showProgressDialog("", this, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "UnDisturb");
		// The friend id goes under "classId", with type "2" and an empty taskId.
		params.put("classId", contactId);
		params.put("taskId", "");
		params.put("type", "2");
		params.put("UnDisturbState", String.valueOf(UnDisturbState));
		// 网络请求
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_UnDisturb, Request.Method.POST, params, true,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						// 正确返回
						if (response.optInt("ret") == 0) {
							// On success the drawable, toast and cached contact follow the state
							// that was sent, and updateUnDisturb stores it in the database.
							if (UnDisturbState == 0) {
								tv_notice.setBackgroundResource(R.drawable.checkbox_off);
								Toast.makeText(context, "关闭免打扰", Toast.LENGTH_SHORT).show();
								if (contact != null) contact.setUnDisturb(0);
							} else {
								tv_notice.setBackgroundResource(R.drawable.checkbox_on);
								Toast.makeText(context, "开启免打扰", Toast.LENGTH_SHORT).show();
								if (contact != null) contact.setUnDisturb(1);
							}
							try {
								Contact.updateUnDisturb(
										ChatSetFriendActivity.this.mApp.mHelper,
										ChatSetFriendActivity.this.contact);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A rejected reply undoes the flip made in onClick. The drawable never
							// changed, so the checkbox still matches the restored value.
							if (UnDisturbState == 0) {
								UnDisturb = 1;
							} else {
								UnDisturb = 0;
							}
							StatusUtils.handleStatus(response,context);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressDialogUtils.dismissProgressBar();
						// 请求失败，恢复原来的免打扰状态
						if (UnDisturbState == 0) {
							UnDisturb = 1;
						} else {
							UnDisturb = 0;
						}
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}
}
