/*
 * Shows a classroom's cloud-disk file list in a pull-to-refresh list, loaded page by page from the
 * server with an optional search text. onCreateView reads the classroom from the local database,
 * builds the adapter, wires the pull, search-key and text-change listeners, and registers a
 * download-complete receiver that onDestroyView unregisters; onActivityCreated sends the first
 * request. getClassroomNetDisk posts the class id, search text and page number, then either
 * replaces or extends mDatas and copies each returned item into the local CloudDisk table. mPage,
 * mTotalPage and searchContent are shared between the listeners and the response callbacks.
 */
package com.ralsarex.mobile72.js.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.adapter.CloudDiskAdapter;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.CloudDisk;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CloudDiskFragment extends BaseFragment {
	private static final String TAG = CloudDiskFragment.class.getSimpleName();
	private View view;
	private CloudDiskAdapter mAdapter;
	private long mClassId;
	private ClassRoom mClassroom;
	private PullToRefreshListView mList;
	private EditText mSearch;
	private List<CloudDisk> mDatas;
	/**
	 * One-based page sent to the server: set back to 1 by pull-down, search and first load, raised
	 * by pull-up, and lowered again when a request fails.
	 */
	private int mPage = 1;
	/**
	 * Taken from the last successful response's totalPage; optInt gives 0 if the key is absent.
	 */
	private int mTotalPage = 1;
	private String searchContent = "";

	/**
	 * The id is stored under "classId", the same key getData reads back.
	 */
	public static CloudDiskFragment newInstance(long classId) {
		final CloudDiskFragment f = new CloudDiskFragment();
		final Bundle args = new Bundle();
		args.putLong("classId", classId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_clouddisk, null);
		// Must run before the adapter is built, because the adapter's flag depends on mClassroom.
		getData();
		searchContent = "";
		mList = (PullToRefreshListView) view.findViewById(R.id.list);
		mDatas = new ArrayList<CloudDisk>();
		// The flag is true when the classroom was found and its user role is 0; if no classroom
		// was loaded it is false.
		mAdapter = new CloudDiskAdapter(context,
				mClassroom != null && mClassroom.getUserRole() == 0, mDatas);
		mList.setAdapter(mAdapter);
		mList.setMode(PullToRefreshBase.Mode.BOTH);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mPage = 1;
				getClassroomNetDisk();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Example: with mTotalPage 3 and mPage 3, pull-up makes mPage 4, which is more
				// than 3, so a toast shows and no request is sent.
				mPage++;
				if (mPage <= mTotalPage) {
					getClassroomNetDisk();
				} else {
					Toast.makeText(context, "已经到底了", Toast.LENGTH_SHORT)
							.show();
					// Sleeps 500 ms on a worker thread and then posts message 1, so the handler
					// ends the pull-up indicator on the handler's thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(500);
								Message msg = new Message();
								msg.what = 1;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		});

		mSearch = (EditText) view.findViewById(R.id.class_info_et_search);
		mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Fires on the keyboard search action or the Enter key. Both branches restart at
				// page 1, and returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String search = mSearch.getText().toString();
					if (StringUtils.isEmpty(search)) {
						searchContent = "";
						mPage = 1;
						getClassroomNetDisk();
					} else {
						searchContent = search;
						mPage = 1;
						getClassroomNetDisk();
					}
				}
				return true;
			}
		});

		mSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit requests page 1 again with the current text, so typing sends one
				// request per change.
				String search = mSearch.getText().toString();
				if (StringUtils.isEmpty(search)) {
					searchContent = "";
					mPage = 1;
					getClassroomNetDisk();
				} else {
					searchContent = search;
					mPage = 1;
					getClassroomNetDisk();
				}
			}
		});

		// Registered on the host activity, so onDestroyView must unregister it to keep the
		// pairing.
		getActivity().registerReceiver(
				downloadReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		return view;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(downloadReceiver);
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPage = 1;
		getClassroomNetDisk();
	}

	private void getData() {
		// Relies on arguments set by newInstance. A class id of 0 skips the lookup and leaves
		// mClassroom null.
		mClassId = getArguments().getLong("classId");
		LogUtils.i("班级网盘 班级id：" + mClassId);
		if (mClassId != 0) {
			try {
				DataHelper helper = getDBHelper();
				// Matches on the "id" column, and the first match becomes mClassroom.
				List<ClassRoom> classRooms = helper.getClassRoomData()
						.queryBuilder().where().eq("id", mClassId).query();
				if (classRooms != null && classRooms.size() > 0) {
					mClassroom = classRooms.get(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mClassroom == null) {
			}
		}
	}

	/** 获取班级网盘列表 **/
	private void getClassroomNetDisk() {
		Log.i(TAG, "" + mPage);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "classroomNetDisk");
		params.put("classroomId", "" + mClassId);
		params.put("searchContent", searchContent);
		params.put("page", "" + mPage);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_CLASSROOMNETDISK, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Called before ret is checked, so the indicator stops on both server
						// success and server error codes.
						mList.onRefreshComplete();
						Log.i(TAG, "" + mPage);
						int ret = response.optInt("ret");
						if (ret == 0) {
							try {
								mTotalPage = response.optInt("totalPage");
								List<CloudDisk> datas = CloudDisk
										.parseFromJsonList(response
												.optJSONArray("data"));
								if (datas == null || datas.size() == 0) {
									mDatas.clear();
									mAdapter.notifyDataSetChanged();
								}
								// Page 1 replaces the list: mDatas is cleared and every row of the
								// local CloudDisk table is deleted, because the delete builder has
								// no where clause.
								if (mPage == 1) {
									mDatas.clear();
									try {
										DataHelper
												.getHelper(context)
												.getCloudDiskDao()
												.deleteBuilder().delete();
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}

								// Each item is inserted separately, so a failed insert is printed
								// and the remaining items are still tried.
								if (datas != null && datas.size() > 0) {
									for (CloudDisk notification : datas) {
										try {
											DataHelper
													.getHelper(context)
													.getCloudDiskDao()
													.create(notification);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								}
								// Appending to the cleared list on page 1 gives a replace; for
								// later pages it adds to the end, in server order.
								mDatas.addAll(datas);
								mAdapter.notifyDataSetChanged();
							} catch (Exception ex) {
								LogUtils.e(ex.getMessage());
							}

						} else {
							StatusUtils.handleStatus(response, context);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Undoes the pull-up increment so the next pull-up asks for the same page
						// again; page 1 is never lowered below 1.
						if (mPage > 1) {
							mPage--;
						}
						mList.onRefreshComplete();
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest,
				CloudDiskFragment.class.getSimpleName());
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The download id defaults to 0 when the extra is missing, and the adapter refreshes
			// the row in the list view that matches it.
			DownloadManager downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
					.getAction())) {
				new DownloadManager.Query();
				long mDownloadId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				mAdapter.updateView(
						(ListView) mList.getRefreshableView(), mDownloadId);
			}
		}
	};

	/**
	 * Filters the local CloudDisk table with a LIKE pattern around keyWords on fileName and hands
	 * the rows to the adapter in place of its current data.
	 */
	private void queryDb(String keyWords) {
		try {
			QueryBuilder<CloudDisk, Integer> qb = DataHelper
					.getHelper(context).getCloudDiskDao().queryBuilder();
			qb.where().like("fileName", "%" + keyWords + "%");
			List<CloudDisk> cloudDisks = qb.query();
			if (cloudDisks != null) {
				mAdapter.setDataAndNotify(cloudDisks);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message 1 from the pull-up thread ends the refresh here, because the list view is updated
	 * through this handler rather than from the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mList.onRefreshComplete();
				break;
			}
		}
	};
}
