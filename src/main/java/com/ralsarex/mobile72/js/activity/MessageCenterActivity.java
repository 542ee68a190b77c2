/*
 * Shows the push messages stored in the local database for the current default account, newest
 * first, 20 at a time, with an optional keyword filter on the message text. LoadDataTask runs the
 * query in the background and applies the page on the UI thread. Every reload path (header pull,
 * keyword change, broadcast, outdated-message removal) sets startRow to 0 before calling loadData;
 * footer pulls keep startRow so the next page is appended. The fields startRow, hasMore, mKeyword
 * and mMessages are shared between the UI handlers and the task. Tapping a row marks it read and
 * opens the screen that getIntent builds from the stored JSON. A row whose JSON yields no intent
 * is deleted, and a long press offers deletion through a dialog.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.adapter.MessageCenterAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.PushMessage;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.DateUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshBase.OnRefreshListener;
import com.ralsarex.ui.widget.PullToRefreshScrollView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnClickListener so that onClick can serve both the back button and the tvSet "清空"
 * button, told apart by view id.
 */
public class MessageCenterActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Action of the broadcast that makes this screen reload from the first page; the receiver is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	public static final String RECEIVER_PUSHMESSAGE_RELOAD = "receiver_pushmessage_reload";

	private PullToRefreshScrollView refresh_root;
	private ListView mListView;
	private EditText mSearch;
	private TextView tvSet;
	private MessageCenterAdapter mAdapter;

	private String mKeyword;

	private LoadDataTask mLoadDataTask;
	/**
	 * The list handed to the adapter in initData; the code changes this list and then calls
	 * mAdapter.notifyDataSetChanged so the rows redraw.
	 */
	private List<PushMessage> mMessages = new ArrayList<PushMessage>();

	/**
	 * Offset of the next query. 0 means the next result replaces the list rather than appending to
	 * it. onPostExecute adds maxRows after each non-empty page, so after the first page of 20 it
	 * is 20 and the next query skips 20 rows.
	 */
	private long startRow = 0;
	private long maxRows = 20;// 最大获取数
	/**
	 * Set by doInBackground from the last query alone: false only when that page came back empty.
	 * A short page of, say, 7 rows still leaves it true, and the next pull-up then finds no rows
	 * and sets it false.
	 */
	private boolean hasMore = true;// 是否还有更多
	private LinearLayout llNoneData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_center);
		initUI();
		initData();
		// initUI must run first so mListView exists when initData attaches the adapter, and the
		// adapter must exist before the task's onPostExecute calls it.
		loadData();

		// Any broadcast with RECEIVER_PUSHMESSAGE_RELOAD while the activity lives triggers a
		// reload from the first page.
		registerReceiver(pushReceiver, new IntentFilter(
				RECEIVER_PUSHMESSAGE_RELOAD));
	}

	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Resetting the offset makes onPostExecute clear the shown rows and replace them with
			// the newest page.
			startRow = 0;
			loadData();
		}
	};

	private void initUI() {
		refresh_root = (PullToRefreshScrollView) findViewById(R.id.refresh_root);
		// BOTH enables the pull-down header (reload) and the pull-up footer (next page); the
		// listener below tells them apart.
		refresh_root.setMode(PullToRefreshBase.Mode.BOTH);
		refresh_root
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// A pull-down restarts paging at offset 0 and keeps the current keyword.
						if (refresh_root.isHeaderShown()) {
							// 第一次加载
							startRow = 0;
							loadData();
						} else {
							// 上拉加载更多
							if (refresh_root.isFooterShown()) {
								// With no more rows known, no query runs; onRefreshComplete is
								// called here because onPostExecute, which normally ends the
								// refresh, will not run.
								if (hasMore) {
									loadData();
								} else {
									refresh_root.onRefreshComplete();
								}
							}
						}
					}
				});
		llNoneData = (LinearLayout) findViewById(R.id.llNoneData);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					PushMessage msg = mMessages.get(position);
					// Only unread rows are written. The in-memory object is changed first so the
					// row redraws at once, then readFlag is set to 1 on the database row with the
					// same id.
					if (msg.getReadFlag() == 0) {
						msg.setReadFlag(1);
						mAdapter.notifyDataSetChanged();
						UpdateBuilder<PushMessage, Integer> builder = getDBHelper()
								.getPushMessageDao().updateBuilder();
						builder.where().eq("id", msg.getId());
						builder.updateColumnValue("readFlag", 1);
						builder.update();
					}
					
					String json =msg.getJsonStr();
					LogUtils.i("2222json:"+json);
					boolean isOfficeLine=false;
					// isOffline equal to 1 selects the offline JSON layout in getIntent; any other
					// value selects the online layout.
					if(msg.getIsOffline()==1){
						isOfficeLine=true;
					}else{
						isOfficeLine=false;
					}
					
			
					Intent intent = getIntent(json,isOfficeLine);
					// A null intent means getIntent could not parse the JSON or, for class-related
					// codes, found no matching ClassRoom row. The message is then deleted by id
					// and the list is reloaded from the first page.
					if (intent == null) {
						Toast.makeText(context, "此消息已过时", Toast.LENGTH_SHORT).show();
						DeleteBuilder<PushMessage, Integer> delBuilder = getDBHelper().getPushMessageDao().deleteBuilder();
		        		delBuilder.where().eq("id", msg.getId());
						delBuilder.delete();
						startRow=0;
						loadData();
					}else{
						startActivity(intent);
					}
				} catch (Exception e) {
					Toast.makeText(context, "此消息已过时", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's row id and the list position are both handed on: the id picks the
				// database row to delete, and the position picks the element of mMessages.
				// Returning true consumes the press, so no click follows.
				showDialog(id,position);
				return true;
			}
		});
		
		findViewById(R.id.back).setOnClickListener(this);
		mSearch = (EditText) findViewById(R.id.class_info_et_search);
		mSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Reacts to the keyboard's search action or to key code 66, which is Android's
				// Enter key. Returning true consumes every editor action, searching or not.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == 66)) {
					mKeyword = mSearch.getText().toString();
					startRow = 0;
					loadData();
				}
				return true;
			}
		});
		tvSet = (TextView) findViewById(R.id.tvSet);
		tvSet.setText("清空");
		tvSet.setVisibility(View.VISIBLE);
		tvSet.setOnClickListener(this);

		// Each edit reloads from the first page with the new text as keyword. The TextWatcher and
		// the editor action may both fire for one search; loadData hands the previous task to
		// Utilities.cancelTask before it starts a new one.
		mSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(android.text.Editable s) {
				mKeyword = s.toString();
				startRow = 0;
				loadData();
			};

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			};

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			};
		});
	}

	private void initData() {
		setTitle("消息中心");
		// The adapter receives the same list object that LoadDataTask later fills.
		mAdapter = new MessageCenterAdapter(this, mMessages);
		mListView.setAdapter(mAdapter);
	}

	@SuppressWarnings("unused")
	private void virtalData() {
		try {
			PushMessage pushMessage = null;
			pushMessage = new PushMessage();
			pushMessage.setContent("22您有一条好友申请");
			pushMessage.setMessageType(10007);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的订阅号消息");
			pushMessage
					.setMessageType(10020);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的精彩活动推送");
			pushMessage.setMessageType(10002);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的今日话题推送");
			pushMessage.setMessageType(10001);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的品牌教育推送");
			pushMessage.setMessageType(10016);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的专家工作室推送");
			pushMessage.setMessageType(10017);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的作业消息");
			pushMessage.setMessageType(10004);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的班级通知");
			pushMessage.setMessageType(10006);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的课件消息");
			pushMessage.setMessageType(10014);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的成绩消息");
			pushMessage.setMessageType(10018);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的办公短信");
			pushMessage.setMessageType(10013);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的班级小助手");
			pushMessage.setMessageType(10011);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条新的班级圈动态");
			pushMessage.setMessageType(10015);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("加入班级申请已通过");
			pushMessage.setMessageType(10023);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);

			pushMessage = new PushMessage();
			pushMessage.setContent("您有一条班级申请推送");
			pushMessage.setMessageType(10022);
			pushMessage.setTime(DateUtils.getCurDateTime());
			getDBHelper().getPushMessageDao().createOrUpdate(pushMessage);// 收到班级申请的推送

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			// The slide animation here is the counterpart of the one set in actionStart.
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;
		case R.id.tvSet:
			try {
				// The DeleteBuilder removes the PushMessage rows of the current default account,
				// matched on userId and userType, whatever their type.
				DeleteBuilder<PushMessage, Integer> builder = getDBHelper()
						.getPushMessageDao().deleteBuilder();
				AccountData clearAccount = BaseApplication.getInstance()
						.getDefaultAccount();
				builder.where().eq("userId", clearAccount.getUserId() + "").and()
						.eq("userType", clearAccount.getUserType() + "");
				builder.delete();
				// The shown rows are cleared at once, and the reload then fetches what is left for
				// this account.
				mAdapter.clear();
				loadData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Runs the page query off the UI thread and keeps the rows in the messages field;
	 * onPostExecute then applies them on the UI thread. One instance runs once, so loadData
	 * creates a new instance every time.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		List<PushMessage> messages;

		@Override
		protected Void doInBackground(Void... params) {
			DataHelper helper = getDBHelper();
			try {
				// Only rows whose messageType is one of these 15 codes are listed. Any other
				// stored code is never shown, though getIntent has branches for more codes.
				Object[] messageTypes = { 10007,
						10020,
						10002,
						10001,
						10016,
						10017,
						10004,
						10006,
						10014,
						10018,
						10013,
						10011,
						10015,
						10023,
						10022
				};
				AccountData defaultAccount = BaseApplication.getInstance()
						.getDefaultAccount();
				// The account's id and type are turned into strings by concatenation, so the
				// columns are compared as text values.
				String userId = defaultAccount.getUserId() + "";
				String userType = defaultAccount.getUserType() + "";
				QueryBuilder<PushMessage, Integer> builder = helper
						.getPushMessageDao().queryBuilder();
				// When StringUtils.isEmpty reports no keyword, only type and account filter the
				// rows. Otherwise the content must contain the keyword anywhere: a keyword of 作业
				// gives the pattern %作业%.
				if (StringUtils.isEmpty(mKeyword)) {
					builder.where().in("messageType", messageTypes).and()
							.eq("userId", userId).and().eq("userType", userType);
				} else {
					builder.where()
							.in("messageType", messageTypes)
							.and()
							.like("content", "%" + mKeyword + "%")
							.and()
							.eq("userId", userId)
							.and()
							.eq("userType", userType);
				}
				LogUtils.i("2222startRow:" + startRow + "**maxRows:" + maxRows);
				// Sorting by time descending before offset and limit makes each page continue the
				// last one. With startRow 40 and maxRows 20, rows 41 to 60 of the newest-first
				// order come back.
				builder.orderBy("time", false);
				builder.offset(startRow);
				builder.limit(maxRows);
				messages = builder.query();
				// A null or empty result marks paging as finished; any row at all keeps it going.
				if (messages == null || messages.size() == 0) {
					hasMore = false;
				} else {
					hasMore = true;
				}
			} catch (SQLException e) {
				// On SQLException messages stays null, and onPostExecute handles that like an
				// empty page.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The refresh indicator is stopped first, whatever the outcome of the query.
			refresh_root.onRefreshComplete();
			// On a reload (offset 0) the old rows are dropped before the new page arrives, so an
			// empty first page leaves an empty list.
			if (startRow == 0) {
				mMessages.clear();
			}

			mAdapter.notifyDataSetChanged();
			if (messages != null && messages.size() > 0) {
				if (startRow == 0) {
					mMessages.clear();
				}
				// The offset only moves on when rows came back. After two pages of 20 it is 40,
				// whatever the size of the second page.
				startRow = startRow + maxRows;// 每次增加maxRows

				mMessages.addAll(messages);
				mAdapter.notifyDataSetChanged();
				Utilities.setListViewHeightBasedOnChildren(mListView);
			} else if (startRow == 0) {
				mMessages.clear();
				mAdapter.notifyDataSetChanged();
			}
			// The empty placeholder and the list are shown in turn based on the adapter's count
			// after the update.
			if(mAdapter.getCount()>0){
				llNoneData.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}else{
				llNoneData.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * An AsyncTask instance can be executed only once, so each load needs a new LoadDataTask. The
	 * old task is passed to Utilities.cancelTask before it is replaced.
	 */
	private void loadData() {
		Utilities.cancelTask(mLoadDataTask);
		mLoadDataTask = new LoadDataTask();
		mLoadDataTask.execute();
	}

	@Override
	protected void onDestroy() {
		// The task is cancelled and the receiver unregistered before the base teardown, matching
		// the registration in onCreate.
		Utilities.cancelTask(mLoadDataTask);
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	/**
	 * The context is cast to Activity to set the slide transition, so a context that is not an
	 * Activity throws ClassCastException after the new screen has been started.
	 */
	public static void actionStart(Context context) {
		Intent intent = new Intent(context, MessageCenterActivity.class);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_right_in,
				R.anim.slide_left_out);
	}

	/**
	 * Builds the screen for a stored message from its JSON. Which fields are read depends on
	 * isOfficeLine, and the branch depends on the chatid code. It returns the built intent; for a
	 * code without a branch it returns the empty Intent made on entry. It returns null when
	 * parsing throws, or when a class-related code finds no ClassRoom row in the local database.
	 */
	private Intent getIntent(String json,boolean isOfficeLine) {
		Intent i = new Intent();
		try {
			JSONObject bean = new JSONObject(json);
			JSONObject pushObj = null;
			// Online layout: the type code is the top-level chatid, and the payload is the
			// ImMessage.sendContents string, itself parsed as JSON. getString throws when
			// ImMessage or sendContents is missing, and the outer catch turns that into null.
			if (!isOfficeLine) {
				// 在线
				JSONObject ImMessage=bean.getJSONObject("ImMessage");
				String sendContents = ImMessage.getString("sendContents");
				int smsType = bean.optInt("chatid");
				// reserve1 values 0 to 3 each choose one of four URL prefixes, followed by the
				// payload id. Value 4 uses the top-level url field, and any other value leaves the
				// URL empty. For example, reserve1 2 with id 15 gives H5_WONDERFUL_ACTIVITY3
				// followed by 15.
				if (smsType == 10002) {
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					String url = "";
					if (pushObj.optInt("reserve1", 0) == 0) {
						url = Consts.H5_WONDERFUL_ACTIVITY1+ pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 1) {
						url = Consts.H5_WONDERFUL_ACTIVITY2 + pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 2) {
						url = Consts.H5_WONDERFUL_ACTIVITY3 + pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 3) {
						url = Consts.H5_WONDERFUL_ACTIVITY4 + pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 4) {
						url = bean.optString("url", "");
					}
					i = NewWebViewActivity.getIntent(context, "精彩活动", url, true, Common.h5_Des3(), new JxhdJavaScript(), "");
					i.putExtra("forWhat", 10002);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10001) {// 今日话题
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					i = NewWebViewActivity.getIntent(context, "今日话题", Consts.H5_TODAYS_TOPIC_DETAIL+ pushObj.optString("id", "0"), true, Common.h5_Des3(), new JxhdJavaScript(), "");
					i.putExtra("forWhat",10001);
				} else if (smsType == 10017) {// 专家工作室
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					i = NewWebViewActivity.getIntent(context, "专家工作室",Consts.H5_EXPERT_STUDIO + pushObj.optString("id", "0"), true, Common.h5_Des3(), new JxhdJavaScript(), "");
					i.putExtra("forWhat",10017);
				} else if (smsType == 10016) {// 品牌教育
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("brandEduId", pushObj.optString("id", "0"));
					i = NewWebViewActivity.getIntent(context, "品牌教育",Consts.H5_BRAND_EDUCATION + pushObj.optString("id", "0"), true, Common.h5_Des3(), new JxhdJavaScript(), "");
					i.putExtra("forWhat", 10016);
				} else if (smsType == 10012) {
				} else if (smsType == 10004) {// 作业
					// The codes 10004, 10018, 10005, 10014 and 10006 share
					// H5_JxhdDetailUrlAddress. They differ in title, smsMessageType, the last
					// argument and whether classId is put; each puts forWhat 10004. The map is
					// encoded by Common.h5_Des3 before it goes to NewWebViewActivity.
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "14");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));
					map.put("classId", "");
					i = NewWebViewActivity.getIntent(context, "作业详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHHomework");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10018) {// 成绩
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "4");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));
					map.put("classId", "");
					i = NewWebViewActivity.getIntent(context, "成绩详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHHomework");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
					LogUtils.d("id1=" + pushObj.optString("id", "0"));
				} else if (smsType == 10005) {// 评论
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "3");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));
					map.put("classId", "");
					i = NewWebViewActivity.getIntent(context, "评论详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHResult");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10014) {// 课件消息
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "16");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));
					i = NewWebViewActivity.getIntent(context, "课件详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHCourseware");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10006) {// 通知
					pushObj = new JSONObject(ImMessage.optString("sendContents"));
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "2");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));
					i = NewWebViewActivity.getIntent(context, "通知详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHNotification");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10013) {// 办公短信
					// From here the payload is parsed from the sendContents value already read
					// with getString; the earlier branches read the same field again with
					// optString.
					pushObj = new JSONObject(sendContents);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "1");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					i = NewWebViewActivity.getIntent(context, "办公短信详情",Consts.H5_OfficeMessageDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "OfficeMessageDetail");
					i.putExtra("forWhat", 10013);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10015) {// 班级圈
					pushObj = new JSONObject(sendContents);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("talkId", pushObj.optString("id", "0"));
					i = NewWebViewActivity.getIntent(context, "班级圈详情",Consts.SERVER_SHARETALK, true, Common.h5_Des3(map), new JxhdJavaScript(), "OfficeMessageDetail");
					i.putExtra("forWhat", 10015);
					// The id extra comes from the payload's reserve1, while the talkId in the map
					// comes from its id.
					i.putExtra("id", pushObj.optString("reserve1", "0"));
				} else if (smsType == 10011) {// 班级小助手
					pushObj = new JSONObject(sendContents);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("talkId", pushObj.optString("id", "0"));
					i = NewWebViewActivity.getIntent(context, "班级圈详情",Consts.SERVER_SHARETALK, true, Common.h5_Des3(map), new JxhdJavaScript(), "OfficeMessageDetail");
					i.putExtra("forWhat", 10011);
				} else if (smsType == 10023) {// 申请通过
					pushObj = new JSONObject(sendContents);
					// Opens ClassContainActivity for the class id in the payload with the value 2.
					// The intent is set to null when no local ClassRoom row has that id, and the
					// tap handler then deletes the message. If the lookup itself throws, the
					// intent is kept.
					i = ClassContainActivity.getIntent(context,pushObj.optLong("id", 0), 2);
					try {
						List<ClassRoom> classRooms = getDBHelper().getClassRoomData().queryBuilder().where().eq("id", pushObj.optLong("id", 0)).query();
						if (classRooms == null || classRooms.size() == 0) {
							i = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (smsType == 10022) {// 收到班级申请
					pushObj = new JSONObject(sendContents);
					i = ClassContainActivity.getIntent(context,pushObj.optLong("id", 0), 2);
					 try {
					List<ClassRoom> classRooms =getDBHelper().getClassRoomData().queryBuilder().where().eq("id", pushObj.optLong("id", 0)).query();
					if (classRooms == null || classRooms.size() == 0) {
						i = null;
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if (smsType == 10010) {
					pushObj = new JSONObject(sendContents);
					i = NewWebViewActivity.getIntent(context,pushObj.optString("title"), "url", true, Common.h5_Des3(), new JxhdJavaScript(), "");
				} else if (smsType == 10007) {// 好友申请
					// 进入新朋友中
					i.setClass(context, NewFriendsActivity.class);
					pushObj = new JSONObject(sendContents);
				} else if (bean.optInt("chatid") == 10020) {
					// 公共号
					pushObj = new JSONObject(sendContents);
					// reserve1 2 or 3 opens the full subscription list. Otherwise the payload's id
					// is appended after a slash: an id of 88 gives PUBLIC_NUMBER_DETAILE_URL
					// followed by /88, titled with the payload's title.
					if (pushObj.optInt("reserve1") == 2|| pushObj.optInt("reserve1") == 3) {
						i = NewWebViewActivity.getIntent(context, "",Consts.H5_AllSubscribeListUrlAddress, true,Common.h5_Des3(), new JxhdJavaScript(), "");
					} else {
						String buddyName = pushObj.optString("title");
						String buddyId = pushObj.optString("id");
						String url = Consts.PUBLIC_NUMBER_DETAILE_URL + "/"+ buddyId;
						i = NewWebViewActivity.getIntent(context, buddyName,url, true, Common.h5_Des3(),new JxhdJavaScript(), "");
						i.putExtra("forWhat", 10020);
						i.putExtra("id", buddyId);
					}
				}

			} else {
				// 离线
				JSONObject message;
				// Offline layout: fields come from a nested message object when present, else from
				// the top level. The payload is its lastmsg object and the code is its chatid.
				// With no lastmsg, pushObj is null, the first use throws, and the catch returns
				// null.
				if (bean.has("message")) {
					message = bean.getJSONObject("message");
				} else {
					message = bean;
				}
				pushObj = message.optJSONObject("lastmsg");
				int smsType = message.optInt("chatid");

				if (smsType == 10002) {
					String url = "";

					if (pushObj.optInt("reserve1", 0) == 0) {
						url = Consts.H5_WONDERFUL_ACTIVITY1+ pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 1) {
						url = Consts.H5_WONDERFUL_ACTIVITY2 + pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 2) {
						url = Consts.H5_WONDERFUL_ACTIVITY3 + pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 3) {
						url = Consts.H5_WONDERFUL_ACTIVITY4 + pushObj.optString("id", "0");
					} else if (pushObj.optInt("reserve1", 0) == 4) {
						// As in the online branch, reserve1 4 reads url from the outer object, not
						// from the payload.
						url = bean.optString("url", "");
					}
					i = NewWebViewActivity.getIntent(context, "精彩活动", url, true, Common.h5_Des3(), new JxhdJavaScript(), "");
					i.putExtra("forWhat", 10002);
					i.putExtra("id", pushObj.optString("id", "0"));

				} else if (smsType == 10001) {// 今日话题

					// Here the id is read with optLong, so a missing id appears as 0 in the URL,
					// as with the "0" default in the online branches.
					i = NewWebViewActivity.getIntent(context, "今日话题",Consts.H5_TODAYS_TOPIC_DETAIL+ pushObj.optLong("id"), true, Common.h5_Des3(),new JxhdJavaScript(), "");

					i.putExtra("forWhat", 10001);
				} else if (smsType == 10017) {// 专家工作室

					i = NewWebViewActivity.getIntent(context, "专家工作室",Consts.H5_EXPERT_STUDIO + pushObj.optLong("id"), true,Common.h5_Des3(), new JxhdJavaScript(), "");

					i.putExtra("forWhat", 10017);
				} else if (smsType == 10016) {// 品牌教育

					i = NewWebViewActivity.getIntent(context, "品牌教育",Consts.H5_BRAND_EDUCATION + pushObj.optLong("id"), true,Common.h5_Des3(), new JxhdJavaScript(), "");

					i.putExtra("forWhat", 10016);
				} else if (smsType == 10012) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", pushObj.optLong("id") + "");
					// The raw map is passed as is, not through Common.h5_Des3, with the literal
					// string url as address.
					i = NewWebViewActivity.getIntent(context, "", "url", true,map, new JxhdJavaScript(), "");
				} else if (smsType == 10011) {// 班级小助手
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("talkId", pushObj.optString("id", "0"));
					i = NewWebViewActivity.getIntent(context, "班级圈详情",Consts.SERVER_SHARETALK, true, Common.h5_Des3(map), new JxhdJavaScript(), "OfficeMessageDetail");
					i.putExtra("forWhat", 10011);
				}

				else if (smsType == 10004) {
					// Same parameter maps as the online branches for these five codes, minus
					// classId; only the source of pushObj differs.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "14");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));

					i = NewWebViewActivity.getIntent(context, "作业详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHHomework");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10018) {// 成绩

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "4");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));

					i = NewWebViewActivity.getIntent(context, "成绩详情", Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHHomework");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10005) {// 评论

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "3");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));

					i = NewWebViewActivity.getIntent(context, "评论详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHResult");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10014) {// 课件消息
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "16");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId",pushObj.optString("sub_id", "0"));

					i = NewWebViewActivity.getIntent(context, "课件详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHCourseware");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10006) {// 通知

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "2");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));
					map.put("studentId", pushObj.optString("sub_id", "0"));

					i = NewWebViewActivity.getIntent(context, "通知详情",Consts.H5_JxhdDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "HomeSHNotification");
					i.putExtra("forWhat", 10004);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10013) {// 办公短信
					LogUtils.d("办公短信1");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("messageId", pushObj.optString("id", "0"));
					map.put("smsMessageType", "1");
					map.put("type", "1");
					map.put("time", pushObj.optString("reserve1"));

					i = NewWebViewActivity.getIntent(context, "办公短信详情",Consts.H5_OfficeMessageDetailUrlAddress, true, Common.h5_Des3(map), new JxhdJavaScript(), "OfficeMessageDetail");
					i.putExtra("forWhat", 10013);
					i.putExtra("id", pushObj.optString("id", "0"));
				} else if (smsType == 10015) {// 班级圈
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("talkId", pushObj.optString("id", "0"));
					i = NewWebViewActivity.getIntent(context, "班级圈详情",Consts.SERVER_SHARETALK, true, Common.h5_Des3(map), new JxhdJavaScript(), "OfficeMessageDetail");
					i.putExtra("forWhat", 10015);
					i.putExtra("id", pushObj.optString("reserve1", "0"));
				} else if (smsType == 10011) {// 班级小助手
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("talkId", pushObj.optString("id", "0"));
					i = NewWebViewActivity.getIntent(context, "班级圈详情",Consts.SERVER_SHARETALK, true, Common.h5_Des3(map), new JxhdJavaScript(), "OfficeMessageDetail");
					i.putExtra("forWhat", 10011);
				} else if (smsType == 10023) {// 申请通过
					// Unlike the online branch, this one does not check the ClassRoom table, so it
					// returns the intent even for a class not stored locally.
					i = ClassContainActivity.getIntent(context,pushObj.optLong("id", 0), 2);
				} else if (smsType == 10010) {
					// Puts a JXBean carrying the payload id and type string 10 on the intent
					// created on entry, which names no target class. getLong throws when id is
					// missing, and the outer catch returns null.
					JXBean JXbean = new JXBean();
					JXbean.setId(pushObj.getLong("id"));
					JXbean.setSmsMessageType(String.valueOf(10));
					i.putExtra("jxbean", JXbean);
				} else if (smsType == 10007) {// 好友申请
					// 进入新朋友中
					i.setClass(context, NewFriendsActivity.class);
				} else if (smsType == 10020) {
					// 公共号
					if (pushObj.optInt("reserve1") == 2|| pushObj.optInt("reserve1") == 3) {
						i = NewWebViewActivity.getIntent(context, "",Consts.H5_AllSubscribeListUrlAddress, true,Common.h5_Des3(), new JxhdJavaScript(), "");
					} else {
						String buddyName = pushObj.optString("title");
						String buddyId = pushObj.optString("id");
						String url = Consts.PUBLIC_NUMBER_DETAILE_URL + "/"+ buddyId;
						i = NewWebViewActivity.getIntent(context, buddyName,url, true, Common.h5_Des3(),new JxhdJavaScript(), "");
						i.putExtra("forWhat", 10020);
						i.putExtra("id", buddyId);
					}
				} else if (smsType == 10023) {// 申请通过
					// These checks repeat the online class lookup: a missing ClassRoom row sets
					// the intent to null.
					i = ClassContainActivity.getIntent(context,pushObj.optLong("id", 0), 2);
					 try {
					List<ClassRoom> classRooms = getDBHelper().getClassRoomData()
							.queryBuilder().where()
							.eq("id", pushObj.optLong("id", 0)).query();
					if (classRooms == null || classRooms.size() == 0) {
						i = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				} else if (smsType == 10022) {// 收到班级申请
					i = ClassContainActivity.getIntent(context,pushObj.optLong("id", 0), 2);
					 try {
					List<ClassRoom> classRooms = getDBHelper().getClassRoomData()
							.queryBuilder().where()
							.eq("id", pushObj.optLong("id", 0)).query();
					
						if (classRooms == null || classRooms.size() == 0) {
							i = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
		        	
				}
			}

		} catch (Exception e) {
			// Any parse or lookup failure gives null, which the tap handler treats as an outdated
			// message and deletes.
			e.printStackTrace();
			i = null;
		}
		return i;
	}

	/**
	 * Built lazily on the first long press and reused afterwards; only the listeners are set again
	 * on each call.
	 */
	private Dialog dialog;// 消息更多操作
	/**
	 * Shows a small centred menu for one message, with only the delete entry visible. The
	 * listeners are set again on each call so they capture this call's id and position. Deletion
	 * goes through a MyCommonDialog confirmation and then removes the row from both the database
	 * and mMessages.
	 */
	public void showDialog(final long id, final int position) {
		if (dialog == null) {
			dialog = new Dialog(context, R.style.NoFrameDialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_member_op);
			dialog.setCanceledOnTouchOutside(true);

			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			window.setGravity(Gravity.CENTER);
			wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(wlp);
		}
		// Views are looked up through the dialog's window on every call. On the first call
		// setContentView has already inflated them, so they exist.
		TextView tvDel = (TextView) dialog.getWindow().findViewById(R.id.tvDel);
		TextView tvSend = (TextView) dialog.getWindow().findViewById(
				R.id.tvSend);
		TextView tvEdit = (TextView) dialog.getWindow().findViewById(
				R.id.tvEdit);
		tvDel.setText("删除");
		tvDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = "您确定删除该条消息？";
				// 确认删除
				final MyCommonDialog mDialog = new MyCommonDialog(MessageCenterActivity.this.context,
						"提示消息", msg, "取消", "确定");
				mDialog.setCancelable(true);
				mDialog.setCancelListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				// The delete runs only while the confirmation is still showing, which guards
				// against a second tap. The database row matching id goes first; then the element
				// at position is removed from mMessages so later rows shift up. Both menus are
				// dismissed afterwards.
				mDialog.setOkListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
							try {
								DeleteBuilder<PushMessage, Integer> delBuilder = getDBHelper().getPushMessageDao().deleteBuilder();
								delBuilder.where().eq("id", id);
								delBuilder.delete();
								// If the database delete throws, this removal is skipped too, so
								// the list and the table keep the same rows.
								mMessages.remove(position);
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				mDialog.show();
			}
		});
		tvEdit.setVisibility(View.GONE);
		tvSend.setVisibility(View.GONE);

		// Calling this while the menu is already showing closes it instead of showing it again.
		if (dialog.isShowing()) {
			dialog.dismiss();
		} else {
			dialog.show();
		}
	}
}
