/*
 * Shows a campus contact directory as an expandable list with one group per school row stored in
 * the local database. onCreate wires up the list, a search button and a letter bar, then
 * fetchSchools loads the schools and starts one background contact query per school for the
 * current account. Each non-empty result is passed to a second task that indexes the first child
 * position of every category label. Every school sends exactly one completion message to
 * finishHandler, which counts them and refreshes the list once all schools are done; the letter
 * bar then jumps using those indexes.
 */
package com.ralsarex.mobile72.js.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.adapter.SchContactAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.SchoolData;
import com.ralsarex.mobile72.js.data.http.ApplyFriendBean;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.widget.QuickAlphabeticBar;
import com.ralsarex.mobile72.sz.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolContactActivity extends BaseActivity {

    private static final String TAG = SchoolContactActivity.class.getSimpleName();
    private List<ApplyFriendBean> mData;

    private ExpandableListView receiverListView;
    private SchContactAdapter mAdapter;
    private TextView mEmpty;
    private List<Contact> mContact;

    private QuickAlphabeticBar qbSchcontacts;
    /**
     * Keyed by school name; each inner map goes from category label to the child position of that
     * label's first contact. Two schools with the same name share one entry, and the school
     * processed last wins.
     */
    private Map<String, HashMap<String, Integer>> quickSearchMap = new HashMap<String, HashMap<String, Integer>>();

    /**
     * The adapter receives this same list, so contacts later set on its elements appear after
     * notifyDataSetChanged.
     */
    private List<SchoolData> schoolDatas = new ArrayList<SchoolData>();

    /**
     * Resolved once, when the activity object is constructed and before onCreate runs; if it is
     * null, fetchSchools only dismisses the dialog and loads nothing.
     */
    private AccountData account = getCurAccount();

    /**
     * Index of the group most recently expanded, kept by the expand listener and read by the
     * letter bar.
     */
    private int expendGp = 0;

    /**
     * Number of schools fully processed. With three schools, the third completion message makes
     * this equal schoolDatas.size() and triggers the refresh.
     */
    private long curSchCount = 0;
    private final int SCH_FINISH_BUILD = 1;
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed on every message, not only the last one.
            ProgressDialogUtils.dismissProgressBar();
            // Only SCH_FINISH_BUILD advances the count; any other message still dismisses the
            // dialog and re-runs the check.
            if (SCH_FINISH_BUILD == msg.what) {
                curSchCount++;
            }

            // refresh the list once every school has been processed
            if (curSchCount == schoolDatas.size()) {
                mAdapter.notifyDataSetChanged();

                if (mAdapter.isEmpty()) {
                    mEmpty.setVisibility(View.VISIBLE);
                } else {
                    mEmpty.setVisibility(View.GONE);
                    // expand first node
                    receiverListView.expandGroup(0);
                    // expandGroup fires onGroupExpand, which already sets expendGp to 0 and
                    // collapses the other groups; this line sets the same value again.
                    expendGp = 0;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schcontact);

        setTitle("校园通讯录");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.search_btn);
        searchLayout.setVisibility(View.VISIBLE);
        searchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LocalSearchResultActivity.actionStart(context, 2);
            }
        });

        mData = new ArrayList<ApplyFriendBean>();

        receiverListView = (ExpandableListView) findViewById(android.R.id.list);
        receiverListView.setGroupIndicator(null);
        mAdapter = new SchContactAdapter(this, imageLoader, schoolDatas);
        receiverListView.setAdapter(mAdapter);
        receiverListView.setDivider(null);
        mEmpty = ((TextView) findViewById(android.R.id.empty));
        mEmpty.setText("查无数据");

        // expandableListView监听
        receiverListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Together with the loop below, this keeps at most one group open, so expendGp
                // always names the only group that can be expanded.
                expendGp = groupPosition;
                // 展开被选的group时，收缩之前已经展开的group
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        receiverListView.collapseGroup(i);
                    }
                }
            }
        });

        // item监听
        receiverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                LogUtils.i("onItemClick, arg2=" + arg2 + "　arg3＝" + arg3);
            }
        });

        qbSchcontacts = (QuickAlphabeticBar) findViewById(R.id.qbSchcontacts);
        qbSchcontacts.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {

            @Override
            public void onItemClick(String s) {
                // Acts only when the tracked group is open. childPos defaults to 0 when the letter
                // has no entry. For example, with the map {A:0, B:3}, tapping B selects child 3
                // and tapping Z selects the first child.
                if (receiverListView.isGroupExpanded(expendGp)) {
                    if (expendGp >= 0 && expendGp < schoolDatas.size()) {
                        String selectSchName = schoolDatas.get(expendGp)
                                .getSchoolName();
                        int childPos = 0;
                        if (quickSearchMap.containsKey(selectSchName)) {
                            if (quickSearchMap.get(selectSchName).containsKey(s)) {
                                childPos = (Integer) quickSearchMap.get(
                                        selectSchName).get(s);
                            }
                        }

                        receiverListView
                                .setSelectedChild(expendGp, childPos, true);
                    } else {
                        LogUtils.d("invalid expand pos!!");
                    }
                } else {
                    LogUtils.i("---> no group expand!");
                }
            }
        });

        // Passing true shows the progress dialog, which finishHandler dismisses later.
        fetchSchools(true);
    }

    /**
     * Appends the query results to schoolDatas without clearing it first, then starts one contact
     * task per school. The dialog is dismissed directly only when there is no account, no school,
     * or a database error.
     */
    private void fetchSchools(boolean refresh) {
        if (refresh) {
            ProgressDialogUtils.showProgressDialog("", this, true);
        }
        if (account == null) {
            ProgressDialogUtils.dismissProgressBar();
            return;
        }

        try {
            QueryBuilder<SchoolData, Integer> contactBuilder = getDBHelper()
                    .getSchoolData().queryBuilder();
            List<SchoolData> lst1 = contactBuilder.query();

            schoolDatas.addAll(lst1);

            if (schoolDatas.size() > 0) {
                for (SchoolData sch : schoolDatas) {
                    LogUtils.i("--->for school " + sch.getSchoolName());
                    // Tasks may finish in any order; finishHandler only counts them, so the order
                    // does not matter.
                    new GetSchoolContact(account.getLoginname(), sch)
                            .execute();
                }
            } else {
                T.showShort(this, R.string.noschool);
                ProgressDialogUtils.dismissProgressBar();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            ProgressDialogUtils.dismissProgressBar();
        }
    }

    /**
     * Loads the contacts of a single school in the background and passes them on to be indexed.
     */
    private class GetSchoolContact extends
            AsyncTask<Void, Void, List<Contact>> {

        String curaccount;
        SchoolData school;
        String schName;

        public GetSchoolContact(String acct, SchoolData sch) {
            curaccount = acct;
            school = sch;
            if (sch != null)
                schName = sch.getSchoolName();

            LogUtils.i("--->GetSchoolContact schName " + schName);
        }

        @Override
        protected List<Contact> doInBackground(Void... params) {
            LogUtils.i("--->get school " + schName + " contact..");

            List<Contact> contactList = new ArrayList<Contact>();
            try {
                QueryBuilder<Contact, Integer> contactBuilder = getDBHelper()
                        .getContactData().queryBuilder();
                // Selects contacts for this login with usertype "2" and this school name, sorted
                // ascending by sortKey. The sort matters because ReBuildQuickMap expects equal
                // category labels to be adjacent.
                contactBuilder
                        .orderBy("sortKey", true)
                        .where()
                        .eq("loginName", curaccount)
                        .and().eq("usertype", "2").and()
                        .eq("schoolName", schName);
                contactList = contactBuilder.query();

            } catch (SQLException e) {
                // On failure the empty list is returned, and onPostExecute treats it as "no
                // contact".
                e.printStackTrace();
            }

            return contactList;
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            // Both branches lead to exactly one completion message: one directly and the other
            // through ReBuildQuickMap, so curSchCount can still reach the school count.
            if (result != null && result.size() > 0 && school != null) {
                school.setSchContact(result);
                // The contact list is stored on the shared SchoolData before indexing, so the
                // adapter sees it once the final refresh happens.
                new ReBuildQuickMap(schName).execute(school.getSchContact());
            } else {
                LogUtils.e("---> school has no contact!");
                finishHandler.sendEmptyMessage(SCH_FINISH_BUILD);
            }
        }
    }

    /**
     * Logs the name and id of each school, and logs an error instead when the list is null or
     * empty.
     */
    private void dspSchlData(final List<SchoolData> list, String tag) {
        if (list == null || list.size() <= 0) {
            LogUtils.e("dspSchlData, list is null or empty, list=" + list);
            return;
        }

        for (SchoolData sch : list) {
            LogUtils.e("---> school name=" + sch.getSchoolName() + " Id="
                    + sch.getSchoolId() + " tag=" + tag);
        }
    }

    /**
     * Builds the letter-to-position map for one school off the UI thread and stores it into
     * quickSearchMap on the UI thread.
     */
    private class ReBuildQuickMap extends
            AsyncTask<List<Contact>, Void, HashMap<String, Integer>> {

        private String schName;

        public ReBuildQuickMap(String name) {
            schName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, Integer> doInBackground(
                List<Contact>... arg0) {
            List<Contact> lstContact = arg0[0];
            HashMap<String, Integer> result = new HashMap<String, Integer>();

            LogUtils.i("RemakeQuickMap, contact len=" + lstContact.size()
                    + " SCHOOL NAME=" + schName);

            Contact lastItem = null;
            // Records the index at which each label's run begins. For example, labels A, A, B, C,
            // C give {A:0, B:2, C:3}. If a label reappears later, its later start index overwrites
            // the earlier one.
            for (int i = 0; i < lstContact.size(); i++) {
                Contact currentItem = lstContact.get(i);

                // 当不需要检查首次比较，或者当前一个字母首次出现
                if (i == 0
                        || (lastItem != null && !lastItem.getCategoryLabel()
                                .equals(currentItem.getCategoryLabel()))) {
                    result.put(currentItem.getCategoryLabel(), i);
                }

                lastItem = currentItem;
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, Integer> result) {
            // The map is created at field initialization, so this branch only guards against it
            // having been cleared to null.
            if (quickSearchMap == null) {
                quickSearchMap = new HashMap<String, HashMap<String, Integer>>();
            }
            quickSearchMap.put(schName, result);
            // The map is stored before signalling, so the last school's index exists by the time
            // the refresh is triggered.
            finishHandler.sendEmptyMessage(SCH_FINISH_BUILD);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels pending application-level requests that were tagged with this class's simple
        // name.
        BaseApplication.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }

    /**
     * Logs the name and phone of each contact in the given list.
     */
    private void dspSchlContact(final List<Contact> list, String tag) {
        for (Contact sch : list) {
            LogUtils.e("---> contact name=" + sch.getName() + " phone="
                    + sch.getPhone() + " tag=" + tag);
        }
    }
}
