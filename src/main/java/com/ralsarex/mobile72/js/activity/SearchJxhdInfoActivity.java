/*
 * Searches the locally cached class messages, or office SMS records, for a typed keyword, and
 * lists the matches. onCreate reads the mode from the intent extras. search() then starts
 * TaskSearch, which builds an ORMLite query on the JXBean table in the background, and
 * onPostExecute fills the shared adapter with the results. Tapping a row opens its detail page in
 * a web view. A long press opens a reused dialog to edit the record or delete it. A delete goes to
 * the server first, then removes the row from the adapter and the local cache and sends
 * broadcasts, including the one this activity's own receiver listens for to search again.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.adapter.ClazzJxhdInfoAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs in one of two modes: office SMS when the isSms extra is true, otherwise class messages for
 * the class given by the clazzId extra.
 */
public class SearchJxhdInfoActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = SearchJxhdInfoActivity.class.getSimpleName();

    /**
     * Stays 0 when no clazzId extra is given, which onCreate accepts only in SMS mode.
     */
    private long clazzId = 0;

    private Button btnSearch;
    private EditText etInput;
    private TextView tvDel;

    private LinearLayout llNoneData;
    private LinearLayout llResult;
    private ListView list;

    private ClazzJxhdInfoAdapter adapter;
    /**
     * Replaced wholesale by each TaskSearch query on a background thread, then read on the UI
     * thread in onPostExecute.
     */
    List<JXBean> datas = new ArrayList<JXBean>();
    /**
     * Selects the query filters, the detail URL and title, and the edit screen used for a record.
     */
    private boolean isSms = false;

    /**
     * Built on the first long press and kept for later ones; showDialog attaches new click
     * listeners each time so they act on the row pressed last.
     */
    private Dialog dialog;

    private boolean isResultOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchjxhdinfo);
        isSms = getIntent().getBooleanExtra("isSms", false);
        clazzId = getIntent().getLongExtra("clazzId", 0);
        // finish() does not end onCreate, so initView and registerReceiver still run; this keeps
        // the unregisterReceiver call in onDestroy paired with a registration.
        if(!isSms && clazzId == 0){
            Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
        }
        initView();
        // Any broadcast with this action reruns search() with the current input, including the one
        // deleteRecord sends after a successful delete.
        registerReceiver(receiver, new IntentFilter("broadcast_action_push_class_sms"));
    }

    private void initView(){
        findViewById(R.id.back).setOnClickListener(this);
        tvDel = (TextView) findViewById(R.id.tv_del);
        tvDel.setOnClickListener(this);
        etInput = (EditText) findViewById(R.id.search_input);
        etInput.addTextChangedListener(textWatcher);
        btnSearch = (Button) findViewById(R.id.search_btn);
        btnSearch.setOnClickListener(this);
        llNoneData = (LinearLayout) findViewById(R.id.llNoneData);
        llResult = (LinearLayout) findViewById(R.id.llResult);
        list = (ListView) findViewById(R.id.list);
        adapter = new ClazzJxhdInfoAdapter(context);
        // A teacher's list shows sent records, matching the messageState 0 filter in TaskSearch;
        // other users see received records (messageState 1).
        if(isTeacher()){
            adapter.setSendOrReceive(true);
        }else{
            adapter.setSendOrReceive(false);
        }
        list.setAdapter(adapter);

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialog(adapter.getItem(position), position);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        // 点击的item
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                HashMap<String, String> hashMap = new HashMap<>();
                JXBean item = adapter.getItem(position);
                hashMap.put("messageId", String.valueOf(item.getId()));
                hashMap.put("smsMessageType", item.getSmsMessageType());
                // The detail page gets type "2" for a record one sent (messageState "0") and "1"
                // otherwise. The map is passed through Common.h5_Des3 before being handed to the web view.
                hashMap.put("type", "0".equals(item.getMessageState()) ? "2" : "1");
                // The detail page gets the receive time reduced to a year-month value.
                hashMap.put("time", Utils.getFormatDate_yyyyMM(item.getRecvTime()));
                hashMap.put("studentId", item.getRecvuserid());
                hashMap.put("classId",String.valueOf(item.getClassroomId()));

                // title stays null for any type other than 2, 4, 14 or 16; in SMS mode it is
                // replaced by the fixed office title anyway.
                String title = null;
                String className = "";
                if("2".equals(item.getSmsMessageType())){
                    title = "通知详情";
                    className = "HomeSHNotification";
                }else if("4".equals(item.getSmsMessageType())){
                    title = "成绩详情";
                    className = "HomeSHResult";
                }else if("14".equals(item.getSmsMessageType())){
                    title = "作业详情";
                    className = "HomeSHHomework";
                }else if("16".equals(item.getSmsMessageType())){
                    title = "课件详情";
                    className = "HomeSHCourseware";
                }
                // The choice between office and class detail is made only by isSms; the record's
                // own type picks the title and page name only in class mode.
                Intent intent = NewWebViewActivity.getIntent(
                        context, isSms ? "办公短信详情" : title,
                        isSms ? Consts.H5_OfficeMessageDetailUrlAddress : Consts.H5_JxhdDetailUrlAddress, true,
                        Common.h5_Des3(hashMap),new JxhdJavaScript(),isSms ? "OfficeMessageDetail" : className);
                // forWhat tells the web view which of the two modes opened it: 10013 for office
                // SMS, 10004 for class messages.
                intent.putExtra("forWhat", isSms ? 10013 : 10004);
                intent.putExtra("id", "" + item.getId());
                startActivity(intent);
                // Marks the search as having opened a record, for whichever activity started this
                // one for a result.
                setResult(RESULT_OK);
            }
        });
    }

    /**
     * Opens class-message mode; clazzId must be non-zero, or onCreate closes the screen with an
     * error toast.
     */
    public static void actionStart(Context context, long clazzId){
        Intent intent = new Intent(context,
                SearchJxhdInfoActivity.class);
        intent.putExtra("clazzId", clazzId);
        context.startActivity(intent);
    }

    /**
     * Opens office SMS mode; passing false here leaves clazzId at 0, so onCreate rejects it.
     */
    public static void actionStart(Context context, boolean isSms){
        Intent intent = new Intent(context,
                SearchJxhdInfoActivity.class);
        intent.putExtra("isSms", isSms);
        context.startActivity(intent);
    }

    public void search(){
        String input = etInput.getText().toString();
        // Empty input only shows a toast; the list and panels keep whatever the last search left.
        if(StringUtils.isEmpty(input)){
            Toast.makeText(context, "请输入搜索内容", Toast.LENGTH_SHORT).show();
        }else {
            // The previous search task goes to Utilities.cancelTask before a new one starts, so a
            // newer search can begin while an older one is still in flight.
            Utilities.cancelTask(taskSearch);
            taskSearch = new TaskSearch();
            taskSearch.execute(input);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the box holds text.
            if(s.toString().length()>0){
                tvDel.setVisibility(View.VISIBLE);
            }else{
                tvDel.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.search_btn:
                search();
                break;
            case R.id.tv_del:
                // Setting empty text also fires afterTextChanged, which hides the button as well;
                // the explicit hide below gives the same result.
                etInput.setText("");
                tvDel.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The running search task goes to Utilities.cancelTask before teardown; the receiver
        // registered in onCreate is removed after super.onDestroy.
        Utilities.cancelTask(taskSearch);
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Acts as a toggle: a call while the dialog is showing dismisses it, otherwise it shows it.
     */
    public void showDialog(final JXBean jxBean, final int position){
        if(dialog==null){
            dialog = new Dialog(context, R.style.NoFrameDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_class_jxhd_edit);
            dialog.setCanceledOnTouchOutside(true);
            Window window ;
            window = dialog.getWindow();
            android.view.WindowManager.LayoutParams wlp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
        }

        dialog.getWindow().findViewById(R.id.tvEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!isSms) {
                    // A class message opens its own editor: homework 1, courseware 2, notice 3.
                    int type = "14".equals(jxBean.getSmsMessageType()) ? 1 : "16".equals(jxBean.getSmsMessageType()) ? 2
                            : "2".equals(jxBean.getSmsMessageType()) ? 3 : 0;
                    if (type != 0) {
                        JxhdSendContainActivity.actionStartEdit(context, type, "" + jxBean.getId(), jxBean.getRecvTime(), jxBean.getShowTime());
                    }
                    return;
                }
                // In SMS mode the office send screen gets "2" for messageState "0" and "1"
                // otherwise, the same rule the detail page uses.
                JxhdOfficeSmsSendActivity.actionStart(context, jxBean.getId()+"", jxBean.getRecvTime(), jxBean.getMessageState().equals("0") ? "2" : "1");
            }
        });
        dialog.getWindow().findViewById(R.id.tvDel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting always asks for confirmation in a second dialog; only its OK button
                // reaches deleteRecord.
                final MyCommonDialog mDialog = new MyCommonDialog(context,"提示消息","您确定删除该记录？","取消","确定");
                mDialog.setCancelable(true);
                mDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                });
                mDialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                            // The delete request is sent only if the confirmation dialog was still
                            // showing, so one showing of the dialog triggers at most one request.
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

        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    /**
     * Asks the server to delete the message first. Only after it reports success are the adapter
     * row and the cached database row removed, so a failed request leaves local data unchanged.
     */
    private void deleteRecord(final JXBean jxBean, final int position){
        HashMap<String, String> params = new HashMap<>();
        params.put("commandtype", "deleteMessage");
        // The server gets the raw messageState here, unlike the detail page, which maps it to "1"
        // or "2".
        params.put("type", jxBean.getMessageState());
        params.put("id", String.valueOf(jxBean.getId()));
        params.put("smsMessageType", jxBean.getSmsMessageType());
        // The receive time is reduced from yyyyMMddHHmmss form to year and month.
        params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(jxBean.getRecvTime()));

        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_DELETEMESSAGE, 1, params, true, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // ret 0 means the server deleted the record; any other value is passed to
                // StatusUtils.handleStatus with the response.
                if(response.optInt("ret") == 0){
                    try {
                        // The id of the confirmed record selects the list row to remove and the
                        // cached row to delete.
                        long id = jxBean.getId();
                        adapter.removeItemById(id);
                        // The row is removed from the adapter before the cache delete, so the list
                        // updates even if the database step then throws.
                        adapter.notifyDataSetChanged();
                        // 删除本地数据缓存
                        DeleteBuilder<JXBean, Integer> deleteBuilder = getDBHelper().getJXBeanDao().deleteBuilder();
                        deleteBuilder.where().eq("id", id);
                        deleteBuilder.delete();
                        // This broadcast also reaches this activity's receiver, which reruns the
                        // search over the now-smaller cache.
                        Intent intent = new Intent("broadcast_action_push_class_sms");
                        intent.putExtra("isJxhdSms", true);
                        // 再刷新下首页推送数据
                        intent.putExtra("isFirstLoad", true);
                        sendBroadcast(intent);

                        // Sends a second broadcast with the action RECEIVER_QUERY_JXHD and type 0.
                        Intent updateHelperTab = new Intent("RECEIVER_QUERY_JXHD");
                        updateHelperTab.putExtra("type", 0);
                        sendBroadcast(updateHelperTab);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    StatusUtils.handleStatus(response, context);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                // On a network failure any progress bar is dismissed and the error is passed to
                // StatusUtils.handleError.
                ProgressDialogUtils.dismissProgressBar();
                StatusUtils.handleError(arg0, context);
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }


    private class UpdateSmsTask extends AsyncTask<Void, Void, Boolean> {
        private int position;

        public UpdateSmsTask(int position) {
            super();
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isNew = true;
            JXBean tmp = adapter.getItem(position);
            if((tmp.getReadFlag() == 1)){
                isNew = false;
            }else {
                DataHelper mHelper = getDBHelper();
                try {
                    tmp.setReadFlag(1);
                    mHelper.getJXBeanDao().createOrUpdate(tmp);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
            return isNew;
        }

        @Override
        protected void onPostExecute(Boolean isNew) {
            super.onPostExecute(isNew);
            if(isNew){
                adapter.notifyDataSetChanged();
                Intent intent = new Intent("broadcast_action_push_class_sms");
                intent.putExtra("isJxhdSms", true);
                sendBroadcast(intent);
            }
        }
    }

    private TaskSearch taskSearch;
    /**
     * Builds the query from the mode and the input, runs it off the UI thread, and shows the
     * result in onPostExecute.
     */
    private class TaskSearch extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                DataHelper mHelper = getDBHelper();
                QueryBuilder<JXBean, Integer> qbJxhd = mHelper.getJXBeanDao().queryBuilder();
                String input = params[0];
                if(isSms){
                    // SMS mode matches records with smsMessageType 1 whose content, receiver name,
                    // subject or show time contains the input. For example, the input "math"
                    // becomes the pattern "%math%".
                    Where<JXBean, Integer> where = qbJxhd.where();
                    where.and(
                            where.eq("smsMessageType", 1)
                            ,
                            where.or(
                                    where.like("messageContent", "%" + input + "%"),
                                    where.like("recvUserName", "%" + input + "%"),
                                    where.like("subjectName", "%" + input + "%"),
                                    where.like("showTime", "%" + input + "%"),
                                    where.like("recvUserName", "%" + input + "%")
                            )
                    );
                }else{

                    int smsState;
                    if(isTeacher()){
                        // A teacher searches messageState 0 (sent), matching the adapter's send
                        // mode set in initView; other users search state 1.
                        smsState = 0;
                    }else{
                        smsState = 1;
                    }

                    // The same four class message types that the detail page knows: notice 2,
                    // result 4, homework 14, courseware 16.
                    Object[] smsMessageTypes = {2, 4, 14, 16};
                    Where<JXBean, Integer> where = qbJxhd.where();
                    where.and(
                            where.and(where.eq("classroomId", "" + clazzId), where.in("smsMessageType", smsMessageTypes), where.eq("messageState", smsState)),
                            where.or(
                                    where.like("messageContent", "%" + input + "%"),
                                    where.like("recvUserName", "%" + input + "%"),
                                    where.like("subjectName", "%" + input + "%"),
                                    where.like("showTime", "%" + input + "%"),
                                    where.like("recvUserName", "%" + input + "%")
                            )
                    );
                }
                // Sorted ascending by readFlag, so rows whose flag is below 1 come before rows
                // marked 1.
                qbJxhd.orderBy("readFlag", true);
                // If the query throws, datas keeps the previous result, and onPostExecute shows
                // that list again.
                datas = qbJxhd.query();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(datas != null){
                // A search with no matches shows the empty panel and hides the list; the adapter
                // keeps its old rows behind it.
                if(datas.size()>0){
                    llNoneData.setVisibility(View.GONE);
                    llResult.setVisibility(View.VISIBLE);
                    adapter.setDataAndNotifyDataSetChanged(datas);
                }else {
                    llNoneData.setVisibility(View.VISIBLE);
                    llResult.setVisibility(View.GONE);
                }
                super.onPostExecute(result);
            }
        }
    };

    /**
     * Reruns the search whenever a new class SMS push or a delete is broadcast, so the results
     * stay current while the screen is open.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            search();
        }
    };

}
