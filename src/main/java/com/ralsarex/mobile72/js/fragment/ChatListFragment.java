/*
 * Shows the current account identity's conversation threads from Ws.ThreadTable in a
 * slide-to-delete list that reads one live Cursor by position. refresh runs a new query and swaps
 * in the new cursor. It runs when the view is built, on every resume, and whenever the observer
 * registered in onCreateView sees the thread table change. A tapped row goes to openChat, which
 * builds a NewChatActivity intent from that row. A slid-out delete goes to deleteChat.
 * onDestroyView unregisters the observer and closes the cursor, so that pair must stay matched
 * with view creation.
 */
package com.ralsarex.mobile72.js.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.widget.ChatListItem;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.SlideDeleteListAdapter;

import java.sql.SQLException;

/**
 * 消息：本帐号当前身份的会话（Ws.ThreadTable），最新的在前，每行一个 ChatListItem（对方、最后一条消息、时间、未读数）。
 * 点击进入聊天；侧滑出删除按钮，删除会话及其消息。会话表有变化即刷新。
 */
public class ChatListFragment extends BaseFragment {

	/**
	 * Made visible only when refresh finds zero rows.
	 */
	private TextView tvChatEmpty;
	private ChatListAdapter adapter;
	/**
	 * Owned by this fragment: replaced and the old one closed in refresh, closed in onDestroyView.
	 * It is null before the first query and after the view is gone, and getCount treats null as an
	 * empty list.
	 */
	private Cursor cursor;

	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment, so onChange
	 * and therefore refresh run on that thread.
	 */
	private final ContentObserver threadObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
		tvChatEmpty = (TextView) view.findViewById(R.id.tvChatEmpty);
		ListView lvChat = (ListView) view.findViewById(R.id.lvChat);
		adapter = new ChatListAdapter();
		lvChat.setAdapter(adapter);
		// Fills the list right away instead of waiting for a change notification that may never
		// come.
		refresh();
		// Passing true also delivers changes made on URIs below the thread table URI.
		getActivity().getContentResolver().registerContentObserver(Ws.ThreadTable.CONTENT_URI, true, threadObserver);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroyView() {
		// Must mirror the registration in onCreateView; otherwise the observer would keep calling
		// refresh after the view is destroyed.
		getActivity().getContentResolver().unregisterContentObserver(threadObserver);
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		super.onDestroyView();
	}

	private void refresh() {
		// onResume or the observer can call this before onCreateView creates the adapter; there is
		// nothing to fill then.
		if (adapter == null) {
			return;
		}
		// The old cursor stays open until the adapter has been told about the new one, so the list
		// never reads a closed cursor.
		Cursor old = cursor;
		// SQLite's multi-argument max returns NULL if any argument is NULL, so each time is
		// wrapped in ifnull to '' first. A thread that has only a sent time therefore still sorts
		// by that sent time.
		cursor = getActivity().getContentResolver().query(Ws.ThreadTable.CONTENT_URI, null,
				Ws.ThreadTable.ACCOUNT_NAME + "=? AND " + Ws.ThreadTable.USER_ID + "=?",
				new String[] { getAccountName(), mApp.getCurrentUserId() },
				"max(ifnull(" + Ws.ThreadTable.MSG_RECEIVE_TIME + ",''), ifnull(" + Ws.ThreadTable.MSG_SENT_TIME
						+ ",'')) DESC");
		adapter.notifyDataSetChanged();
		if (old != null) {
			old.close();
		}
		tvChatEmpty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads a text column of whatever row the shared cursor is on, so callers must move the cursor
	 * first. getColumnIndexOrThrow throws IllegalArgumentException for an unknown column.
	 */
	private String column(String name) {
		return cursor.getString(cursor.getColumnIndexOrThrow(name));
	}

	/**
	 * 进入会话：单聊按对方身份（buddy_role_userid 前缀 100 教师 / 300 家长）；群聊的 buddy_id 是 taskid，
	 * reserve4 为 "0"/"2" 或本地没有该 taskid 的讨论组时是班级群，否则是讨论组；group_id 为班级 / 讨论组 id。
	 */
	private void openChat(int position) {
		// A null cursor, or a position that no longer exists after a refresh, ends quietly without
		// opening anything.
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		long buddyId = cursor.getLong(cursor.getColumnIndexOrThrow(Ws.ThreadTable.BUDDY_ID));
		String name = column(Ws.ThreadTable.BUDDY_NAME);
		int chatType = cursor.getInt(cursor.getColumnIndexOrThrow(Ws.ThreadTable.CHAT_TYPE));
		long groupId = cursor.getLong(cursor.getColumnIndexOrThrow(Ws.ThreadTable.GROUP_ID));
		Intent intent;
		if (chatType == Consts.ChatType.CHAT_TYPE_SINGLE) {
			String roleUserId = column(Ws.ThreadTable.BUDDY_ROLE_USERID);
			// Stays 0 when the role id is null or starts with neither prefix.
			int userType = 0;
			if (roleUserId != null && roleUserId.startsWith(Consts.UserTypeHeader.TEACHER)) {
				userType = Consts.UserType.TEACHER;
			} else if (roleUserId != null && roleUserId.startsWith(Consts.UserTypeHeader.PARENT)) {
				userType = Consts.UserType.PARENT;
			}
			intent = NewChatActivity.getIntent(getActivity(), buddyId, name, userType, chatType, 0,
					Consts.FROM_CONTACT, 0);
		} else {
			String orgType = column(Ws.ThreadTable.RESERVE4);
			boolean isClass;
			if (!StringUtils.isEmpty(orgType)) {
				isClass = "0".equals(orgType) || "2".equals(orgType);
			} else {
				// An empty reserve4 counts as a class group unless a local discussion is found,
				// and a failed lookup also returns false.
				isClass = !isDiscussion(buddyId);
			}
			intent = NewChatActivity.getIntent(getActivity(), buddyId, name, 0, chatType, 0,
					isClass ? Consts.FROM_CLAZZ : Consts.FROM_DISCUSS, groupId);
		}
		startActivity(intent);
	}

	/**
	 * Matches the discussion's taskid column against the id as text. An SQLException is printed
	 * and treated as not found.
	 */
	private boolean isDiscussion(long taskid) {
		try {
			return getDBHelper().getDiscussionDao().queryBuilder().where().eq("taskid", String.valueOf(taskid))
					.queryForFirst() != null;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 删除会话及其消息 */
	private void deleteChat(int position) {
		// Same guard as openChat: a stale position or a missing cursor deletes nothing.
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		// All values are read while the cursor is still on this row, before either delete runs.
		String threadId = column(Ws.ThreadTable._ID);
		String[] args = { getAccountName(), mApp.getCurrentUserId(), column(Ws.ThreadTable.BUDDY_ID),
				column(Ws.ThreadTable.CHAT_TYPE) };
		// Messages are matched by the same four keys that tie them to this thread; the thread row
		// itself is then removed by its _id.
		getActivity().getContentResolver().delete(Ws.MessageTable.CONTENT_URI,
				Ws.MessageTable.ACCOUNT_NAME + "=? AND " + Ws.MessageTable.USER_ID + "=? AND "
						+ Ws.MessageTable.BUDDY_ID + "=? AND " + Ws.MessageTable.CHAT_TYPE + "=?", args);
		getActivity().getContentResolver().delete(Ws.ThreadTable.CONTENT_URI, Ws.ThreadTable._ID + "=?",
				new String[] { threadId });
	}

	/**
	 * Items are only positions: every row view is bound by moving the fragment's shared cursor, so
	 * the adapter keeps no copy of the data.
	 */
	private class ChatListAdapter extends SlideDeleteListAdapter {

		ChatListAdapter() {
			super(getActivity());
		}

		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Item and id are the position itself; openChat and deleteChat use it to seek the
			// cursor again.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getChildView(int position, View convertView, ViewGroup parent) {
			// Recycled views are cast straight to ChatListItem, which holds because this adapter
			// inflates only chat_list_item.
			ChatListItem item = convertView != null ? (ChatListItem) convertView
					: (ChatListItem) LayoutInflater.from(getActivity()).inflate(R.layout.chat_list_item, parent, false);
			// A position past the cursor's rows returns the view unbound.
			if (cursor.moveToPosition(position)) {
				item.init(cursor);
				item.bindView(cursor);
			}
			return item;
		}

		@Override
		public void onChildClick(int position) {
			openChat(position);
		}

		@Override
		public void onItemDelete(int position) {
			deleteChat(position);
		}
	}
}
