/*
 * Shows the friend requests waiting for the current account's approval in a list. onCreate binds
 * NewFriendConfirmAdapter to the friends list and then calls loadWaitingList. That method's
 * response handler refills the same list in place and notifies the adapter. When the server
 * returns no entries, updateUnread shows the empty view and clears the red dot for friend-request
 * messages of the current user.
 */
package com.ralsarex.mobile72.js.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.adapter.NewFriendConfirmAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.NewFriend;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.utils.RedDotUtil;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新朋友：等待本人确认的好友申请，行上同意 / 拒绝（NewFriendConfirmAdapter）。
 */
public class NewFriendsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = NewFriendsActivity.class.getSimpleName();

	/**
	 * Owned by this activity but shared with the adapter, so it is cleared and refilled in place
	 * instead of being replaced; a new list object would leave the adapter showing the old one.
	 */
	private final List<NewFriend> friends = new ArrayList<NewFriend>();
	private NewFriendConfirmAdapter adapter;
	private View llNoneData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		setTitle("新朋友");
		findViewById(R.id.back).setOnClickListener(this);
		llNoneData = findViewById(R.id.llNoneData);
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new NewFriendConfirmAdapter(this, imageLoader, friends);
		list.setAdapter(adapter);
		loadWaitingList();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	/**
	 * 没有待处理的申请了：显示空提示，好友申请消息记为已读。
	 */
	public void updateUnread() {
		llNoneData.setVisibility(View.VISIBLE);
		RedDotUtil.updatePushMessageByType(this, String.valueOf(Consts.ChatId.FRIEND_REQ),
				String.valueOf(getCurAccount().getUserId()));
	}

	/**
	 * 待确认的好友申请：返回 data[]，每项 userId、userName、avatar、userType、sts（0 已添加，1 已拒绝，2 待处理）。
	 */
	private void loadWaitingList() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getWaitApproveFriendList");
		new RetListener(context) {
			@Override
			protected void onOk(JSONObject response) {
				// Cleared first so each response replaces the list rather than appending to it; a
				// missing "data" array therefore ends in an empty list.
				friends.clear();
				JSONArray data = response.optJSONArray("data");
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject item = data.optJSONObject(i);
						NewFriend friend = new NewFriend();
						friend.userId = item.optLong("userId");
						friend.userName = item.optString("userName");
						friend.avatar = item.optString("avatar");
						friend.userType = item.optInt("userType");
						// An item without "sts" is treated as 2, a pending request.
						friend.sts = item.optInt("sts", 2);
						friends.add(friend);
					}
				}
				adapter.notifyDataSetChanged();
				// The empty view is toggled both ways here, but the unread mark is cleared only
				// when nothing is pending.
				if (friends.isEmpty()) {
					updateUnread();
				} else {
					llNoneData.setVisibility(View.GONE);
				}
			}
		}.post(TAG, Consts.SERVER_URL_WAITEFDLIST, params, "", true);
	}
}
