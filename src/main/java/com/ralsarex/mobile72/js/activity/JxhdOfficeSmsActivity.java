/*
 * Shows office SMS messages cached in a local ORMLite table, split into an inbox tab and an outbox
 * tab, with keyword search, pull-to-refresh, a long-press edit/delete menu and a batch delete
 * mode. loadData runs TaskSmsInfo to query the local table and fill the adapter. The task's
 * completion then calls doRefresh, which fetches the list from the server, replaces the matching
 * cached rows and calls loadData again. The selected tab and the shared messageState field decide
 * which rows are queried, fetched and deleted. A timestamp in shared preferences and one flag per
 * tab limit how often the server is asked. Deletions go to the server first, and only a successful
 * reply updates the adapter and the local table.
 */
package com.ralsarex.mobile72.js.activity;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.ralsarex.mobile72.js.adapter.ClazzJxhdInfoAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.im.receiver.BootupReceiver;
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
 * 家校互动-办公短信
 */
public class JxhdOfficeSmsActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = JxhdOfficeSmsActivity.class.getSimpleName();

    /**
     * Holds the latest local query task, so loadData and onDestroy can cancel it before it
     * delivers stale rows.
     */
    private TaskSmsInfo taskSmsInfo;
    private PullToRefreshScrollView refresh_root;
    /**
     * Long-press action menu, built on first use in showDialog and then reused for every item.
     */
    private Dialog dialog;
    // 收件
    private Button btnReceive;
    // 发件
    private Button btnSend;
    private ImageView ivRightAdd;
    private ClazzJxhdInfoAdapter adapter;
    private ListView list;
    private EditText metSearch;
    private RelativeLayout rlSearch;
    private LinearLayout llNoneData;

    public final static String BROADCAST_JXHD_OFFICE_SMS = "broadcast_jxhd_office_sms";// 广播

    /**
     * Set by the tab buttons before loadData. It is the local query filter, and it also chooses
     * which cached rows a fresh server list replaces.
     */
    private String messageState = "1"; // 1:收件 0:发件
    // 用于控制请求网络的间隔
    private String SP_NO_REFRESH_KEY="officesms_no_refresh_key_";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jxhd_officesms);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, new IntentFilter(BROADCAST_JXHD_OFFICE_SMS));
        initView();
    }

    private void initView() {
        btnReceive = (Button) findViewById(R.id.btnReceive);
        btnReceive.setOnClickListener(this);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        // The inbox tab starts selected, matching the default messageState of "1".
        selectTab(btnReceive);

        findViewById(R.id.back).setOnClickListener(this);

        ivRightAdd = (ImageView) findViewById(R.id.ivRightAdd);
        ivRightAdd.setOnClickListener(this);

        rlSearch = (RelativeLayout) findViewById(R.id.rlSearch);
        rlSearch.setOnClickListener(this);
        metSearch = (EditText) findViewById(R.id.class_info_et_search);
        // The search key or Enter re-runs the local query, and returning true consumes the action.
        metSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    loadData();
                }
                return true;
            }
        });

        metSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Every edit re-queries the table. loadData cancels the previous task, so fast
                // typing leaves only the last keyword's result.
                loadData();
            }
        });

        llNoneData = (LinearLayout) findViewById(R.id.llNoneData);
        list = (ListView) findViewById(R.id.list);
        adapter = new ClazzJxhdInfoAdapter(context);
        list.setAdapter(adapter);

        refresh_root = (PullToRefreshScrollView) findViewById(R.id.refresh_root);
        refresh_root.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull goes through refresh's time gate, without the progress dialog.
                refresh(refreshView,false);
            }
        });

        //长点删除
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Long press is ignored while checkboxes are shown in batch mode.
                    if (!adapter.isShowChecked()) {
                        showDialog(adapter.getItem(position), position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        //跳转到详情
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // llEdit is hidden only in batch mode (see swichBatchDelete). So when it is
                // visible a tap opens the detail page; otherwise the tap toggles the row's check.
                if (llEdit.getVisibility() == View.VISIBLE) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    JXBean jxBean = adapter.getItem(position);
                    adapter.updateReadStatus(position);
                    hashMap.put("messageId", String.valueOf(jxBean.getId()));
                    hashMap.put("smsMessageType", String.valueOf(jxBean.getSmsMessageType()));
                    // 1 for inbox and 2 for outbox, the same coding as receiveType in doRefresh.
                    hashMap.put("type", btnReceive.isSelected() ? "1" : "2");
                    hashMap.put("time", Utils.getFormatDate_yyyyMM(jxBean.getRecvTime()));
                    String py = "OfficeMessageDetail";
                    Intent intent = NewWebViewActivity.getIntent(context, "办公短信详情", Consts.H5_OfficeMessageDetailUrlAddress, true,
                            Common.h5_Des3(hashMap), new JxhdJavaScript(), py);
                    intent.putExtra("forWhat", 10013);
                    intent.putExtra("id", jxBean.getId() + "");
                    startActivity(intent);

                    // Stamps the time so refresh skips the server for Consts.REFRESH_TIME after
                    // the user returns from the detail page.
                    SharedPreferences.Editor editor = mApp.getSp().edit();
                    editor.putLong(SP_NO_REFRESH_KEY, System.currentTimeMillis());
                    editor.commit();
                } else {
                    JXBean jxBean = adapter.getItem(position);
                    // Flips this row's check, then onCheckedChanged keeps the select-all label in
                    // step with the adapter.
                    jxBean.checked = jxBean.checked ? false : true;
                    adapter.notifyDataSetChanged();
                    onCheckedChanged();
                }
            }
        });

        // 批量删除
        llChecked = (LinearLayout) findViewById(R.id.llChecked);
        llDel = (LinearLayout) findViewById(R.id.llDel);
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        llEdit = (LinearLayout) findViewById(R.id.llEdit);
        llBatchOperate = (LinearLayout) findViewById(R.id.llBatchOperate);
        llChecked.setOnClickListener(this);
        llDel.setOnClickListener(this);
        llCancel.setOnClickListener(this);
        llEdit.setOnClickListener(this);
        ivChecked = (ImageView) findViewById(R.id.ivChecked);
        tvChecked = (TextView) findViewById(R.id.tvChecked);

        // First local load; its completion starts the first server fetch for the inbox.
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back://返回
                finish();
                break;
            case R.id.btnReceive://收件
                MobclickAgent.onEvent(context, "clickHomeOfficeInBox");
                // messageState must be set before loadData, because the background query reads the
                // field when it runs.
                selectTab(btnReceive);
                messageState = "1";
                adapter.setSendOrReceive(false);
                // The adapter is about to be filled with the other tab's rows, so the select-all
                // control goes back to unchecked.
                ivChecked.setImageResource(R.drawable.batch_unchecked);
                tvChecked.setText("全选");
                loadData();
                break;
            case R.id.btnSend://发件
                MobclickAgent.onEvent(context, "clickHomeOfficeOutBox");
                selectTab(btnSend);
                messageState = "0";
                adapter.setSendOrReceive(true);
                ivChecked.setImageResource(R.drawable.batch_unchecked);
                tvChecked.setText("全选");
                loadData();
                break;
            case R.id.ivRightAdd: // 发送
                JxhdOfficeSmsSendActivity.actionStart(context);
                break;
            case R.id.rlSearch://搜索
                SearchJxhdInfoActivity.actionStart(context,true);
                break;

            // 批量操作
            case R.id.llChecked:// 全选或取消全选
                boolean isChecked;
                // The label text itself is the select-all state: "全选" means nothing is
                // all-selected yet.
                if (tvChecked.getText().toString().equals("全选")) {
                    ivChecked.setImageResource(R.drawable.batch_checked);
                    tvChecked.setText("取消全选");
                    isChecked = true;
                } else {
                    ivChecked.setImageResource(R.drawable.batch_unchecked);
                    tvChecked.setText("全选");
                    isChecked = false;
                }
                adapter.setAllChecked(isChecked);
                break;
            case R.id.llDel:// 批量删除
                batchDelete();
                break;
            case R.id.llCancel:// 取消
                // Leaving batch mode also clears every check so no selection carries over.
                swichBatchDelete(false);
                adapter.setAllChecked(false);
                break;
            case R.id.llEdit:// 编辑
                swichBatchDelete(true);
                break;
            default:
                break;
        }
    }

    //切换tab
    private void selectTab(Button btn) {
        // Clears both tabs before highlighting one. btnReceive.isSelected() is read elsewhere as
        // the current tab, so exactly one tab must stay selected.
        btnReceive.setSelected(false);
        btnReceive.setTextColor(getResources().getColor(com.ralsarex.ui.R.color.white));
        btnSend.setSelected(false);
        btnSend.setTextColor(getResources().getColor(com.ralsarex.ui.R.color.white));
        btn.setSelected(true);
        btn.setTextColor(getResources().getColor(R.color.normal_text_blue));
    }

    private boolean receiveFlag = true;
    private boolean sendFlag = true;
    private void refresh(PullToRefreshBase<ScrollView> refreshView,boolean isShowDialog){
        // Example: with Consts.REFRESH_TIME at 60000 and the last stamp 20000 ms ago, time is
        // 20000, which is not greater, so only the pull indicator is stopped.
        long time1 = mApp.getSp().getLong(SP_NO_REFRESH_KEY,0);
        long time2 = System.currentTimeMillis();
        long time = time2 - time1;
        LogUtils.d(TAG + "time=:"+time);
        if(time>Consts.REFRESH_TIME){
            // Re-arms the guard flag of the current tab only, so doRefresh sends one request for
            // it.
            if(btnReceive.isSelected()){
                receiveFlag = true;
            }
            if(!btnReceive.isSelected()){
                sendFlag = true;
            }
            doRefresh(refreshView,isShowDialog);
        }else{
            refreshView.onRefreshComplete();
        }
    }

    private void doRefresh(final PullToRefreshBase<ScrollView> refreshView, final boolean isShowDialog) {
        // Each flag lets one request through and then blocks until refresh re-arms it. The server
        // reply calls loadData, whose completion calls doRefresh again, and without this guard
        // that cycle would repeat.
        if (btnReceive.isSelected()) {// 收件
            if (!receiveFlag) {
                return;
            } else {
                receiveFlag = false;
            }
        }
        if (!btnReceive.isSelected()) {// 发件
            if (!sendFlag) {
                return;
            } else {
                sendFlag = false;
            }
        }

        // The range comes from JXInfoUtil per tab. It is sent to the server, and a value of 1
        // narrows which cached rows are deleted below.
        final int queryRange = JXInfoUtil.getOfficeSmsQueryRange(this, btnReceive.isSelected() ? "1" : "0");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "getOfficeMessageList");
        // The server coding is 1 for inbox and 2 for outbox, while the local messageState uses 1
        // and 0.
        params.put("receiveType", btnReceive.isSelected() ? "1" : "2");//1:收件2:发件
        params.put("queryRange", queryRange + "");

        if (isShowDialog) {
            ProgressDialogUtils.showProgressDialog("", context, false);
        }

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_GETOFFICEMESSAGELIST, Request.Method.POST, params, true,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressDialogUtils.dismissProgressBar();
                        // ret 0 means success; any other code is handed to
                        // StatusUtils.handleStatus.
                        if (response.optInt("ret") == 0) {
                            try {
                                List<JXBean> list = JXBean.parseFromJson(response.optJSONArray("data"), "");
                                if (list != null) {
                                    DataHelper helper = getDBHelper();
                                    // Deletes cached office rows of this tab before inserting the
                                    // server list, so messages gone from the server also leave the
                                    // table.
                                    DeleteBuilder<JXBean, Integer> db = helper.getJXBeanDao().deleteBuilder();
                                    db.where().eq("smsMessageType", 1).and().eq("messageState", messageState);
                                    // For range 1, where() is called again and builds a new clause
                                    // that replaces the first one. It adds a recvTime prefix so
                                    // only the current month's rows are deleted. Month 3 is padded
                                    // to "03", giving the pattern year + "-03%".
                                    if (queryRange == 1) {
                                        try {
                                            Calendar c = Calendar.getInstance();
                                            int month = c.get(Calendar.MONTH) + 1;
                                            String month_str = c.get(Calendar.YEAR) + "-" + (month < 10 ? "0" + month : month);
                                            db.where().eq("smsMessageType", 1).and().eq("messageState", messageState).and().like("recvTime", month_str + "%");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    db.delete();
                                    for (int i = 0; i < list.size(); i++) {
                                        JXBean jxBean = list.get(i);
                                        // Forces type "1" so the inserted rows match the
                                        // smsMessageType filter in TaskSmsInfo.
                                        jxBean.setSmsMessageType("1");
                                        helper.getJXBeanDao().create(jxBean);
                                    }
                                    // Reloads from the table. The guard flag is already cleared,
                                    // so this reload's completion does not send another request.
                                    loadData();
                                    refreshView.onRefreshComplete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            StatusUtils.handleStatus(response, context);
                        }
                        // Runs on every path, including a non-zero ret or a null list, so the pull
                        // indicator always stops.
                        refreshView.onRefreshComplete();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                ProgressDialogUtils.dismissProgressBar();
                // On a network error the flag stays cleared, so nothing retries until refresh
                // re-arms it.
                refreshView.onRefreshComplete();
                StatusUtils.handleError(arg0, context);
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    public void loadData() {
        Utilities.cancelTask(taskSmsInfo);
        // An empty box gives "", which TaskSmsInfo treats as no filter.
        taskSmsInfo = new TaskSmsInfo(TextUtils.isEmpty(metSearch.getText().toString()) ? "" : metSearch.getText().toString());
        taskSmsInfo.execute();
    }

    // 查询办公短信
    private class TaskSmsInfo extends AsyncTask<Integer, Void, Void> {

        /**
         * Starts empty, so if the query throws, onPostExecute shows the no-data view.
         */
        List<JXBean> datas = new ArrayList<JXBean>();
        private String keywod;

        public TaskSmsInfo(String keyword) {
            keywod = keyword;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                DataHelper helper = getDBHelper();
                QueryBuilder<JXBean, Integer> jxBuilder = helper.getJXBeanDao().queryBuilder();
                if (TextUtils.isEmpty(keywod)) {
                    // No keyword: only office messages (type 1) of the current tab.
                    jxBuilder.where().eq("smsMessageType", 1).and().eq("messageState", messageState);
                } else {
                    // With a keyword the rows must be type 1 and in the current tab, and any
                    // listed column must contain the keyword. For example, "abc" becomes "%abc%",
                    // which matches anywhere in the text.
                    Where<JXBean, Integer> where = jxBuilder.where();
                    where.and(
                            where.and(where.eq("smsMessageType",1), where.eq("messageState",messageState)),
                            where.or(
                                    where.like("messageContent", "%"+keywod+"%"),
                                    where.like("recvUserName", "%" + keywod + "%"),
                                    where.like("subjectName", "%" + keywod + "%"),
                                    where.like("showTime", "%" + keywod + "%"),
                                    where.like("recvUserName", "%" + keywod + "%")));
                }
                // Newest first by showTime, with recvTime ordering rows that share a showTime.
                jxBuilder.orderBy("showTime", false);
                datas = jxBuilder.orderBy("recvTime", false).query();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Non-empty results show the list and start a silent server fetch. Empty results show
            // the no-data view and fetch with a progress dialog, since nothing else is on screen.
            if (datas != null) {
                if (datas.size() > 0) {
                    llNoneData.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    llBatchOperate.setVisibility(View.VISIBLE);
                    adapter.setDataAndNotifyDataSetChanged(datas);
                    // The list sits inside a scroll view, so its height is set from its children.
                    Utilities.setListViewHeightBasedOnChildren((ListView) list);
                    doRefresh(refresh_root, false);
                } else {
                    llNoneData.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    llBatchOperate.setVisibility(View.GONE);
                    doRefresh(refresh_root, true);
                }
                super.onPostExecute(result);
            }

        }
    }

    /**
     * Starts this screen from any context.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, JxhdOfficeSmsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1 with RESULT_OK, a background thread waits Consts.REFRESH_TIME and
        // then posts to handler, so refresh runs on the main thread after the gate interval.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    LogUtils.d(TAG + "onActivityResult refresh_root");
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(Consts.REFRESH_TIME);
                                        handler.sendEmptyMessage(1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any pending query and detaches the receiver registered in onCreate.
        Utilities.cancelTask(taskSmsInfo);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void showDialog(final JXBean jxBean, final int position) {
        // The dialog and its layout are built once; later calls only rebind listeners and toggle
        // visibility.
        if (dialog == null) {
            dialog = new Dialog(context, R.style.NoFrameDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_class_jxhd_edit);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
        }
        // Listeners are set again on every call so they capture this call's jxBean and position,
        // not those of the first long press.
        dialog.getWindow().findViewById(R.id.tvEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                JxhdOfficeSmsSendActivity.actionStartForEditAgain(context, jxBean.getId() + "",
                        jxBean.getRecvTime(), jxBean.getMessageState().equals("0") ? 2 : 1, jxBean.getShowTime());
            }
        });
        dialog.getWindow().findViewById(R.id.tvDel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MyCommonDialog mDialog = new MyCommonDialog(context, "提示消息", "您确定删除该记录？", "取消", "确定");
                mDialog.setCancelable(true);
                mDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                });
                mDialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                            // Deletes only if the confirm dialog was still showing, so a tap that
                            // arrives after dismissal does nothing.
                            deleteRecord(jxBean, position);
                        }
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                mDialog.show();
            }
        });

        // A second call while the menu is open closes it instead of showing it again.
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    private void deleteRecord(final JXBean jxBean, final int position) {
        // Single delete: the server is told the tab (1 inbox, 0 outbox), the id, the type, and the
        // receive time reduced by Utils to year and month.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "deleteMessage");
        params.put("type", btnReceive.isSelected() ? "1" : "0");//0 1
        params.put("id", String.valueOf(jxBean.getId()));
        params.put("smsMessageType", jxBean.getSmsMessageType());
        params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(jxBean.getRecvTime()));

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_DELETEMESSAGE, Request.Method.POST, params, true,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optInt("ret") == 0) {
                            try {
                                // Stamps the time so a pull right after a delete does not refetch
                                // from the server.
                                SharedPreferences.Editor editor = mApp.getSp().edit();
                                editor.putLong(SP_NO_REFRESH_KEY, System.currentTimeMillis());
                                editor.commit();
                                // The confirmed record's id selects the adapter row to remove and
                                // the local DB row to delete, so the cache agrees with the list.
                                adapter.removeItemById(jxBean.getId());
                                adapter.notifyDataSetChanged();
                                // Removing the last row switches to the no-data view and hides the
                                // batch bar.
                                if (adapter.getCount() == 0) {
                                    llNoneData.setVisibility(View.VISIBLE);
                                    list.setVisibility(View.GONE);
                                    llBatchOperate.setVisibility(View.GONE);
                                }
                                DataHelper helper = getDBHelper();
                                DeleteBuilder<JXBean, Integer> db = helper.getJXBeanDao().deleteBuilder();
                                db.where().eq("id", jxBean.getId() + "");
                                db.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            StatusUtils.handleStatus(response, JxhdOfficeSmsActivity.this.context);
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
     * Marks one adapter row as read. It returns false when readFlag is already 1, so onPostExecute
     * does nothing in that case.
     */
    private class UpdateSmsTask extends AsyncTask<Void, Void, Boolean> {

        private int position;

        public UpdateSmsTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JXBean jxBean = adapter.getItem(position);
            boolean b = true;
            if (jxBean.getReadFlag() == 1) {
                b = false;
            } else {
                DataHelper helper = getDBHelper();
                try {
                    // createOrUpdate writes the bean back with readFlag 1.
                    jxBean.setReadFlag(1);
                    helper.getJXBeanDao().createOrUpdate(jxBean);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Reloads with the current keyword, stamps the time, then broadcasts with
                // isOfficeSms set so other listeners can react to the read change.
                new TaskSmsInfo(TextUtils.isEmpty(metSearch.getText().toString()) ? "" : metSearch.getText().toString()).execute();

                SharedPreferences.Editor editor = mApp.getSp().edit();
                editor.putLong(SP_NO_REFRESH_KEY, System.currentTimeMillis());
                editor.commit();

                Intent intent = new Intent("broadcast_action_push_class_sms");
                intent.putExtra("isOfficeSms", true);
                sendBroadcast(intent);
            }
        }
    }


    /**
     * Any BROADCAST_JXHD_OFFICE_SMS broadcast goes through refresh's time gate without a dialog.
     */
    private BroadcastReceiver receiver = new BootupReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh(refresh_root, false);
        }
    };

    /**
     * Created on the main thread with the activity, so handleMessage runs there; the message
     * content is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refresh(refresh_root, false);
        }
    };

    // 批量操作**********************************************************
    private MyCommonDialog dialogBatchDelete;
    private ImageView ivChecked;
    private TextView tvChecked;
    private LinearLayout llChecked, llDel, llCancel, llEdit, llBatchOperate;

    /**
     * Edit mode shows the select, delete and cancel controls and turns pull-to-refresh off while
     * rows are checked. Cancel hides them and sets the mode back to BOTH.
     */
    private void swichBatchDelete(boolean isShow) {
        if (isShow) {// 编辑
            llChecked.setVisibility(View.VISIBLE);
            llDel.setVisibility(View.VISIBLE);
            llCancel.setVisibility(View.VISIBLE);
            llEdit.setVisibility(View.GONE);

            // 下拉刷新控件
            refresh_root.setMode(PullToRefreshBase.Mode.DISABLED);
            // 显示view的勾选框,checkbox
            adapter.showChecked();
        } else {// 取消
            llChecked.setVisibility(View.GONE);
            llDel.setVisibility(View.GONE);
            llCancel.setVisibility(View.GONE);
            llEdit.setVisibility(View.VISIBLE);

            // 下拉刷新控件
            refresh_root.setMode(PullToRefreshBase.Mode.BOTH);
            // 隐藏view的勾选框,checkbox
            adapter.hideChecked();
        }
    }

    /***
     * 根据是否全选来操作
     */
    public void onCheckedChanged() {
        // Called after each single toggle, so the label flips to "取消全选" only when the adapter
        // reports every row checked.
        if (adapter.isAllChecked()) {
            ivChecked.setImageResource(R.drawable.batch_checked);
            tvChecked.setText("取消全选");
        } else {
            ivChecked.setImageResource(R.drawable.batch_unchecked);
            tvChecked.setText("全选");
        }
    }


    /**
     * 批量删除
     */
    private void batchDelete() {
        // An empty selection shows a toast; otherwise the user confirms before doBatchDelete runs.
        List<JXBean> datas = adapter.getCheckedDatas();
        if (datas.size() == 0) {
            Toast.makeText(context, "请选择删除项", Toast.LENGTH_SHORT).show();
        } else {
            dialogBatchDelete = new MyCommonDialog(this, "提示消息", "确定删除选择的信息？", "取消", "确定");
            dialogBatchDelete.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogBatchDelete != null && dialogBatchDelete.isShowing()) {
                        dialogBatchDelete.dismiss();
                    }
                }
            });
            dialogBatchDelete.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isShowing check makes the confirm button act once per dialog.
                    if (dialogBatchDelete != null && dialogBatchDelete.isShowing()) {
                        dialogBatchDelete.dismiss();
                        doBatchDelete();
                    }
                }
            });
            dialogBatchDelete.show();
        }
    }

    //具体的批量删除逻辑
    private void doBatchDelete() {
        try {
            // Builds parallel comma-separated lists, one entry per checked bean. For example,
            // inbox rows with ids 5 and 9 give ids "5,9" and types "1,1".
            List<JXBean> datas = adapter.getCheckedDatas();
            String ids = "";
            String smsMessageType = "";
            String time = "";
            String types = "";
            String type = btnReceive.isSelected() ? "1" : "0";
            for (JXBean jxBean : datas) {
                ids += jxBean.getId() + ",";
                smsMessageType += jxBean.getSmsMessageType() + ",";
                time += Utils.yyyyMMddHHmmssToyyyyMM(jxBean.getRecvTime()) + ",";
                types += type + ",";
            }

            // Guards the substring calls below, which would fail on an empty string.
            if (TextUtils.isEmpty(ids)) {
                return;
            }

            // Each loop step appended a trailing comma; this cuts the last one from each list.
            ids = ids.substring(0, ids.length() - 1);
            smsMessageType = smsMessageType.substring(0, smsMessageType.length() - 1);
            time = time.substring(0, time.length() - 1);
            types = types.substring(0, types.length() - 1);
            LogUtils.d("批量删除时获取的ids:" + ids);
            LogUtils.d("批量删除时获取的smsMessageType:" + smsMessageType);
            LogUtils.d("批量删除时获取的time:" + time);
            LogUtils.d("批量删除时获取的types:" + types);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("commandtype", "batchDeleteMessage");
            params.put("type", types);//0 1
            params.put("id", ids);
            params.put("smsMessageType", smsMessageType);
            params.put("time", time);
            ProgressDialogUtils.showProgressDialog("删除中", this, true);
            WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_BATCHDELETEMESSAGE, Request.Method.POST, params, true,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            ProgressDialogUtils.dismissProgressBar();
                            if (response.optInt("ret") == 0) {
                                try {
                                    // The checked rows are read again when the reply arrives, then
                                    // each is removed from the adapter by id and from the local
                                    // table.
                                    List<JXBean> datas = adapter.getCheckedDatas(); //选中的数据
                                    List<JXBean> alldatas = adapter.getDatas(); //适配器中的所有数据
                                    for (JXBean jxBean : datas) {
                                        for (int i = 0; i < alldatas.size(); i++) {
                                            JXBean jxBean1 = alldatas.get(i);
                                            if (jxBean1.getId() == jxBean.getId()) {
                                                adapter.removeItem(i);
                                                break;
                                            }
                                        }
                                        // The local row is deleted by id even if no adapter row
                                        // matched it.
                                        DeleteBuilder<JXBean, Integer> db = getDBHelper().getJXBeanDao().deleteBuilder();
                                        db.where().eq("id", jxBean.getId() + "");
                                        db.delete();
                                    }
                                    List<JXBean> afterDatas = adapter.getDatas(); //移除后新的适配适数据
                                    if (afterDatas.size() > 0) {
                                        llNoneData.setVisibility(View.GONE);
                                        list.setVisibility(View.VISIBLE);
                                        llBatchOperate.setVisibility(View.VISIBLE);
                                        // Resets the adapter with the remaining rows, resizes the
                                        // list and re-syncs the select-all label.
                                        adapter.setDataAndNotifyDataSetChanged(afterDatas);
                                        Utilities.setListViewHeightBasedOnChildren((ListView) list);
                                        onCheckedChanged();
                                    } else {
                                        llNoneData.setVisibility(View.VISIBLE);
                                        list.setVisibility(View.GONE);
                                        llBatchOperate.setVisibility(View.GONE);
                                    }
                                    // A successful batch delete always ends batch mode, whether or
                                    // not rows remain.
                                    swichBatchDelete(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                StatusUtils.handleStatus(response, JxhdOfficeSmsActivity.this.context);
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
        } catch (Exception e) {
            // Any exception while building the lists or the request is only logged, and no request
            // is sent.
            e.printStackTrace();
        }
    }
}
