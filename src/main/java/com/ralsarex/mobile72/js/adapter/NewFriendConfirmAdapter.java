/*
 * Lists incoming friend requests and lets the user accept or reject each one. getView binds the
 * avatar and name and, from the request's status, shows either both buttons or a single grey label
 * for a request that was already handled. Each button opens a confirm dialog whose OK action calls
 * agreeFriend, with 1 to accept or 2 to reject. agreeFriend posts the decision with Volley. On
 * success it removes the request from the shared list, and for an acceptance it also posts a
 * ContactsEvent, saves a Contact and inserts a message through the content resolver. The Context
 * is cast to NewFriendsActivity and to Activity, so it must be that activity.
 */
package com.ralsarex.mobile72.js.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.NewFriendsActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.NewFriend;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.event.ContactsEvent;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.mobile72.js.utils.PinYinUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.ui.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NewFriendConfirmAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Shared with the caller, and entries are removed from it in place after a successful server
	 * reply.
	 */
	private List<NewFriend> friendsList;
	/**
	 * Transparent colour, resolved once in the constructor and used to clear the reject button's
	 * background for handled requests.
	 */
	private int transcolor;
	/**
	 * Tag under which this adapter's requests are added to the application's request queue.
	 */
	private static final String TAG = NewFriendConfirmAdapter.class
			.getSimpleName();
	
	private ImageLoader imageLoader;
	
	public NewFriendConfirmAdapter(Context context, ImageLoader imageLoader, List<NewFriend> friendsList)
	{
		this.friendsList = friendsList;
		this.mContext = context;
		this.imageLoader = imageLoader;
		transcolor = mContext.getResources().getColor(R.color.transparent);
	}
	
	@Override
	public int getCount()
	{
		return friendsList.size();
	}
	
	@Override
	public NewFriend getItem(int position)
	{
		return friendsList.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// The row id is the requesting user's id.
		return friendsList.get(position).getUserId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// A row is inflated when there is none to recycle or when it carries no holder tag;
		// otherwise the cached holder is reused.
		if (convertView == null || convertView.getTag() == null)
		{
			convertView = LayoutInflater.from(mContext).inflate(
					com.ralsarex.mobile72.sz.R.layout.fd_confirm_item, parent, false);
			holder = new ViewHolder();
			holder.init(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		final NewFriend friend = getItem(position);
		// The avatar value is appended to Consts.SERVER_HOST, so it is used as a path under the
		// server host.
		imageLoader.displayImage(Consts.SERVER_HOST+ friend.getAvatar(), holder.avatar);
		LogUtils.i("--->fd confirm url"+friend.getAvatar());
		holder.userName.setText(friend.getUserName());
		// Statuses 0 and 1 hide the accept button and turn the reject button into a grey label on
		// a transparent background. Status 2 and any other value restore both buttons, using the
		// reject text the holder saved at inflate time, because a recycled row may still show a
		// label.
		switch (friend.getSts())
		{
			case 0:
				holder.tvAccept.setVisibility(View.GONE);
				holder.tvReject.setBackgroundColor(transcolor);
				holder.tvReject.setTextColor(mContext.getResources().getColor(
						com.ralsarex.mobile72.sz.R.color.fd_confirm_gray));
				holder.tvReject.setText(com.ralsarex.mobile72.sz.R.string.has_add);
				break;
			
			case 1:
				holder.tvAccept.setVisibility(View.GONE);
				holder.tvReject.setBackgroundColor(transcolor);
				holder.tvReject.setTextColor(mContext.getResources().getColor(
						com.ralsarex.mobile72.sz.R.color.fd_confirm_gray));
				holder.tvReject.setText(com.ralsarex.mobile72.sz.R.string.friend_hasreject);
				break;
			
			case 2:
			default:
				holder.tvAccept.setVisibility(View.VISIBLE);
				holder.tvReject.setBackgroundResource(com.ralsarex.mobile72.sz.R.drawable.fdconfirm_selector);
				holder.tvReject.setText(holder.rejectText);
				holder.tvReject.setTextColor(mContext.getResources().getColor(
						R.color.white));
				break;
		}
		// Listeners are set again on every bind, so each one captures this position's friend and
		// replaces the listener left from a recycled row. They are attached for every status,
		// including the label states.
		holder.tvAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final MyCommonDialog dialog = new MyCommonDialog(mContext, "提示消息", "同意添加好友吗？", "取消", "同意");
				dialog.setOkListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (dialog.isShowing()){
							dialog.dismiss();
						}
						// A type of 1 means accept and is sent to the server as isApprove.
						agreeFriend(friend, 1);
					}
				});
				dialog.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog.isShowing()){
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
		});
		
		holder.tvReject.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				final MyCommonDialog dialog = new MyCommonDialog(mContext, "提示消息", "拒绝添加好友吗？", "取消", "拒绝");
				dialog.setOkListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if (dialog.isShowing()){
							dialog.dismiss();
						}
						// A type of 2 means reject and goes through the same request path.
						agreeFriend(friend, 2);
					}
				});
				dialog.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog.isShowing()){
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Sends approveFriendInvitation with the friend's id and the decision as isApprove, and shows
	 * a progress dialog that both the success and error callbacks dismiss. Only a ret of 0 counts
	 * as success. Any other reply goes to StatusUtils.handleStatus, and network failures go to
	 * StatusUtils.handleError.
	 */
	public void agreeFriend(final NewFriend friend, final int type)
	{
		ProgressDialogUtils.showProgressDialog("通讯中", mContext, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "approveFriendInvitation");
		params.put("friendId", String.valueOf(friend.getUserId()));
		params.put("isApprove", String.valueOf(type));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_approveFriendInvitation, Request.Method.POST, params,
				true, new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						// optInt returns 0 when the key is missing, so a reply without ret is also
						// treated as success.
						if (response.optInt("ret") == 0) {
							// Removes the entry by object equality and redraws. When the list
							// becomes empty, the activity is asked to update its unread state.
							friendsList.remove(friend);
							notifyDataSetChanged();
							if (friendsList.size() == 0) {
								((NewFriendsActivity) mContext).updateUnread();
							}
							// Only an acceptance (type 1) creates local records; a rejection only
							// removes the row.
							if (type == 1) {
								EventBus.getDefault().post(
										new ContactsEvent(1));
								Contact contact = new Contact();
								contact.setId(friend.getUserId());
								contact.setAvatar(friend.getAvatar());
								contact.setLoginName(BaseApplication.getInstance().getDefaultAccount()
										.getLoginname());
								contact.setName(friend.getUserName());
								contact.setReceiveMessage(1);
								contact.setType(friend.getUserType());
								contact.setUsertype(1);
								// The sort key falls back to "#" if the pinyin conversion throws,
								// and the category label is derived from whichever key was set.
								String temp = "#";
								try {
									temp = PinYinUtils.initSortKey(friend.getUserName());
								} catch (Exception e) {
									e.printStackTrace();
								}
								contact.setSortKey(temp);
								contact.setCategoryLabel(PinYinUtils.getCategoryLabel(contact.getSortKey()));

								// Database and provider errors are caught and printed, so a failed
								// local save still lets the toast and result code below run.
								try {
									final DataHelper helper = DataHelper.getHelper(mContext);
									helper.getContactData().create(contact);

									//生成基础信息
									ContentValues cv = new ContentValues();
									
									// The buddy role id is the user id with a prefix that depends
									// on type. For id 42, type 1 gives "10042", type 3 gives
									// "30042", and any other type gives "42".
									String role_userid="";
									if (friend.getUserType() == 1) {
										role_userid="100" + friend.getUserId();
									}else if(friend.getUserType() == 3){
										role_userid="300" +friend.getUserId();
									}else{
										role_userid=""+friend.getUserId();
									}
									
									cv.put("user_id", BaseApplication.getInstance().getCurrentUserId());
									cv.put("buddy_role_userid",role_userid);
									cv.put("buddy_id",friend.getUserId());
									cv.put("buddy_name", friend.getUserName());
									cv.put("sender_id", friend.getUserId());
									// The inserted row is an inbound message naming the friend,
									// and both its received and sent times come from
									// Utils.tenMinBefore.
									cv.put("body", friend.getUserName()+"和你已经是好友");
									cv.put("is_inbound", 1);
									cv.put("type", 1);
									cv.put("received_time", Utils.tenMinBefore());
									cv.put("sent_time", Utils.tenMinBefore());
									cv.put("account_name", BaseApplication.getInstance().getDefaultAccount()
											.getLoginname());
									cv.put("chat_type", 0);
									cv.put("outbound_status", 1);
									mContext.getContentResolver().insert(
											Ws.MessageTable.CONTENT_URI, cv);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// After the toast, the activity's result is set to RESULT_OK so that
							// whoever started it can tell a request was handled.
							UIUtilities.showToast(mContext,"操作成功");
							((Activity) mContext).setResult(Activity.RESULT_OK);

						}else{
							StatusUtils.handleStatus(response, mContext);
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// On a network failure the list is left unchanged and the row stays.
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, mContext);
					}
				});
		// The request is queued under TAG, the adapter's simple class name.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	
	/**
	 * Holds a row's child views. rejectText keeps the reject button's layout text so that it can
	 * be restored after the button was relabelled for a handled request.
	 */
	class ViewHolder
	{
		private CircularImage avatar;
		private TextView userName;
		private TextView applyReasonText;
		private TextView tvAccept;
		private TextView tvReject;
		private CharSequence rejectText;
		
		void init(View convertView)
		{
			avatar = (CircularImage) convertView.findViewById(com.ralsarex.mobile72.sz.R.id.avatar);
			userName = (TextView) convertView.findViewById(com.ralsarex.mobile72.sz.R.id.text_name);
			applyReasonText = (TextView) convertView
					.findViewById(com.ralsarex.mobile72.sz.R.id.text_reason);
			tvAccept = (TextView) convertView.findViewById(com.ralsarex.mobile72.sz.R.id.tvAccept);
			tvReject = (TextView) convertView.findViewById(com.ralsarex.mobile72.sz.R.id.tvReject);
			rejectText = tvReject.getText();
		}
		
	}
	
}
