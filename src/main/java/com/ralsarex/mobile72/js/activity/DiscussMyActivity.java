/*
 * Lists the current account's discussion groups. On every resume it first shows the groups stored
 * in the local database, then posts a "discussionGroupsList" request. When ret is 0, the parsed
 * groups go to an AsyncTask that replaces the stored groups and member references in the
 * background. Its onPostExecute then rebuilds the shown list, keeping only groups that have a
 * taskid. Only the latest task is tracked and cancelled in onDestroy. Tapping a group opens
 * NewChatActivity for it and closes this screen.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.DiscussionData;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DiscussMyActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = DiscussMyActivity.class.getSimpleName();
	private PullToRefreshListView mlistview;
	private DiscussMyAdapter adapter;
	/** 结果列表 */
	private List<DiscussionData> datas = new ArrayList<DiscussionData>();
	/** 账户信息 */
	private AccountData accountData = null;
	private LinearLayout llNoneData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		setTitle("我的讨论组");
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		llNoneData = (LinearLayout) findViewById(R.id.llNoneData);
		mlistview = (PullToRefreshListView) findViewById(R.id.list);
		adapter = new DiscussMyAdapter();
		mlistview.setAdapter(adapter);
		findViewById(R.id.ly_search).setOnClickListener(this);
		mlistview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				// The tapped position is used directly as the index into datas.
				final DiscussionData item = datas.get(postion);
				String clazzName = item.discussionGroupName;
				// Groups missing either id are ignored. Both ids are later parsed with
				// Long.valueOf, which throws NumberFormatException on non-numeric text.
				if (StringUtils.isEmptyOrNull(item.discussionGroupId) || StringUtils.isEmptyOrNull(item.taskid)) {
					return;
				}
				if (!(StringUtils.isEmptyOrNull(item.discussionGroupId))) {
					Integer.parseInt(item.discussionGroupId);
				}
				Intent imintent;
				imintent = NewChatActivity.getIntent(context, Long.valueOf(item.taskid), clazzName, 0, 1, 0,
						Consts.FROM_DISCUSS, Long.valueOf(item.discussionGroupId));
				startActivity(imintent);
				finish();

			}
		});

	}

	private void initData() {

		accountData = getCurAccount();

		if (accountData != null) {
			try {
				// If the database read fails, the exception is only printed and the previous datas
				// stays. The network refresh below still runs.
				datas = DiscussionData.getAccountDiscussionList(mApp.mHelper, accountData);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			getDiscussionGroupsList();

		}

	}

	@Override
	protected void onResume() {
		// Because initData runs on every resume, returning from a chat or from search reloads and
		// refetches the groups.
		initData();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.ly_search:
				Intent i = new Intent(context, LocalSearchResultActivity.class);
				startActivity(i);
				break;

		}

	}

	private void getDiscussionGroupsList() {

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("commandtype", "discussionGroupsList");
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_discussionGroupsList, Method.POST, params,
				true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// A non-zero ret is ignored, and the list loaded from the database stays
						// on screen.
						if (response.optInt("ret") == 0) {
							List<DiscussionData> curDatas = DiscussionData
									.parseFromJsonList(response.optJSONArray("data"));
							// Any earlier task is passed to Utilities.cancelTask before a new one
							// starts, so the field always holds the task for the newest response.
							Utilities.cancelTask(discussionGroupsListAfterTask);
							discussionGroupsListAfterTask = new DiscussionGroupsListAfterTask();
							discussionGroupsListAfterTask.execute(curDatas);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						StatusUtils.handleError(error, DiscussMyActivity.this.context);

					}
				});
		// The request is queued under TAG, the simple class name.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	public class DiscussMyAdapter extends BaseAdapter {

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public DiscussionData getItem(int position) {
			return datas.get(position);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so isEmpty in onPostExecute reports true.
			return datas == null ? 0 : datas.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_discusscreate, null);
				holder = new ViewHolder();
				holder.imIcon = (CircularImage) convertView.findViewById(R.id.imIcon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvNext = (TextView) convertView.findViewById(R.id.checkbox);
				holder.category_layout = (LinearLayout) convertView.findViewById(R.id.category_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// These two views are hidden on every bind, recycled rows included, so only the icon
			// and title show.
			holder.tvNext.setVisibility(View.GONE);
			holder.category_layout.setVisibility(View.GONE);
			final DiscussionData item = datas.get(position);
			if (item != null) {
				ImageLoader.getInstance().displayImage(item.discussionGroupAvatar, holder.imIcon,
						ImageUtils.optionsDiscussion());
				holder.tvTitle.setText(item.discussionGroupName);
			}
			return convertView;
		}

		public final class ViewHolder {
			public CircularImage imIcon;
			public TextView tvTitle;
			public TextView tvNext;
			public LinearLayout category_layout;
		}
	}

	private DiscussionGroupsListAfterTask discussionGroupsListAfterTask;

	/** Replaces the locally stored discussion groups with the fetched ones and refreshes the list */
	private class DiscussionGroupsListAfterTask extends AsyncTask<List<DiscussionData>, Void, Void> {
		/**
		 * This field carries the fetched list from doInBackground to onPostExecute.
		 */
		List<DiscussionData> curDatas = new ArrayList<DiscussionData>();

		@Override
		protected Void doInBackground(List<DiscussionData>... params) {
			try {
				curDatas = params[0];
				// Both tables are emptied before saving, so the stored groups end up matching the
				// server's list. If a save throws partway, the exception is only printed and the
				// store keeps the groups saved so far.
				mApp.mHelper.getDiscussionDao().deleteBuilder().delete();
				mApp.mHelper.getRefDiscussionMemberDao().deleteBuilder().delete();
				if (curDatas != null && curDatas.size() > 0) {
					DiscussionData discussionData;
					for (int i = 0; i < curDatas.size(); i++) {
						discussionData = curDatas.get(i);
						if (discussionData != null) {
							DiscussionData.saveDiscussion(mApp.mHelper, discussionData);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			datas.clear();
			if (curDatas != null && curDatas.size() > 0) {
				DiscussionData curData;
				for (int i = 0; i < curDatas.size(); i++) {
					DiscussionData discussionData;
					curData = null;
					discussionData = curDatas.get(i);
					if (discussionData != null) {
						// Groups with an empty taskid are stored but not shown. For example, three
						// fetched groups with one empty taskid give two rows.
						if (!StringUtils.isEmptyOrNull(discussionData.taskid)) {
							curData = discussionData;
						}
					}
					if (curData != null) {
						datas.add(curData);
					}

				}
			}
			// This is checked after datas is refilled, so the placeholder reflects the new list.
			if (adapter.isEmpty()) {
				llNoneData.setVisibility(View.VISIBLE);
			} else {
				llNoneData.setVisibility(View.GONE);
			}

			adapter.notifyDataSetChanged();
			LogUtils.d(TAG + "我的讨论组异步加载完成");
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the pending task here means its onPostExecute no longer touches the list
		// after the activity is gone.
		Utilities.cancelTask(discussionGroupsListAfterTask);
		super.onDestroy();
	}

	/**
	 * 启动
	 *
	 * @param context
	 */
	public static void actionStart(Context context) {
		// The intent carries no extras, since this screen reads its data from the current account.
		Intent intent = new Intent(context, DiscussMyActivity.class);
		// 启动指定Activity
		context.startActivity(intent);
	}
}
