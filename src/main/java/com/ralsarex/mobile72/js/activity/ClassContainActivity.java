package com.ralsarex.mobile72.js.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.Subject;
import com.ralsarex.mobile72.js.data.SubjectForClass;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.fragment.BanjiquanFragment;
import com.ralsarex.mobile72.js.fragment.ClazzJxhdInfoFragment;
import com.ralsarex.mobile72.js.fragment.ClazzMemberFragment;
import com.ralsarex.mobile72.js.fragment.CloudDiskFragment;
import com.ralsarex.mobile72.js.utils.SharedPreferencesUtils;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.sz.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ClassContainActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = ClassContainActivity.class.getSimpleName();
    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private long classId = 0;
    private ClassRoom classroom = null;
    private BanjiquanFragment banjiquanFragment;
    private ClazzJxhdInfoFragment clazzJxhdInfoFragment;
    private ClazzMemberFragment clazzMemberFragment;
    private CloudDiskFragment cloudDiskFragment;

    private int pageCount = 3;

    private ImageView tab2Unread;
    private ImageView tab3Unread;

    private TextView tab1, tab2, tab3, tab4;

    private ImageView ivRightAdd;

    public static final String BROADCAST_ACTION_NEW_SHUOSHUO = "broadcast_action_new_shuoshuo";
    public static final String BROAD_FOR_WHAT = "broad_for_what";
    public static final int BROAD_FOR_BANJIQUAN = 0;
    public static final int BROAD_FOR_MEMEBER = 1;
    private TextView tvSet;
    private Dialog dialog;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_contain);
        classId = getIntent().getLongExtra("classid", 0);
        try {
            DataHelper dbHelper = getDBHelper();
            List<ClassRoom> data = dbHelper.getClassRoomData().queryBuilder()
                    .where().eq("id", classId).query();
            if (null != data && data.size() > 0) {
                classroom = data.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        if (classroom == null) {
            finish();
            return;
        }
        String title = classroom.getClassroomNickName();
        if (TextUtils.isEmpty(title)) {
            title = classroom.getName();
            if (TextUtils.isEmpty(title)) {
                title = "";
            } else if (title.length() > 12) {
                title = title.substring(0, 12) + "...";
            }
        } else if (title.length() > 12) {
            title = title.substring(0, 12) + "...";
        }
        setTitle(title);
        initView();
        clazzJxhdInfoFragment = ClazzJxhdInfoFragment.newInstance(classId);
        banjiquanFragment = BanjiquanFragment.newInstance(classId);
        clazzMemberFragment = ClazzMemberFragment.newInstance(classId);
        clickTab(tab1);
        if (getIntent().hasExtra("index")) {
            int index = getIntent().getIntExtra("index", 0);
            try {
                switch (index) {
                case 0:
                    clickTab(tab1);
                    mViewPager.setCurrentItem(0);
                    break;
                case 1:
                    clickTab(tab2);
                    mViewPager.setCurrentItem(1);
                    break;
                case 2:
                    if (clazzMemberFragment == null) {
                        clazzMemberFragment = ClazzMemberFragment
                                .newInstance(classId);
                    }
                    if (tab3Unread.getVisibility() == View.VISIBLE) {
                        SharedPreferences.Editor ed = mPreferences.edit();
                        ed.putInt("class_reply_" + classId, 0);
                        ed.commit();
                        tab3Unread.setVisibility(View.GONE);
                        Intent pushIntent = new Intent(
                                "broadcast_action_push_class_sms");
                        pushIntent.putExtra("isJxhdSms", true);
                        sendBroadcast(pushIntent);
                    }
                    clickTab(tab3);
                    mViewPager.setCurrentItem(2);
                    break;
                case 3:
                    clickTab(tab4);
                    mViewPager.setCurrentItem(3);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                clickTab(tab1);
                mViewPager.setCurrentItem(0);
            }
        }
    }

    private SharedPreferences mPreferences;

    private void initView() {
        registerReceiver(mReceiver, new IntentFilter(
                BROADCAST_ACTION_NEW_SHUOSHUO));
        findViewById(R.id.back).setOnClickListener(this);
        tvSet = (TextView) findViewById(R.id.tvSet);
        tvSet.setOnClickListener(this);
        tvSet.setText("发言");
        tab2Unread = (ImageView) findViewById(R.id.tab2_unread);
        tab3Unread = (ImageView) findViewById(R.id.tab3_unread);

        tab1 = (TextView) findViewById(R.id.tab1);
        findViewById(R.id.linearLayout_tab1).setOnClickListener(this);

        tab2 = (TextView) findViewById(R.id.tab2);
        findViewById(R.id.linearLayout_tab2).setOnClickListener(this);

        tab3 = (TextView) findViewById(R.id.tab3);
        findViewById(R.id.linearLayout_tab3).setOnClickListener(this);

        tab4 = (TextView) findViewById(R.id.tab4);
        findViewById(R.id.linearLayout_tab4).setOnClickListener(this);
        findViewById(R.id.linearLayout_tab4).setVisibility(View.GONE);
        pageCount = 3;
        ivRightAdd = (ImageView) findViewById(R.id.ivRightAdd);
        ivRightAdd.setOnClickListener(this);

        mPreferences = BaseApplication.getInstance().getSharedPreferences(
                Consts.SHARED_NAME_BANJIQUAN_UNREAD, MODE_PRIVATE);
        if (mPreferences.getInt(classId + "", 0) == 1) {
            tab2Unread.setVisibility(View.VISIBLE);
        } else {
            tab2Unread.setVisibility(View.GONE);
        }

        if (mPreferences.getInt("class_reply_" + classId, 0) == 1) {
            tab3Unread.setVisibility(View.VISIBLE);
        } else {
            tab3Unread.setVisibility(View.GONE);
        }

        mViewPager = (ViewPager) findViewById(R.id.viewPager1);
        mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        mViewPager.setOffscreenPageLimit(4);
    }

    public static void actionStart(Context context, long classId) {
        Intent intent = new Intent(context, ClassContainActivity.class);
        intent.putExtra("classid", classId);
        context.startActivity(intent);
    }

    public static Intent getIntent(Context context, long classId, int index) {
        Intent intent = new Intent(context, ClassContainActivity.class);
        intent.putExtra("classid", classId);
        intent.putExtra("index", index);
        return intent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            if (tab2.isSelected()) {
                if (banjiquanFragment.goBack() == false)
                    finish();
            } else {
                finish();
            }
            break;
        case R.id.linearLayout_tab1:
            if (tab1.isSelected()) {
                showDialog();
            }
            MobclickAgent.onEvent(context, "clickHomeXXTClassMessage");
            clickTab(tab1);
            mViewPager.setCurrentItem(0);
            break;
        case R.id.linearLayout_tab2:
            MobclickAgent.onEvent(context, "clickHomeXXTClassMoment");
            if (banjiquanFragment == null) {
                banjiquanFragment = BanjiquanFragment.newInstance(classId);
            }
            clickTab(tab2);
            mViewPager.setCurrentItem(1);
            tab2Unread.setVisibility(View.GONE);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(classId + "", 0);
            editor.commit();
            break;
        case R.id.linearLayout_tab3:
            MobclickAgent.onEvent(context, "clickHomeXXTClassMember");
            if (clazzMemberFragment == null) {
                clazzMemberFragment = ClazzMemberFragment.newInstance(classId);
            }
            if (tab3Unread.getVisibility() == View.VISIBLE) {
                SharedPreferences.Editor ed = mPreferences.edit();
                ed.putInt("class_reply_" + classId, 0);
                ed.commit();
                tab3Unread.setVisibility(View.GONE);
                Intent pushIntent = new Intent(
                        "broadcast_action_push_class_sms");
                pushIntent.putExtra("isJxhdSms", true);
                sendBroadcast(pushIntent);
            }
            clickTab(tab3);
            mViewPager.setCurrentItem(2);
            break;
        case R.id.linearLayout_tab4:
            if (cloudDiskFragment == null) {
                cloudDiskFragment = CloudDiskFragment.newInstance(classId);
            }
            clickTab(tab4);
            mViewPager.setCurrentItem(3);
            break;
        case R.id.ivRightAdd:
            if (tab1.isSelected()) {
                SharedPreferencesUtils sp = new SharedPreferencesUtils(context,
                        getAccountName() + "_JXHD");
                sp.setObject("classId", classId);

                SharedPreferencesUtils spUtil = new SharedPreferencesUtils(
                        context, getAccountName() + "_" + classId + "_"
                                + "JXHD");
                List<Group> groups = spUtil.getObject(
                        "homework_receiver", ArrayList.class);
                if (groups == null || groups.size() == 0) {
                    // 保存接收人
                    groups = new ArrayList<Group>();
                    Group group = new Group();
                    group.setChecked(true);
                    group.setId(classId);
                    // 设置为班级空间群组名称
                    group.setName(classroom.getClassroomNickName());

                    group.setTaskid(classroom.getTaskid());
                    groups.add(group);
                    spUtil.setObject("homework_receiver", groups);
                }

                // 保存科目信息
                List<Subject> subjects = spUtil.getObject(
                        "homework_subject", ArrayList.class);
                if (subjects == null || subjects.size() == 0) {
                    subjects = new ArrayList<Subject>();
                    SubjectForClass tmp = classroom.getDefaultSubject();
                    if (tmp != null) {
                        Subject subject = new Subject();
                        subject.setId(Long.parseLong(tmp.id));
                        subject.setName(tmp.name);
                        subject.setChecked(true);
                        subjects.add(subject);
                        spUtil.setObject("homework_subject", subjects);
                    }
                }
                JxhdSendContainActivity.actionStart(context, 1);
            } else if (tab3.isSelected()) {
                Intent intent = new Intent(this, ClassSettingActivity.class);
                intent.putExtra("classid", classId);
                startActivityForResult(intent, 1002);
            }
            break;
        case R.id.tvSet:
            MobclickAgent.onEvent(context, "clickHomeXXTMomentSent");
            Intent wtIntent = new Intent(context, WriteTalkActivity.class);
            wtIntent.putExtra("classId", classId);
            startActivityForResult(wtIntent, 1001);
            break;
        default:
            break;
        }
    }

    private void clickTab(View v) {
        if (v.isSelected() == false) {
            tab1.setSelected(false);
            tab2.setSelected(false);
            tab3.setSelected(false);
            tab4.setSelected(false);
            v.setSelected(true);
        } else {
            if (banjiquanFragment != null) {
                banjiquanFragment.loadUrl();
            }
        }
        if (tab1.isSelected()) {
            AccountData account = BaseApplication.getInstance()
                    .getDefaultAccount();
            int userType = 0;
            if (null != account) {
                userType = account.getUserType();
            }
            if (classroom.getUserRole() == 0 || classroom.getUserRole() == 1
                    || userType > 3) {
                ivRightAdd.setVisibility(View.VISIBLE);
                ivRightAdd.setImageDrawable(getResources().getDrawable(
                        R.drawable.right_add));
            } else {
                ivRightAdd.setVisibility(View.GONE);
            }
        } else if (tab3.isSelected()) {
            if (classroom.getUserRole() == 0 || classroom.getUserRole() == 1
                    || classroom.getUserRole() == 2) {
                ivRightAdd.setVisibility(View.VISIBLE);
                ivRightAdd.setImageDrawable(getResources().getDrawable(
                        R.drawable.setting));
            } else {
                ivRightAdd.setVisibility(View.GONE);
            }
        } else {
            ivRightAdd.setVisibility(View.GONE);
        }
        if (tab2.isSelected()) {
            tvSet.setVisibility(View.VISIBLE);
        } else {
            tvSet.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
            case 0:
                this.finish();
                break;
            case 1:
                if (clazzJxhdInfoFragment != null) {
                    clazzJxhdInfoFragment.onActivityResult(requestCode,
                            resultCode, data);
                }
                break;
            case 1001:
                if (banjiquanFragment != null) {
                    banjiquanFragment.onResult();
                }
                break;
            case 1002:
                this.finish();
                break;
            default:
                break;
            }
        }
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                clickTab(tab1);
            } else if (position == 1) {
                clickTab(tab2);
            } else if (position == 2) {
                clickTab(tab3);
            } else if (position == 3) {
                clickTab(tab4);
            } else {
                clickTab(tab1);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment;
            if (0 == index) {
                if (clazzJxhdInfoFragment == null) {
                    clazzJxhdInfoFragment = ClazzJxhdInfoFragment
                            .newInstance(classId);
                }
                fragment = clazzJxhdInfoFragment;
            } else if (1 == index) {
                if (banjiquanFragment == null) {
                    banjiquanFragment = BanjiquanFragment.newInstance(classId);
                }
                fragment = banjiquanFragment;
            } else if (2 == index) {
                if (clazzMemberFragment == null) {
                    clazzMemberFragment = ClazzMemberFragment
                            .newInstance(classId);
                }
                fragment = clazzMemberFragment;
            } else if (3 == index) {
                if (cloudDiskFragment == null) {
                    cloudDiskFragment = CloudDiskFragment
                            .newInstance(classId);
                }
                fragment = cloudDiskFragment;
            } else {
                if (clazzJxhdInfoFragment == null) {
                    clazzJxhdInfoFragment = ClazzJxhdInfoFragment
                            .newInstance(classId);
                }
                fragment = clazzJxhdInfoFragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    public void showDialog() {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.NoFrameDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_jxhd_menu);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.y = Utils.dp2px(context, 78);
            wlp.x = Utils.dp2px(context, 10);
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
        }

        dialog.getWindow().findViewById(R.id.ll_all)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "RECEIVER_QUERY_JXHD");
                        intent.putExtra("type", 0);
                        sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });
        dialog.getWindow().findViewById(R.id.ll_zuoye)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "RECEIVER_QUERY_JXHD");
                        intent.putExtra("type", 14);
                        sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });

        dialog.getWindow().findViewById(R.id.ll_kejian)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "RECEIVER_QUERY_JXHD");
                        intent.putExtra("type", 16);
                        sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });

        dialog.getWindow().findViewById(R.id.ll_tongzhi)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "RECEIVER_QUERY_JXHD");
                        intent.putExtra("type", 2);
                        sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });

        dialog.getWindow().findViewById(R.id.ll_chengji)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "RECEIVER_QUERY_JXHD");
                        intent.putExtra("type", 4);
                        sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });

        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int what = intent.getIntExtra(BROAD_FOR_WHAT, -1);
            if (what == BROAD_FOR_BANJIQUAN) {
                if (!tab2.isSelected()) {
                    if (mPreferences.getInt(classId + "", 0) == 1) {
                        tab2Unread.setVisibility(View.VISIBLE);
                    } else {
                        tab2Unread.setVisibility(View.GONE);
                    }
                } else {
                    if (banjiquanFragment != null)
                        banjiquanFragment.onResult();
                }
            } else if (what == BROAD_FOR_MEMEBER) {
                if (!tab3.isSelected()) {
                    if (mPreferences.getInt("class_reply_"
                            + classId, 0) == 1) {
                        tab3Unread.setVisibility(View.VISIBLE);
                    } else {
                        tab3Unread.setVisibility(View.GONE);
                    }
                } else {
                    if (clazzMemberFragment != null) {
                        clazzMemberFragment.refresh();
                        SharedPreferences.Editor ed = mPreferences.edit();
                        ed.putInt("class_reply_" + classId, 0);
                        ed.commit();
                        Intent pushIntent = new Intent(
                                "broadcast_action_push_class_sms");
                        pushIntent.putExtra("isJxhdSms", true);
                        sendBroadcast(pushIntent);
                    }
                }
            }

            // A class rename arrives with receiverType 1 and the class id as groupId
            int type = intent.getIntExtra("receiverType", -1);
            String groupId = (intent.getStringExtra("groupId") == null) ? ""
                    : intent.getStringExtra("groupId");
            if (type == 1 && groupId.equals(classId + "")) {
                String title = intent.getStringExtra("RECEIVER_UPDATE_TITLE");
                classroom.setClassroomNickName(title);
                if (TextUtils.isEmpty(title)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "";
                    } else if (title.length() > 12) {
                        title = title.substring(0, 12) + "...";
                    }
                } else if (title.length() > 12) {
                    title = title.substring(0, 12) + "...";
                }
                setTitle(title);
            }
        }
    };
}
