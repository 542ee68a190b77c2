/*
 * Shows the current account's friends from the local contact table, with entries to search, new
 * friends, school contacts and the user's discussion groups. onCreate starts one server sync,
 * before any view exists. Its reply replaces the stored friends (usertype 1) and school contacts
 * (usertype 2) and then calls loadFriends. onResume also calls loadFriends, so the list first
 * shows local data and is refreshed when the reply arrives. The adapter reads the friends field,
 * which loadFriends replaces as a whole before notifying. A tapped row opens either a chat or a
 * profile web page.
 */
package com.ralsarex.mobile72.js.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.DiscussMyActivity;
import com.ralsarex.mobile72.js.activity.LocalSearchResultActivity;
import com.ralsarex.mobile72.js.activity.MyContactActivity;
import com.ralsarex.mobile72.js.activity.NewFriendsActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.SchoolContactActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.sz.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 通讯录：我的好友，以及新的朋友、校园通讯录、我的讨论组入口
 */
public class ContactsFriendFragment extends BaseFragment implements OnClickListener {

	/**
	 * Tag under which the sync request is queued with the application's request queue.
	 */
	public static String TAG = ContactsFriendFragment.class.getSimpleName();

	private ListView lvFriends;
	private TextView tvFriendEmpty;
	private FriendAdapter adapter;
	/**
	 * Replaced as a whole, never changed in place, by loadFriends. It starts empty, so the adapter
	 * shows no rows before the first load.
	 */
	private List<Contact> friends = new ArrayList<Contact>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reply can come back before or after onCreateView; loadFriends returns early while
		// the adapter is null, and onResume loads from the database anyway.
		syncFriends();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contacts_friend, container, false);
		View back = view.findViewById(R.id.back);
		// The back button appears only inside MyContactActivity, where it finishes that activity.
		// Elsewhere it is hidden and gets no listener.
		if (getActivity() instanceof MyContactActivity) {
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(this);
		} else {
			back.setVisibility(View.GONE);
		}
		view.findViewById(R.id.tvSearch).setOnClickListener(this);
		view.findViewById(R.id.rlNewFriends).setOnClickListener(this);
		view.findViewById(R.id.rlSchoolContact).setOnClickListener(this);
		view.findViewById(R.id.rlDiscussMy).setOnClickListener(this);
		tvFriendEmpty = (TextView) view.findViewById(R.id.tvFriendEmpty);
		lvFriends = (ListView) view.findViewById(R.id.lvFriends);
		adapter = new FriendAdapter();
		lvFriends.setAdapter(adapter);
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The position indexes friends directly, the same list the adapter last rendered.
				openFriend(friends.get(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadFriends();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		case R.id.tvSearch:
			LocalSearchResultActivity.actionStart(getActivity(), 1);
			break;
		case R.id.rlNewFriends:
			startActivity(new Intent(getActivity(), NewFriendsActivity.class));
			break;
		case R.id.rlSchoolContact:
			startActivity(new Intent(getActivity(), SchoolContactActivity.class));
			break;
		case R.id.rlDiscussMy:
			DiscussMyActivity.actionStart(getActivity());
			break;
		default:
			break;
		}
	}

	/**
	 * 好友接收消息且本帐号没有关闭聊天时进入聊天，否则打开好友资料页
	 */
	private void openFriend(Contact contact) {
		AccountData account = getCurAccount();
		// A missing account counts as chat switched off, so the profile page opens.
		boolean isRecieveChat = account != null && account.receive_chat != 0;
		// Example: receiveMessage 1 with receive_chat 1 opens the chat; a 0 in either opens the
		// profile page instead.
		if (contact.getReceiveMessage() != 0 && isRecieveChat) {
			Intent intent = NewChatActivity.getIntent(getActivity(), contact.getId(),
					contact.getName(), contact.getType(), 0, 0, "");
			startActivity(intent);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			// The profile page gets only the userid, passed through Common.h5_Des3.
			params.put("userid", String.valueOf(contact.getId()));
			NewWebViewActivity.actionStart(getActivity(), "好友信息",
					Consts.H5_PersonInformationUrlAddress, true, Common.h5_Des3(params),
					new JxhdJavaScript(), "FriendInfo");
		}
	}

	/**
	 * 本地保存的好友（usertype 1），按排序字段排列
	 */
	private void loadFriends() {
		AccountData account = getCurAccount();
		// Without an account there is no login name to filter by. Without an adapter the view is
		// not built yet, which can happen when the sync reply arrives early.
		if (account == null || adapter == null) {
			return;
		}
		try {
			// Friends of this login name only, usertype 1, ascending by sortKey.
			friends = getDBHelper().getContactData().queryBuilder().orderBy("sortKey", true)
					.where().eq("loginName", account.getLoginname()).and().eq("usertype", 1)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed query shows the empty state instead of keeping the previous rows.
			friends = new ArrayList<Contact>();
		}
		adapter.notifyDataSetChanged();
		tvFriendEmpty.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * 从服务器同步好友和校园联系人，保存后刷新列表
	 */
	private void syncFriends() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getJoinedFriendList");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_getJoinedFriendList, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Only ret 0 counts as success; any other ret is passed with the whole
						// response to StatusUtils.
						if (response.optInt("ret") == 0) {
							List<Contact> contactList = Contact.parseFromJson(response.optJSONArray("data"));
							List<Contact> friendList = new ArrayList<Contact>();
							List<Contact> schoolList = new ArrayList<Contact>();
							// A null parse result leaves both lists empty. Saving them still
							// deletes the stored rows of both types.
							if (contactList != null) {
								for (Contact c : contactList) {
									// Any usertype other than 1 goes to the school list and is
									// rewritten to 2 when saved.
									if (c.getUsertype() == 1) {
										friendList.add(c);
									} else {
										schoolList.add(c);
									}
								}
							}
							saveContacts(friendList, 1);
							saveContacts(schoolList, 2);
							// Reloads only after both saves, so the list reflects the replaced
							// rows.
							loadFriends();
						} else {
							StatusUtils.handleStatus(response, getActivity());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						StatusUtils.handleError(error, getActivity());
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	private void saveContacts(List<Contact> contacts, int userType) {
		// Rows are stamped with the application's default account login name. Without that account
		// nothing is deleted or saved.
		AccountData account = BaseApplication.getInstance().getDefaultAccount();
		if (account == null) {
			return;
		}
		try {
			DataHelper dataHelper = DataHelper.getHelper(BaseApplication.getInstance());
			// Replace-all: this account's rows of this type are deleted first, then each contact
			// is inserted. An exception part way through is only printed and leaves that type
			// partly filled.
			DeleteBuilder<Contact, Integer> deleteBuilder = dataHelper.getContactData().deleteBuilder();
			deleteBuilder.where().eq("loginName", account.getLoginname()).and().eq("usertype", userType);
			deleteBuilder.delete();
			for (Contact contact : contacts) {
				// Overwrites the usertype from the server, so every contact saved in one call has
				// the same type.
				contact.setUsertype(userType);
				contact.setLoginName(account.getLoginname());
				dataHelper.getContactData().create(contact);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the friends field directly, so notifyDataSetChanged must follow every replacement of
	 * that list, as loadFriends does.
	 */
	private class FriendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Contact getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the contact's own id rather than the position.
			return friends.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The two child views are looked up once per inflated row and kept in the tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contacts_friend, parent, false);
				holder = new ViewHolder();
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Contact contact = friends.get(position);
			holder.tvName.setText(contact.getName());
			// imageLoader is not declared here and comes from the BaseFragment superclass.
			imageLoader.displayImage(contact.getAvatar(), holder.ivAvatar);
			return convertView;
		}

		private class ViewHolder {
			ImageView ivAvatar;
			TextView tvName;
		}
	}
}
