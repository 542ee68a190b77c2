/*
 * Shows one class's home-school messages from a local ORMLite table, filtered by message type,
 * search text and the user's role, and keeps that table in step with the server. Each list load
 * runs in TaskJxhdInfo against the local table. When a load finishes, doRefresh may POST
 * classroomMessage, replace this class's stored rows and load again, and refreshFlag stops that
 * cycle from repeating. Pull-to-refresh and delayed refreshes go through refresh, which skips the
 * server while a per-class timestamp in shared preferences is younger than Consts.REFRESH_TIME;
 * opening, marking read and deleting a message write that timestamp. Long-press offers edit and
 * single delete, an edit mode adds checkboxes for batch delete, and a floating advertisement is
 * fetched and shown when a preference flag allows it.
 */
package com.ralsarex.mobile72.js.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.SearchJxhdInfoActivity;
import com.ralsarex.mobile72.js.adapter.ClazzJxhdInfoAdapter;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.AccountAdv;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.JXInfoUtil;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 家校互动与班级联系信息
 */
public class ClazzJxhdInfoFragment extends BaseFragment implements View.OnClickListener{

	/**
	 * Tags log lines and also every Volley request this fragment queues.
	 */
	private static final String TAG = ClazzJxhdInfoFragment.class.getSimpleName();

	/**
	 * Class whose messages are listed. It is read from the "classId" argument and used in every
	 * local query, local delete and classroomMessage request.
	 */
	private long clazzId = 0;

	public static final int REQUEST_CODE_SEARCH = 2;

	/**
	 * Current list filter passed to TaskJxhdInfo: 0 means all of types 2, 4, 6, 14 and 16; any
	 * other value is matched as a single smsMessageType.
	 */
	private int type = 0;

	/**
	 * Request code handled in onActivityResult; it is also the message code sent to handler after
	 * the delayed wait.
	 */
	public static final int VIEW_REFRESH = 0x0001;

	/**
	 * Action the receiver below is registered for.
	 */
	public static final String RECEIVER_QUERY_JXHD = "RECEIVER_QUERY_JXHD";

	/**
	 * Latest list-loading task, kept so loadData and onDestroy can pass it to Utilities.cancelTask
	 * before a new one starts or the fragment goes away.
	 */
	private TaskJxhdInfo taskJxhdInfo;

	/**
	 * Prefix only; onCreateView appends clazzId, so class 12 uses "jxhd_no_refresh_key_12" and
	 * each class keeps its own last-action timestamp.
	 */
	private String SP_NO_REFRESH_KEY = "jxhd_no_refresh_key_";
	/**
	 * 列表
	 */
	private ListView list;

	/**
	 * 适配器
	 */
	private ClazzJxhdInfoAdapter adapter;

	/**
	 * 搜索框
	 */
	private RelativeLayout rlSearch;

	/**
	 * 下拉刷新
	 */
	private PullToRefreshScrollView refresh_root;

	/**
	 * Its text is the keyword for every load; an empty box means no keyword filter.
	 */
	private EditText metSearch;

	/**
	 * Shown in place of the list and the batch bar whenever a load or delete leaves no rows.
	 */
	private LinearLayout llNoneData;

	/**
	 * Stays hidden until a cached advertisement with a non-empty picUrl is found.
	 */
	private RelativeLayout mrlAdvContainer;
	private ImageView mivAdvImg;
	/**
	 * Cached advertisements of radsType 2; a click on the container opens the first one.
	 */
	private List<AccountAdv> mAdvs;

	/**
	 * Gate for doRefresh: it is cleared when a server request starts and set again only by refresh
	 * once the throttle has passed, so the load-then-refresh cycle runs once per pass.
	 */
	private boolean refreshFlag = true;

	/** 底部的一排批量操作按钮*/
	private LinearLayout llCancel; //取消正在批量删除
	private LinearLayout llDel; // 删除条目
	private LinearLayout llChecked; // 全选
	private LinearLayout llEdit; // 编辑按钮
	private LinearLayout llBatchOperate; // 底部批量操作按钮的容器

	/**
	 * Kept in a field so its own button listeners can check whether it is showing and dismiss it.
	 */
	private MyCommonDialog dialogBatchDelete = null;

	private ImageView ivChecked;
	private TextView tvChecked;
	/**
	 * Long-press menu, built on first use in showDialog and reused for later items.
	 */
	private Dialog dialog;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			type = intent.getIntExtra("type", 0);
			loadData(type);
			// The server refresh still goes through the timestamp throttle, so within REFRESH_TIME
			// of the last action it only ends the pull animation.
			refresh(refresh_root,false);
		}
	};

	/**
	 * Ignores the message content and runs the throttled refresh; it receives the delayed message
	 * from onActivityResult.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			refresh(refresh_root,false);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clazz_jxhdinfo, null);
		// getArguments must not be null here, so the fragment has to be built with arguments, as
		// newInstance does.
		clazzId = getArguments().getLong("classId");
		// The key grows from the prefix to a per-class key before any read or write of the
		// timestamp.
		SP_NO_REFRESH_KEY = SP_NO_REFRESH_KEY+clazzId;
		// Registered here and unregistered in onDestroy. A broadcast's "type" extra becomes the
		// list filter, applied at once and to later loads; without it the filter falls back to 0,
		// all types.
		getActivity().registerReceiver(receiver, new IntentFilter(RECEIVER_QUERY_JXHD));

		rlSearch = (RelativeLayout)view.findViewById(R.id.rlSearch);
		rlSearch.setOnClickListener(this);

		//搜索框
		metSearch = (EditText)view.findViewById(R.id.class_info_et_search);
		metSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the IME search action and a hardware Enter reload the list; returning true
				// consumes every editor action, including those that do nothing.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					loadData(type);
				}
				return true;
			}
		});

		metSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit reloads at once; loadData hands the previous task to
				// Utilities.cancelTask before the new one runs with the new text.
				loadData(type);
			}
		});

		//刷新
		refresh_root = (PullToRefreshScrollView)view.findViewById(R.id.refresh_root);
		refresh_root.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pulling goes through the throttle in refresh, never straight to the server.
				refresh(refreshView,false);
			}
		});

		llNoneData = (LinearLayout)view.findViewById(R.id.llNoneData);

		//列表
		list = (ListView)view.findViewById(R.id.list);
		//适配器
		adapter = new ClazzJxhdInfoAdapter(context);
		// The adapter is told whether the user is a teacher, the same role test used by the
		// queries and the delete type flag.
		adapter.setSendOrReceive(isTeacher());
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// In batch mode long-press does nothing; returning true keeps the press from
					// also counting as a click.
					if(!adapter.isShowChecked()){
						showDialog(adapter.getItem(position),position);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// swichBatchDelete hides llEdit in batch mode, so a visible llEdit means normal
				// mode and the click opens the detail page; otherwise the click toggles the row's
				// checkbox.
				if(llEdit.getVisibility() == View.VISIBLE) {

					String h5Type = "";
					HashMap<String, String> params = new HashMap<String, String>();

					JXBean item = adapter.getItem(position);

					// Detail page type: messageState "0" gives "2", any other state gives "1".
					// Replies (type 6) are always "1", since doRefresh stores them with state "0".
					if (item.getMessageState().equals("0")) {
						h5Type = "2";
					} else {
						h5Type = "1";
					}

					if (item.getSmsMessageType().equals("6")) {
						h5Type = "1";
					}

					params.put("messageId", String.valueOf(item.getId()));
					params.put("smsMessageType", item.getSmsMessageType());
					params.put("type", h5Type);
					// Receive time reduced to year and month by Utils.getFormatDate_yyyyMM.
					params.put("time", Utils.getFormatDate_yyyyMM(item.getRecvTime()));
					params.put("studentId", item.getRecvuserid());

					String title = null;

					String UMEngId = "";

					// Title and analytics event follow smsMessageType; a type outside 2, 4, 6, 14
					// and 16 leaves the title null and the event id empty.
					if ("2".equals(item.getSmsMessageType())) {
						title = "通知详情";
						UMEngId = "HomeSHNotification";
					} else if ("4".equals(item.getSmsMessageType())) {
						title = "成绩详情";
						UMEngId = "HomeSHResult";
					} else if ("6".equals(item.getSmsMessageType())) {
						title = "回复详情";
						UMEngId = "HomeSHReply";
					} else if ("14".equals(item.getSmsMessageType())) {
						title = "作业详情";
						UMEngId = "HomeSHHomework";
					} else if ("16".equals(item.getSmsMessageType())) {
						title = "课件详情";
						UMEngId = "HomeSHCourseware";
					}

					Intent intent;

					// The parameter map is passed through Common.h5_Des3 and loaded from
					// Consts.H5_JxhdDetailUrlAddress with a JxhdJavaScript bridge.
					intent = NewWebViewActivity.getIntent(
							context,
							title,
							Consts.H5_JxhdDetailUrlAddress,
							true,
							Common.h5_Des3(params),
							new JxhdJavaScript(),
							UMEngId);
					intent.putExtra("forWhat", 10004);
					intent.putExtra("id", "" + item.getId());
					startActivity(intent);


					// Recording this moment makes refresh skip the server for the next
					// REFRESH_TIME, for example on return from the detail page.
					SharedPreferences.Editor editor = mApp.getSp().edit();
					editor.putLong(SP_NO_REFRESH_KEY, System.currentTimeMillis());
					editor.commit();

					// The read flag is saved to the table, and the class tab told (UpdateSmsTask).
					new UpdateSmsTask(position).execute();

				}else{
					JXBean item = adapter.getItem(position);
					item.checked = !item.checked;
					adapter.notifyDataSetChanged();
					// Brings the select-all label and icon in line with the new checked state.
					onCheckedChanged();
				}
			}
		});

		//广告位
		mrlAdvContainer = (RelativeLayout) view.findViewById(R.id.class_contain_rl_float_adv);
		mivAdvImg = (ImageView) view.findViewById(R.id.class_contain_iv_float_adv);
		view.findViewById(R.id.class_contain_iv_float_adv_close).setOnClickListener(this);
		mrlAdvContainer.setOnClickListener(this);
		// The advertisement is only requested while isClassAdvShow is true; the close button sets
		// it to false, so later views of this fragment skip the request.
		SharedPreferences sp = getActivity().getSharedPreferences("float_adv_config_sp_name", Context.MODE_PRIVATE);
		boolean isShowFloatAdv = sp.getBoolean("isClassAdvShow", false);
		if (isShowFloatAdv) {
			getRollAdsfromServer(2);
		}

		llChecked = (LinearLayout)view.findViewById(R.id.llChecked);
		llDel = (LinearLayout)view.findViewById(R.id.llDel);
		llCancel = (LinearLayout)view.findViewById(R.id.llCancel);
		llEdit = (LinearLayout)view.findViewById(R.id.llEdit);
		llBatchOperate = (LinearLayout)view.findViewById(R.id.llBatchOperate);
		llChecked.setOnClickListener(this);
		llDel.setOnClickListener(this);
		llCancel.setOnClickListener(this);
		llEdit.setOnClickListener(this);
		ivChecked = (ImageView)view.findViewById(R.id.ivChecked);
		tvChecked = (TextView)view.findViewById(R.id.tvChecked);

		// The first load reads the local table, and its onPostExecute starts the first server
		// refresh because refreshFlag starts true.
		loadData(type);
		return view;
	}

	/**
	 * The gap is now minus the stored timestamp; a key never written reads as 0, which makes the
	 * gap the whole epoch time. Only a gap above REFRESH_TIME re-arms refreshFlag and calls the
	 * server; otherwise the pull animation simply ends.
	 */
	private void refresh(PullToRefreshBase<ScrollView> refreshView,boolean isShowDialog){
		try {
			long time1 = mApp.getSp().getLong(SP_NO_REFRESH_KEY, 0);
			long time2 = System.currentTimeMillis();
			long time = time2 - time1;
			LogUtils.d(TAG + "time=:" + time);
			if (time > Consts.REFRESH_TIME) {
				// Re-arming here is the only way, besides the initial value, that doRefresh can
				// run again.
				refreshFlag = true;
				doRefresh(refreshView,isShowDialog);
			} else {
				refreshView.onRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces this class's locally stored messages with the server's copy, then reloads the list
	 * from the table.
	 */
	private void doRefresh(final PullToRefreshBase<ScrollView> refreshView ,boolean isShowDialog) {
		if (refreshFlag) {
			refreshFlag = false;
			// queryRange is chosen per class and role ("0" teacher, "1" parent) and sent to the
			// server; a value of 1 also narrows the local delete to the current month.
			final int queryRange = JXInfoUtil.getJxInfoQueryRange(getActivity(),""+clazzId,isTeacher()?"0":"1");
			final HashMap<String, String> params = new HashMap<>();
			params.put("commandtype", "classroomMessage");
			params.put("queryRange", ""+queryRange);
			params.put("classroomId", "" + clazzId);
			if(isShowDialog) {
				// Only the empty-list path asks for a blocking progress dialog; a refresh behind a
				// filled list runs quietly.
				ProgressDialogUtils.showProgressDialog("", context, false);
			}
			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_CLASSROOMMESSAGE
					, Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					ProgressDialogUtils.dismissProgressBar();
					// A ret of 0 means success; any other value is handed to
					// StatusUtils.handleStatus and the table is left as it was.
					if (response.optInt("ret") == 0) {
						try {
							List<JXBean> list = JXBean.parseFromJson(
									response.optJSONArray("data"), "");

							if(list != null){

								DataHelper helper = getDBHelper();
								// Same five message types the list shows under filter 0.
								Object[] objects = new Object[]{2,4,6,14,16};

								DeleteBuilder<JXBean,Integer> db = helper
										.getJXBeanDao().deleteBuilder();
								db.where().in("smsMessageType",objects).and().eq("classroomId",clazzId);
								// With queryRange 1 the delete is rebuilt with a recvTime prefix
								// of the current year and month. If building it throws, the
								// broader class-wide delete built above is kept.
								if(queryRange == 1){
									try {
										Calendar calendar = Calendar.getInstance();
										// Calendar.MONTH counts from 0, so month index 2 becomes 3
										// and is padded to "03", giving a prefix such as year +
										// "-03" for the LIKE match.
										int month = calendar.get(Calendar.MONTH) + 1;
										String time = calendar.get(Calendar.YEAR) + "-"+(month<10? "0" + month:month);
										db = helper
												.getJXBeanDao().deleteBuilder();
										db.where().in("smsMessageType",objects).and().eq("classroomId",clazzId).and().like("recvTime", time + "%");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Deleting before the inserts means rows the server no longer
								// returns within the range disappear from the list.
								db.delete();


								for (int i = 0; i < list.size(); i++) {
									try {

										JXBean item  = list.get(i);
										// Replies are stored with messageState "0" before insert,
										// which the detail click later reads when choosing the
										// page type.
										if(item.getSmsMessageType().equals("6")){
											item.setMessageState("0");
										}

										// Each insert has its own try, so a failing row is skipped
										// and the rest are still stored.
										helper.getJXBeanDao().create(item);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// The reload's onPostExecute calls doRefresh again, but
								// refreshFlag is false by now, so no second request is sent.
								loadData(type);
								refreshView.onRefreshComplete();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// Server-reported failures are passed to StatusUtils, and the pull
						// animation is still ended below.
						StatusUtils.handleStatus(response, context);
					}
					refreshView.onRefreshComplete();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					// Network or parse errors close any progress dialog and end the pull before
					// StatusUtils reports them.
					ProgressDialogUtils.dismissProgressBar();
					refreshView.onRefreshComplete();
					StatusUtils.handleError(arg0, context);
				}
			});
			// Queued under TAG, like every request in this fragment.
			BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
		}
	}

	/**
	 * 加载数据
	 */
	public void loadData(int type) {
		// Only the newest task is meant to fill the list; the keyword is read from the search box
		// at call time.
		Utilities.cancelTask(taskJxhdInfo);
		taskJxhdInfo = new TaskJxhdInfo(TextUtils.isEmpty(metSearch.getText().toString())?"":metSearch.getText().toString());
		taskJxhdInfo.execute(type);
	}

	@Override
	public void onDestroy() {
		Utilities.cancelTask(taskJxhdInfo);
		// Pairs with the registerReceiver call in onCreateView.
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Stores the id under "classId", the key onCreateView reads.
	 */
	public static ClazzJxhdInfoFragment newInstance(long classId){
		ClazzJxhdInfoFragment fragment = new ClazzJxhdInfoFragment();
		Bundle args = new Bundle();
		args.putLong("classId",classId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// One listener serves the search bar, the advertisement, its close button and the four
		// batch-mode buttons.
		switch (v.getId()) {
			case R.id.rlSearch://点击搜索
				intent = new Intent(getActivity(), SearchJxhdInfoActivity.class);
				intent.putExtra("clazzId",clazzId);
				intent.putExtra("isSms",false);
				startActivityForResult(intent, REQUEST_CODE_SEARCH);
				break;
			case R.id.class_contain_rl_float_adv: //点击跳转到广告页
				// The container is only made visible after mAdvs has at least one entry, so the
				// first element exists when it can be clicked.
				NewWebViewActivity.actionStart(context, mAdvs.get(0).title, mAdvs.get(0).actionUrl, mAdvs.get(0).monitorParam == 1, Common.h5_Des3(), "AdvertisementSuspensionEnter");
				break;
			case R.id.class_contain_iv_float_adv_close: //点击关闭按钮
				// Hides the advertisement now and turns off the flag checked in onCreateView.
				mrlAdvContainer.setVisibility(View.GONE);
				SharedPreferences sp = getActivity().getSharedPreferences("float_adv_config_sp_name", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isClassAdvShow", false);
				editor.commit();
				break;

			case R.id.llChecked:
				boolean checked;
				// The label text itself records the state: "全选" means select everything, and
				// anything else clears every check. onCheckedChanged keeps the label in step when
				// rows are toggled one by one.
				if(tvChecked.getText().toString().equals("全选")){
					ivChecked.setImageResource(R.drawable.batch_checked);
					tvChecked.setText("取消全选");
					checked = true;
				}else{
					ivChecked.setImageResource(R.drawable.batch_unchecked);
					tvChecked.setText("全选");
					checked = false;
				}
				adapter.setAllChecked(checked);
				break;

			case R.id.llDel:
				batchDelete();
				break;

			case R.id.llCancel:
				// Leaving batch mode also clears every checkbox, so stale checks do not carry into
				// the next batch session.
				swichBatchDelete(false);
				adapter.setAllChecked(false);
				break;
			case R.id.llEdit://编辑信息
				swichBatchDelete(true);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the dialog once. Visibility and listeners are reset on every call, so the edit and
	 * delete buttons always act on the item just long-pressed.
	 */
	public void showDialog(final JXBean jxBean, final int position){
		if(dialog == null){
			dialog = new Dialog(getActivity(),R.style.NoFrameDialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_class_jxhd_edit);
			dialog.setCanceledOnTouchOutside(true);

			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			window.setGravity(Gravity.CENTER);
			wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			window.setAttributes(wlp);
		}
		// Edit is hidden for parents and for results (4) and replies (6); for other types a
		// teacher gets it back, undoing any hiding from an earlier item.
		if(!isTeacher()) {
			dialog.getWindow().findViewById(R.id.tvEdit).setVisibility(View.GONE);
		}
		if(jxBean.getSmsMessageType().equals("4") || jxBean.getSmsMessageType().equals("6")){
			dialog.getWindow().findViewById(R.id.tvEdit).setVisibility(View.GONE);
		}else{
			//教师版增加对作业的编辑
			if(isTeacher()){
				dialog.getWindow().findViewById(R.id.tvEdit).setVisibility(View.VISIBLE);
			}
		}
		// Analytics and JxhdSendContainActivity use their own numbering: homework 14 becomes 1,
		// courseware 16 becomes 2 and notice 2 becomes 3; any other type opens nothing.
		dialog.getWindow().findViewById(R.id.tvEdit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				//编辑
				//类型分为作业1,课件2,通知3
				int type = 0;
				if(jxBean.getSmsMessageType().equals("14")){
					MobclickAgent.onEvent(getActivity(), "clickHomeXXTSentHomework");
					type = 1;
				}else if(jxBean.getSmsMessageType().equals("16")){
					MobclickAgent.onEvent(getActivity(), "clickHomeXXTSentCourseware");
					type = 2;
				}else  if(jxBean.getSmsMessageType().equals("2")){
					MobclickAgent.onEvent(getActivity(), "clickHomeXXTSentNotice");
					type = 3;
				}

				if(type != 0){
					JxhdSendContainActivity.actionStartEdit(context,
							type,
							""+jxBean.getId(),
							jxBean.getRecvTime(),
							jxBean.getShowTime());
				}
			}
		});

		dialog.getWindow().findViewById(R.id.tvDel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A confirmation step comes before the single delete; cancelling closes both
				// dialogs.
				final MyCommonDialog mDialog = new MyCommonDialog(context,"提示消息","您确定删除该记录？","取消","确定");
				mDialog.setCancelable(true);
				mDialog.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mDialog.isShowing()){
							mDialog.dismiss();
							dialog.dismiss();
						}
					}
				});
				mDialog.setOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mDialog.isShowing()){
							mDialog.dismiss();
							// The record is only deleted if the confirm dialog was still showing
							// when OK was pressed.
							deleteRecord(jxBean,position);
						}
						if(dialog.isShowing()){
							dialog.dismiss();
						}
					}
				});
				mDialog.show();
			}
		});

		// Calling it while the menu is open closes it instead of showing it again.
		if(dialog.isShowing()){
			dialog.dismiss();
		}else{
			dialog.show();
		}
	}

	/**
	 * Deletes one message on the server and, only after success, from the adapter and the local
	 * table.
	 */
	private void deleteRecord(final JXBean jxBean,final int position){

		String s = isTeacher()?"0":"1";
		// The type flag is "0" for a teacher and "1" for a parent, but replies (6) always send
		// "1".
		if(jxBean.getSmsMessageType().equals("6")){
			s = "1";
		}

		//type:  0  教师版   1   家长版，回复类消息记为1
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("commandtype", "deleteMessage");
		params.put("type", s);
		params.put("id", String.valueOf(jxBean.getId()));
		params.put("smsMessageType", jxBean.getSmsMessageType());
		// The server is given the receive month, reduced from the full timestamp by
		// Utils.yyyyMMddHHmmssToyyyyMM.
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(jxBean.getRecvTime()));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_DELETEMESSAGE,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.optInt("ret") == 0) {
					try {
						long id = jxBean.getId();
						// The adapter row is removed by id; if that leaves no rows, the empty view
						// replaces the list and the batch bar.
						adapter.removeItemById(id);
						adapter.notifyDataSetChanged();
						if(adapter.getCount() == 0){
							llNoneData.setVisibility(View.VISIBLE);
							list.setVisibility(View.GONE);
							llBatchOperate.setVisibility(View.GONE);
						}

						// Removing the stored row by id keeps a later local reload from showing
						// the deleted message again.
						DeleteBuilder<JXBean,Integer> db = ClazzJxhdInfoFragment.this.getDBHelper().getJXBeanDao().deleteBuilder();
						db.where().eq("id",id);
						db.delete();

						// The timestamp holds back the next server refresh for REFRESH_TIME after
						// the delete.
						SharedPreferences.Editor editor = mApp.getSp().edit();
						editor.putLong(SP_NO_REFRESH_KEY, System.currentTimeMillis());
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					StatusUtils.handleStatus(response, context);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// Errors only close a progress dialog if one is open and report through
				// StatusUtils; the row stays in place.
				ProgressDialogUtils.dismissProgressBar();
				StatusUtils.handleError(arg0, context);
			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			// A background thread waits REFRESH_TIME and then posts to handler, so a timestamp
			// written before the wait is by then about that old when refresh checks it.
			case VIEW_REFRESH:
				LogUtils.d(TAG + "onActivityResult refresh_root");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(Consts.REFRESH_TIME);
							handler.sendEmptyMessage(VIEW_REFRESH);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;

			case REQUEST_CODE_SEARCH:
				// A successful search screen result reloads the list with the current filter and
				// keyword.
				if (resultCode == Activity.RESULT_OK) {
					loadData(type);
				}
				break;

			default:
				break;
		}

	}
	/**
	 * 获取悬浮广告
	 */
	private void getRollAdsfromServer(final int radsType) {
		// Fetches advertisements of the given radsType, replaces the cached rows of that type and
		// shows the first cached one.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getRollAds");
		params.put("radsType", String.valueOf(radsType));
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_GETROLLADS,Request.Method.POST,params,true,new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject response) {
				if (response.optInt("ret") == 0) {
					List<AccountAdv> advlist = AccountAdv.parseFromJsonList(response.optJSONArray("advertisingList"));
					if (advlist != null && advlist.size() > 0) {
						try {
							// 清除radsType广告类型之前的缓存
							DeleteBuilder<AccountAdv ,Integer> deleteBuilder = mApp.mHelper.getAccountAdvDao().deleteBuilder();
							deleteBuilder.where().eq("radsType", radsType);
							deleteBuilder.delete();
							// 缓存新的广告数据
							for (int i = 0; i < advlist.size(); i++) {
								AccountAdv adv = advlist.get(i);
								mApp.mHelper.getAccountAdvDao().create(adv);
							}
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						// 从缓存中取广告并显示
						DataHelper helper = getDBHelper();
						try {
							QueryBuilder<AccountAdv, Integer> builder = helper.getAccountAdvDao().queryBuilder();
							// The cache is read back with radsType fixed at 2, the value this
							// fragment passes in.
							builder.where().eq("radsType",2);
							mAdvs = builder.query();
							if (mAdvs != null && mAdvs.size() > 0) {
								// Without a picture URL the container stays hidden, even if
								// advertisements were cached.
								if (!TextUtils.isEmpty(mAdvs.get(0).picUrl)) {
									mrlAdvContainer.setVisibility(View.VISIBLE);
									BaseApplication.getInstance().imageLoader.displayImage(mAdvs.get(0).picUrl,mivAdvImg,mApp.defaultOptionsPhoto2);
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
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
	 * Runs the local table query off the main thread, then updates the views and starts the server
	 * refresh that refreshFlag allows.
	 */
	private class TaskJxhdInfo extends AsyncTask<Integer, Void, Void>{

		private String keyWord;
		List<JXBean> datas = new ArrayList<JXBean>();

		public TaskJxhdInfo(String keyword){
			this.keyWord = keyword;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			try {
				DataHelper helper = ClazzJxhdInfoFragment.this.getDBHelper();
				QueryBuilder<JXBean,Integer> jxBuilder = helper.getJXBeanDao().queryBuilder();
				final int type = params[0];// 0:全部 -- 2,4,6,14,16 ；其它为单一的smsMessageType

				LogUtils.d(TAG + TAG + ":TYPE:" + type);
				// Filter 0 matches any of the five types with an IN clause; other filters match
				// one type.
				if(type == 0){
					Object[] objects = {2,4,6,14,16};
					if(TextUtils.isEmpty(keyWord)){
						// Without a keyword, teachers see rows with messageState "0" and parents
						// rows with "1".
						if(ClazzJxhdInfoFragment.this.isTeacher()){
							jxBuilder.where().eq("classroomId",""+ClazzJxhdInfoFragment.this.clazzId)
									.and().in("smsMessageType",objects)
									.and().eq("messageState","0");
						}else{
							jxBuilder.where().eq("classroomId",""+ClazzJxhdInfoFragment.this.clazzId)
									.and().in("smsMessageType",objects)
									.and().eq("messageState","1");
						}
					}else{
						if(ClazzJxhdInfoFragment.this.isTeacher()){
							// With a keyword, the class and type conditions are ANDed with an OR
							// of LIKE matches on content, receiver name, subject and show time,
							// each wrapped in % so the keyword may sit anywhere.
							Where<JXBean,Integer> where = jxBuilder.where();
							//set the criteria like you would a QueryBuilder
							where.and(
									where.and(
											where.eq("classroomId", "" + ClazzJxhdInfoFragment.this.clazzId),
											where.in("smsMessageType", objects)),
									where.or(
											where.like("messageContent", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%"),
											where.like("subjectName", "%" + keyWord + "%"),
											where.like("showTime", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%")));
						}else{
							Where<JXBean,Integer> where = jxBuilder.where();
							//set the criteria like you would a QueryBuilder
							where.and(
									where.and(
											where.eq("classroomId", "" + ClazzJxhdInfoFragment.this.clazzId),
											where.in("smsMessageType", objects),
											where.eq("messageState", "1")),
									where.or(
											where.like("messageContent", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%"),
											where.like("subjectName", "%" + keyWord + "%"),
											where.like("showTime", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%")));
						}
					}
				}else{
					if(TextUtils.isEmpty(keyWord)) {
						if (ClazzJxhdInfoFragment.this.isTeacher()) {
							jxBuilder.where().eq("classroomId", "" + ClazzJxhdInfoFragment.this.clazzId)
									.and().eq("smsMessageType", type)
									.and().eq("messageState","0");
						} else {
							jxBuilder.where().eq("classroomId", "" + ClazzJxhdInfoFragment.this.clazzId)
									.and().eq("smsMessageType", type)
									.and().eq("messageState","1");
						}
					}else{
						if(ClazzJxhdInfoFragment.this.isTeacher()){
							Where<JXBean,Integer> where = jxBuilder.where();
							//set the criteria like you would a QueryBuilder
							where.and(
									where.and(
											where.eq("classroomId", "" + ClazzJxhdInfoFragment.this.clazzId),
											where.in("smsMessageType", type)),
									where.or(
											where.like("messageContent", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%"),
											where.like("subjectName", "%" + keyWord + "%"),
											where.like("showTime", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%")));
						}else{
							Where<JXBean,Integer> where = jxBuilder.where();
							//set the criteria like you would a QueryBuilder
							where.and(
									where.and(
											where.eq("classroomId", "" + ClazzJxhdInfoFragment.this.clazzId),
											where.in("smsMessageType", type),
											where.eq("messageState","1")
												),
									where.or(
											where.like("messageContent", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%"),
											where.like("subjectName", "%"+keyWord+"%"),
											where.like("showTime", "%" + keyWord + "%"),
											where.like("recvUserName", "%" + keyWord + "%")));
						}
					}
				}

				datas.clear();
				// Newest first: showTime is sorted descending.
				datas = jxBuilder.orderBy("showTime",false).query();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// A query that threw leaves datas as the empty list; both outcomes end with a
			// doRefresh call, which only reaches the server while refreshFlag is set.
			if(datas != null){
				if(datas.size() > 0){
					llNoneData.setVisibility(View.GONE);
					list.setVisibility(View.VISIBLE);
					llBatchOperate.setVisibility(View.VISIBLE);

					adapter.setDataAndNotifyDataSetChanged(datas);
					Utilities.setListViewHeightBasedOnChildren(list);
					// Select-all label is recomputed because the new data may change whether every
					// row is checked.
					onCheckedChanged();
					doRefresh(refresh_root,false);

				}else{
					llNoneData.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);
					llBatchOperate.setVisibility(View.GONE);
					// An empty list asks doRefresh to show a progress dialog while it fetches.
					doRefresh(refresh_root,true);
				}
				super.onPostExecute(aVoid);
			}
		}
	}

	/**
	 * 把readFlag 改为 1，未读改为已读, 只改一条短信
	 */
	private class UpdateSmsTask extends AsyncTask<Void, Void, Boolean> {

		private int position;

		public UpdateSmsTask(int position){
			this.position = position;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// The item is looked up by the position captured at click time and changed in place,
			// so the adapter shows the new flag after the notify below.
			JXBean item = adapter.getItem(position);

			Boolean b = false;

			// An already-read item returns false, so nothing is saved, no timestamp is written and
			// no broadcast is sent.
			if (item.getReadFlag() == 1) {
				b = false;
			} else {
				DataHelper helper = getDBHelper();
				try {
					item.setReadFlag(1);
					helper.getJXBeanDao().createOrUpdate(item);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				b = true;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// After a change the list is redrawn, the refresh timestamp is written and
			// "broadcast_action_push_class_sms" goes out with isJxhdSms set.
			if (result) {
				adapter.notifyDataSetChanged();

				SharedPreferences.Editor editor = mApp.getSp().edit();
				editor.putLong(SP_NO_REFRESH_KEY, System.currentTimeMillis());
				editor.commit();

				Intent intent = new Intent("broadcast_action_push_class_sms");
				intent.putExtra("isJxhdSms", true);
				getActivity().sendBroadcast(intent);
			}
		}
	}

	/**
	 * 切换是否可以批量删除
	 * @param flag
	 */
	private void swichBatchDelete(boolean flag){

		// Batch mode shows select-all, delete and cancel, hides edit, turns off pull-to-refresh
		// and shows checkboxes; leaving restores all four and pull mode BOTH.
		if(flag){
			llChecked.setVisibility(View.VISIBLE);
			llDel.setVisibility(View.VISIBLE);
			llCancel.setVisibility(View.VISIBLE);
			llEdit.setVisibility(View.GONE);
			refresh_root.setMode(PullToRefreshBase.Mode.DISABLED);
			adapter.showChecked();
		}else{
			llChecked.setVisibility(View.GONE);
			llDel.setVisibility(View.GONE);
			llCancel.setVisibility(View.GONE);
			llEdit.setVisibility(View.VISIBLE);
			refresh_root.setMode(PullToRefreshBase.Mode.BOTH);
			adapter.hideChecked();
		}
	}

	//选中改变监听
	public void onCheckedChanged() {
		// Mirrors adapter.isAllChecked into the select-all icon and label, which the llChecked
		// click reads back.
		if(adapter.isAllChecked()){
			ivChecked.setImageResource(R.drawable.batch_checked);
			tvChecked.setText("取消全选");
		}else{
			ivChecked.setImageResource(R.drawable.batch_unchecked);
			tvChecked.setText("全选");
		}
	}
	/**批量删除*/
	private void batchDelete(){
		// Nothing checked gives a toast; otherwise a confirmation dialog leads to doBatchDelete.
		List<JXBean> checkedDatas = adapter.getCheckedDatas();
		if(checkedDatas.size() == 0){
			Toast.makeText(context, "请选择删除项", Toast.LENGTH_SHORT).show();
		}else{
			dialogBatchDelete = new MyCommonDialog(getActivity(),"提示消息","确定删除选择的信息？","取消","确定");
			dialogBatchDelete.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialogBatchDelete != null && dialogBatchDelete.isShowing()){
						dialogBatchDelete.dismiss();
					}
				}
			});
			dialogBatchDelete.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialogBatchDelete != null && dialogBatchDelete.isShowing()){
						dialogBatchDelete.dismiss();
						doBatchDelete();
					}
				}
			});
			dialogBatchDelete.show();
		}
	}

	/**
	 * Sends all checked rows in one batchDeleteMessage request as four parallel comma-joined
	 * lists, then removes them locally once the server agrees.
	 */
	private void doBatchDelete(){
		try {
			List<JXBean> checkedDatas = adapter.getCheckedDatas();
			String ids = "",smsMessageType = "",time = "",types = "";
			if (isTeacher()) {

			}
			// Each row adds one entry to every list in the same order, so checked rows with ids 5
			// and 9 give ids "5,9," before trimming; the type entry follows the same
			// teacher/parent/reply rule as deleteRecord.
			for (JXBean item : checkedDatas) {
				ids +=item.getId() +",";
				smsMessageType +=item.getSmsMessageType()+",";
				time +=Utils.yyyyMMddHHmmssToyyyyMM(item.getRecvTime())+",";
				String type = isTeacher() ? "0" : "1";
				if (item.getSmsMessageType().equals("6")) {
					type = "1";
				}
				types += type +",";
			}
			// An empty id list means nothing was checked, so no request is sent; otherwise the
			// trailing comma is cut from all four lists.
			if(!TextUtils.isEmpty(ids)) {
				ids = ids.substring(0, ids.length() - 1);
				smsMessageType = smsMessageType.substring(0, smsMessageType.length() - 1);
				time = time.substring(0, time.length() - 1);
				types = types.substring(0, types.length() - 1);

				LogUtils.d("批量删除时获取的ids:" +ids);
				LogUtils.d("批量删除时获取的smsMessageType:" +smsMessageType);
				LogUtils.d("批量删除时获取的time:" +time);
				LogUtils.d("批量删除时获取的types:" +types);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("commandtype", "batchDeleteMessage");
				params.put("type", types); // 0-教师版短信,1-家长版短信
				params.put("id", ids); // id
				params.put("smsMessageType", smsMessageType);
				params.put("time", time);
				// The progress dialog is closed in both the success and error listeners.
				ProgressDialogUtils.showProgressDialog("删除中", getActivity(), true);
				WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_BATCHDELETEMESSAGE,
						Request.Method.POST, params, true, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret") == 0) {
							try {
								// The checked rows are read again when the response arrives, and
								// each is deleted from the table by id.
								List<JXBean> checkedDatas = adapter.getCheckedDatas();
								List<JXBean> datas = adapter.getDatas();
								for (JXBean item : checkedDatas) {
									DeleteBuilder<JXBean,Integer> db = ClazzJxhdInfoFragment.this.getDBHelper().getJXBeanDao().deleteBuilder();
									db.where().eq("id",item.getId());
									db.delete();

									for(int i = 0;i < datas.size();i++) {
										JXBean jxBean = datas.get(i);
										// Only the first adapter row with a matching id is
										// removed, and the inner loop stops there because removal
										// shifts the later indexes.
										if (jxBean.getId() == item.getId()) {
											adapter.removeItem(i);

											break;
										}
									}
								}
								// The remaining data is pushed back into the adapter, or the empty
								// view is shown when nothing is left.
								datas = adapter.getDatas();
								if (datas.size() > 0) {

									llNoneData.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
									llBatchOperate.setVisibility(View.VISIBLE);
									adapter.setDataAndNotifyDataSetChanged(datas);
									Utilities.setListViewHeightBasedOnChildren(list);
									onCheckedChanged();

								} else {
									llNoneData.setVisibility(View.VISIBLE);
									list.setVisibility(View.GONE);
									llBatchOperate.setVisibility(View.GONE);
								}
								// Batch mode ends after a successful delete, restoring
								// pull-to-refresh and the edit button.
								swichBatchDelete(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
