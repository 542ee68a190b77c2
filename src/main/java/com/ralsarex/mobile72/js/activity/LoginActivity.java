/*
 * Runs the sign-in screen, where a user logs in with a password or an SMS code and then moves on
 * to the next screen. A verification code can be filled in automatically from the SMS inbox
 * observer or from the broadcast listener. The Login calls receive startActivityHandle and report
 * back to it through message codes. One code sets off a check for plugin updates, which can lead
 * to downloads and to installing APKs through VirtualCore before MainActivity opens. The needAlarm
 * flag is cleared whenever the activity leaves for a known reason, so onPause warns the user and
 * starts AlarmService only when something else covers the screen.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.droidplugin.demo.ApkItem;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.Login;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.PackagePlugin;
import com.ralsarex.mobile72.js.data.ShareProperty;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.im.FileHelper;
import com.ralsarex.mobile72.js.receiver.SMSBroadcastReceiver;
import com.ralsarex.mobile72.js.receiver.SmsObserver;
import com.ralsarex.mobile72.js.service.AlarmService;
import com.ralsarex.mobile72.js.utils.FileUtils;
import com.ralsarex.mobile72.js.utils.HttpDownloader;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.sz.R;
import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.helper.proto.InstallResult;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements MessageListener so that SMSBroadcastReceiver can pass incoming messages to onReceived
 * while this activity is registered, from onCreate until onDestroy.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, SMSBroadcastReceiver.MessageListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    // Values for login name and password at the time of the login attempt.

    private String loginName;

    private String password;

    // UI references.
    private EditText mUsernameEdit;

    private TextView registerNew;

    private TextView forgetPwd;

    private RelativeLayout rlCode;

    private EditText etCode;

    private RelativeLayout rlPwd;

    private EditText etPassword;

    private Button btnShowPwd;

    private Button btnLogin;

    private Button btnSendCode;

    private TextView tvTabPwd;

    private TextView tvTabCode;

    /**
     * Read from the launch intent. The value 10, together with a non-null sharept, makes messages
     * 0 and 7 forward the share data to MainActivity.
     */
    private int from;

    private Login login;

    /**
     * Holds the last user name the text watcher looked up. Set to "" at the end of onCreate, and
     * the watcher compares against it with equalsIgnoreCase, so it must not be null once the
     * watcher is attached.
     */
    private String str_tmp;

    private CircularImage accountAvater;

    private CircularImage accountDefaultAvater;

    private boolean defaultLogin;

    public final static String FROM = "from";

    // 启动Intent传入的分享属性
    private ShareProperty sharept;

    /**
     * Role-selection dialog. It is created on the first call to showRoleDialog and reused after
     * that.
     */
    private Dialog dialog;

    /**
     * Name from message 2, used in the downloaded file name "loading_<picName>.jpg" and stored
     * under the loading_history_local key.
     */
    private String picName; // 加载页图片名

    // 加载页图片下载
    private FileHelper fileHelper;

    private AccountData account;

    /**
     * Central state machine for the login flow. Codes come from the Login calls that are handed
     * this handler, from fileDownloadHandler (1) and from the plugin steps (7). All of them run on
     * the main thread, so the views can be touched here.
     */
    private Handler startActivityHandle = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Intent intent = new Intent();
            LogUtils.d("--->login msg.what=" + msg.what + " from=" + from + " sharept=" + sharept);
            switch (msg.what) {
                // Without share data, login goes on to AdvActivity. needAlarm is cleared before
                // startActivity so that the onPause fired by leaving does not show the covering
                // warning.
                case 0:
                    if (from == 10 && sharept != null) {
                        intent.setClass(LoginActivity.this, MainActivity.class);
                        intent.putExtra("needversionupdate", true);
                        intent.putExtra(FROM, from);
                        Bundle bdl = new Bundle();
                        bdl.putSerializable("share_property", sharept);
                        intent.putExtras(bdl);

                    } else {
                        intent.setClass(LoginActivity.this, AdvActivity.class);
                    }
                    needAlarm = false;
                    startActivity(intent);
                    finish();
                    break;
                case 1:
                    getUpdatePlugin();
                    break;
                // Downloads the current account's loading image on a worker thread. FileHelper
                // reports progress and the result to fileDownloadHandler, which then sends code 1
                // to move on to the plugin update check.
                case 2:
                    fileHelper = new FileHelper(fileDownloadHandler);
                    picName = (String) msg.obj;
                    new Thread() {
                        @Override
                        public void run() {
                            fileHelper.down_file(getCurAccount().getLoadingImg(),
                                    BaseApplication.getInstance().getWorkspaceDownload().getPath(),
                                    "loading_" + picName + ".jpg");
                        }
                    }.start();
                    break;
                // Codes -1, 5 and 6 only re-enable the login button, which login() disabled, so
                // the user can try again.
                case -1:
                    if (btnLogin != null) {
                        btnLogin.setEnabled(true);
                    }
                    break;
                case 4:
                    showRoleDialog();
                    break;
                case 5:
                    if (btnLogin != null) {
                        btnLogin.setEnabled(true);
                    }
                    break;
                // Final step of the plugin flow. It always opens MainActivity, and adds the share
                // extras only when from is 10 and sharept is set.
                case 7:
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    intent.putExtra("needversionupdate", true);
                    LogUtils.d("---> start to go mainactivity with share data..." + "from=" + from);
                    if (from == 10 && sharept != null) {
                        intent.putExtra(FROM, from);
                        Bundle bdl = new Bundle();
                        bdl.putSerializable("share_property", sharept);
                        intent.putExtras(bdl);
                    } else {
                        LogUtils.e("--->2share pt is null!!!");
                    }
                    needAlarm = false;
                    startActivity(intent);
                    finish();
                    break;
                case 6:
                    if (btnLogin != null) {
                        btnLogin.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Handles download events from FileHelper. Codes 3 and 4 both continue to the plugin update
     * check with code 1, so the loading image does not hold up login.
     */
    private Handler fileDownloadHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    ProgressDialogUtils.dismissProgressBar();
                    ProgressDialogUtils.showProgressDialog("正在加载...", context,
                            false);
                    break;
                // On code 3 it saves, per user id, the local picture name and the server image
                // URL, so later screens can tell whether the cached loading image matches the
                // server's.
                case 3:
                    ProgressDialogUtils.dismissProgressBar();
                    mApp.getSp().edit()
                            .putString("loading_history_local" + getCurAccount().getUserId(), picName).commit();
                    mApp.getSp().edit()
                            .putString("loading_history_server" + getCurAccount().getUserId(),
                                    getCurAccount().getLoadingImg()).commit();
                    startActivityHandle.sendEmptyMessage(1);
                    break;
                case 4:
                    ProgressDialogUtils.dismissProgressBar();
                    startActivityHandle.sendEmptyMessage(1);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * True by default. Every planned exit (next screen, register, reset, back key, home) sets it
     * to false before onPause, so the warning and AlarmService run only for an unexpected overlay.
     */
    private boolean needAlarm = true;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
            // Runs the database lookup only when the text really changes, ignoring case. Typing
            // "ABC" after "abc" causes no query.
            if (!str_tmp.equalsIgnoreCase(mUsernameEdit.getText().toString())) {
                str_tmp = mUsernameEdit.getText().toString();
                DataHelper mHelper = DataHelper.getHelper(LoginActivity.this);
                // 根据账号查询用户信息
                Map<String, Object> params = new HashMap();
                params.put("loginname", mUsernameEdit.getText().toString());
                List<AccountData> list = null;
                try {
                    list = mHelper.getAccountDao().queryForFieldValues(params);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (list != null && list.size() > 0) {
                    // When several stored accounts share this login name, the last row returned is
                    // used for the avatar.
                    AccountData data = list.get(list.size() - 1);
                    accountDefaultAvater.setVisibility(View.GONE);
                    accountAvater.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(data.getAvatar(), accountAvater);
                } else {
                    accountDefaultAvater.setVisibility(View.VISIBLE);
                    accountAvater.setVisibility(View.GONE);
                    accountAvater.setImageDrawable(getResources()
                            .getDrawable(R.drawable.logo_aboutus));
                }
            }
        }

    };
    MyCommonDialog dialog2;
    /**
     * Holds local plugin records while the request is built, then the server's list of plugins to
     * update. The download loop and its counters read it.
     */
    private List<PackagePlugin> package_list = new ArrayList<PackagePlugin>();
    /**
     * pluginDownloadNumber counts finished downloads and pluginDownloadCount is the target.
     * handler2 compares them to decide when to install.
     */
    private int pluginDownloadNumber = 0;
    private int pluginDownloadCount = 0;
    /**
     * Shared fields that the download loop overwrites on each pass. Each thread therefore copies
     * them into its own finals.
     */
    private String downloadUrl;
    private String fileName;
    /**
     * Receives one message 1 per plugin, whether its download succeeded or failed, on the main
     * thread, so the counter is only changed here.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    pluginDownloadNumber++;
                    // With a count of 3, the first message sets the number to 1 and shows "(2/3)",
                    // the second shows "(3/3)", and the third reaches 3, switches to "正在安装..." and
                    // starts pluginInstall.
                    if (pluginDownloadNumber >= pluginDownloadCount) {
                        ProgressDialogUtils.dismissProgressBar();
                        ProgressDialogUtils.showProgressDialog("正在安装...", context,
                                false);
                        pluginInstall();
                    } else {
                        ProgressDialogUtils.dismissProgressBar();
                        ProgressDialogUtils.showProgressDialog("正在更新文件(" + (pluginDownloadNumber + 1) + "/" + pluginDownloadCount + ")", context,
                                false);
                    }

                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private String phone;
    private SmsObserver smsObserver;
    /**
     * Receives codes found by SmsObserver in msg.obj and writes them into the code field only when
     * the text is non-empty.
     */
    private Handler smsHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.d("res=" + msg.obj);
            if (!TextUtils.isEmpty(msg.obj.toString())) {
                etCode.setText(msg.obj.toString());
            }
        }
    };
    /**
     * Static handle to the latest created instance. sendCode and login use it as the Context for
     * loading the shake animation.
     */
    public static LoginActivity instance;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        instance = this;
        setContentView(R.layout.activity_login);

        // The observer watches the SMS inbox URI and its descendants (notifyForDescendants true).
        // onDestroy unregisters it, together with the broadcast listener.
        smsObserver = new SmsObserver(this,smsHanlder);
        //注册短信监听
        this.getContentResolver().registerContentObserver(smsObserver.SMS_INBOX, true,smsObserver);
        SMSBroadcastReceiver.setOnReceivedMessageListener(this);

        // An "account" extra, for example from actionStart, replaces the stored login name or
        // prefills an empty field.
        phone = getIntent().getStringExtra("account");
        LogUtils.i("--->LoginActivity onCreate");
        initInputPara();

        accountAvater = (CircularImage) findViewById(R.id.ivAvater);


        accountDefaultAvater = (CircularImage) findViewById(R.id.ivUserAvaterDefault);
        mUsernameEdit = (EditText) findViewById(R.id.etUsername);
        registerNew = (TextView) findViewById(R.id.btnRegister);
        forgetPwd = (TextView) findViewById(R.id.btnForgetPassword);
        tvTabPwd = (TextView) findViewById(R.id.tvTabPwd);
        tvTabPwd.setOnClickListener(this);
        tvTabCode = (TextView) findViewById(R.id.tvTabCode);
        tvTabCode.setOnClickListener(this);
        rlCode = (RelativeLayout) findViewById(R.id.rlCode);
        rlPwd = (RelativeLayout) findViewById(R.id.rlPwd);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnShowPwd = (Button) findViewById(R.id.btnShowPwd);
        btnShowPwd.setOnClickListener(this);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        btnSendCode = (Button) findViewById(R.id.btnSendCode);
        btnSendCode.setOnClickListener(this);
        etCode = (EditText) findViewById(R.id.etCode);
        registerNew.setOnClickListener(this);
        forgetPwd.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    hideKeyboard(etPassword.getWindowToken());
                    return true;
                }
                return false;
            }
        });

        DataHelper mHelper = DataHelper.getHelper(LoginActivity.this);
        // 查询上次登录的用户
        Map<String, Object> params = new HashMap<>();
        // Looks for rows flagged lastLoginUser = 1 and takes the last match as the account to
        // prefill.
        params.put("lastLoginUser", 1);
        List<AccountData> list = null;
        try {
            list = mHelper.getAccountDao().queryForFieldValues(params);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (list != null && list.size() > 0) {
            account = (AccountData) list.get(list.size() - 1);
            if (phone != null) {
                account.setLoginname(phone);
            }
            accountDefaultAvater.setVisibility(View.GONE);
            accountAvater.setVisibility(View.VISIBLE);
            imageLoader.displayImage(account.getAvatar(), accountAvater);
            mUsernameEdit.setText(account.getLoginname());
            defaultLogin = true;
            // When an account is prefilled, focus moves straight to the password field.
            etPassword.setFocusable(true);
            etPassword.setFocusableInTouchMode(true);
            etPassword.requestFocus();
        } else {
            accountDefaultAvater.setVisibility(View.VISIBLE);
            accountAvater.setVisibility(View.GONE);
            if (phone != null) {
                mUsernameEdit.setText(phone);
            }
        }

        // Attaching the watcher only after the prefill means the setText calls above do not start
        // a lookup.
        mUsernameEdit.addTextChangedListener(textWatcher);
        str_tmp = "";
    }

    /**
     * Scans BaseApplication.PLUGIN/<userId> for files ending in ".apk" (case-insensitive), reads
     * each package archive and installs the readable ones into VirtualCore on a background thread.
     * It sends code 7 whatever the result.
     */
    private void pluginInstall() {
        new Thread("ApkScanner") {
            public void run() {
                List<File> apks = new ArrayList<File>(10);
                FileUtils.getPluginApkFile();
                // Plugins are kept per user, in a folder named after the current account's user
                // id.
                File file = new File(BaseApplication.PLUGIN, "" + getCurAccount().getUserId());
                if (file.exists() && file.isDirectory()) {
                    File[] files1 = file.listFiles();
                    if (files1 != null) {
                        for (File apk : files1) {
                            if (!apk.exists())
                                continue;
                            String fileName = apk.getPath();
                            if (!fileName.toLowerCase().endsWith(".apk")) {
                                continue;
                            }
                            apks.add(apk);
                        }
                    }
                }
                PackageManager pm = getPackageManager();
                ApkItem item;
                for (File apk : apks) {
                    try {
                        if (!apk.exists()) {
                            continue;
                        }
                        String fileName = apk.getPath();
                        if (!fileName.toLowerCase().endsWith(".apk")) {
                            continue;
                        }
                        // getPackageArchiveInfo returns null for files it cannot parse. Those
                        // files are skipped without trying an install.
                        PackageInfo info = pm.getPackageArchiveInfo(fileName, 0);
                        if (info != null) {
                            item = new ApkItem(context, info, fileName);
                            LogUtils.d(TAG + "plugin:" + item.title + "**packageName:" + item.packageInfo.packageName);

                            // Only logs when VirtualCore has not started up yet. The install below
                            // is attempted anyway.
                            if (!VirtualCore.get().isStartup()) {
                                LogUtils.d(TAG + "plugin :插件服务正在初始化，请稍后再试。。。");
                            }
                            try {
                                // Installs with the fixed flag value 34. The result is only
                                // logged.
                                InstallResult res = VirtualCore.get().installApp(item.apkfile, 34);
                                LogUtils.d(TAG + "plugin :" + item.title + "安装结结果:" + res.packageName);

                            } catch (Exception e) {
                                e.printStackTrace();
                                // On an exception the same install is tried exactly once more. A
                                // second failure is logged and the loop continues.
                                try {
                                    VirtualCore.get().installApp(item.apkfile, 34);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached after every file has been tried, so a failed install never blocks the
                // move to MainActivity.
                startActivityHandle.sendEmptyMessage(7);

            }
        }.start();
    }

    /**
     * Tells the server which plugin versions are installed locally and asks which ones need
     * updating. Each outcome either offers a download dialog or sends code 7 to continue.
     */
    private void getUpdatePlugin() {
        String packageName = "";
        String packageVersion = "";
        String packageId = "";
        package_list = PackagePlugin.getPackagePluginList(mApp.mHelper, getCurAccount());
        if (package_list != null && package_list.size() > 0) {
            for (int i = 0; i < package_list.size(); i++) {
                PackagePlugin p = package_list.get(i);
                if (p != null) {
                    // The three lists are joined in the same order, one entry per non-null record.
                    // Records a/1/x and b/2/y give "a,b", "1,2" and "x,y", so the server matches
                    // items by position.
                    if (packageName.equals("")) {
                        packageName = p.getPackageName();
                    } else {
                        packageName = packageName + "," + p.getPackageName();
                    }
                    if (packageVersion.equals("")) {
                        packageVersion = p.getPackageVersion();
                    } else {
                        packageVersion = packageVersion + "," + p.getPackageVersion();
                    }
                    if (packageId.equals("")) {
                        packageId = p.getPackageId();
                    } else {
                        packageId = packageId + "," + p.getPackageId();
                    }
                }
            }
        }

        HashMap<String, String> params = new HashMap();
        params.put("commandtype", "updatePlugin");
        params.put("packageName", packageName);
        params.put("packageVersion", packageVersion);
        params.put("packageId", packageId);
        ProgressDialogUtils.showProgressDialog("正在检查更新...", context,
                false);
        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                Consts.SERVER_getUpdatePlugin, 1, params,
                true,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressDialogUtils.dismissProgressBar();
                        // Only ret 0 with a non-empty packageList shows the dialog. An empty list,
                        // another ret value or a network error all go on with code 7.
                        if (response.optInt("ret") == 0) {
                            try {

                                package_list.clear();
                                package_list = PackagePlugin.parseFromJsonList(response.optJSONArray("packageList"));
                                if (package_list != null && package_list.size() > 0) {
                                    // The dialog cannot be cancelled with back or outside taps, so
                                    // the user must choose either update or skip.
                                    dialog2 = new MyCommonDialog(context, "文件更新", "您有" + package_list.size() + "个文件需要更新", "取消", "确定更新");
                                    dialog2.setCancelable(false);
                                    dialog2.setOkListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                if (dialog2.isShowing()) {
                                                    dialog2.dismiss();
                                                }

                                                final DataHelper helper = DataHelper.getHelper(context);
                                                pluginDownloadNumber = 0;
                                                // The counters are reset before any thread starts,
                                                // so each message 1 counts toward this batch only.
                                                pluginDownloadCount = package_list.size();
                                                ProgressDialogUtils.showProgressDialog("正在更新文件(1/" + pluginDownloadCount + ")", context, false);
                                                for (int i = 0; i < package_list.size(); i++) {

                                                    final PackagePlugin p = package_list.get(i);
                                                    if (p != null) {
                                                        downloadUrl = p.getDownloadUrl();
                                                        // Downloads are saved as
                                                        // "<packageName>_v<packageVersion>.apk" in the
                                                        // plugin folder.
                                                        fileName = p.getPackageName() + "_v" + p.getPackageVersion() + ".apk";
                                                        if (!StringUtils.isEmpty(downloadUrl)
                                                                && !StringUtils.isEmpty(fileName)) {
                                                            // 每个下载线程使用自己的地址和文件名
                                                            final String url = downloadUrl;
                                                            final String apkName = fileName;
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // 下载成功后才记下新版本，失败时下次检查更新仍会提示
                                                                    if (HttpDownloader.downloadPlugin(p.getPackageName(), url, FileUtils.getPluginApkFile(), apkName) >= 0) {
                                                                        try {
                                                                            DeleteBuilder<PackagePlugin, Integer> deleteBuilder =
                                                                                    helper.getPackagePluginDao().deleteBuilder();
                                                                            deleteBuilder.where().eq("packageName", p.getPackageName());
                                                                            deleteBuilder.delete();
                                                                            helper.getPackagePluginDao().create(p);
                                                                        } catch (SQLException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                    // Sent after both success and failure, so handler2's
                                                                    // count always reaches the total for plugins that
                                                                    // have a URL.
                                                                    handler2.sendEmptyMessage(1);
                                                                }
                                                            }).start();

                                                        } else {
                                                            // A plugin with no URL still counts as finished, so
                                                            // the progress count does not wait for it.
                                                            handler2.sendEmptyMessage(1);
                                                        }
                                                    }
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    });

                                    // Skipping the update goes straight to MainActivity through
                                    // code 7, without installing anything.
                                    dialog2.setCancelListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (dialog2.isShowing()) {
                                                dialog2.dismiss();
                                            }
                                            startActivityHandle.sendEmptyMessage(7);
                                        }

                                    });

                                    dialog2.show();
                                } else {
                                    startActivityHandle.sendEmptyMessage(7);
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            startActivityHandle.sendEmptyMessage(7);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                ProgressDialogUtils.dismissProgressBar();
                // A failed check does not block login. The flow continues to MainActivity and the
                // error is shown as well.
                startActivityHandle.sendEmptyMessage(7);
                StatusUtils.handleError(arg0, context);
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * Reads the origin code (0 when absent) and the optional serialized share data that messages 0
     * and 7 forward.
     */
    private void initInputPara() {
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getIntExtra(FROM, 0);
            LogUtils.i("--->from=" + from);
            sharept = (ShareProperty) intent.getSerializableExtra("share_property");
            if (sharept != null) {
                LogUtils.i("--->sharept:id" + sharept.getId() + " title=" + sharept.getTitle());
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendCode:
                sendCode();
                break;
            case R.id.btnShowPwd:
                togglePwdInputType();
                break;
            case R.id.tvTabPwd:
                toggleLoginType(1);
                break;
            case R.id.tvTabCode:
                toggleLoginType(2);
                break;
            case R.id.btnLogin:
            {
                // Before every login attempt, both floating-ad flags in this preferences file are
                // set to true.
                SharedPreferences sp = getSharedPreferences("float_adv_config_sp_name", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isClassAdvShow", true);
                editor.putBoolean("isStudyAdvShow", true);
                editor.commit();
            }
                login();
                break;
            case R.id.btnRegister:
                needAlarm = false; // 跳转入注册页，不启用看门狗
                gotoRegister();
                break;
            case R.id.btnForgetPassword:
                needAlarm = false; // 跳转入找回密码页，不启用看门狗
                gotoReset();
                break;

            default:
                break;
        }
    }

    /**
     * Asks the server to send an SMS code (smsType "1") to the entered account. The button stays
     * disabled until the request fails or the countdown ends.
     */
    private void sendCode() {
        Animation shake = AnimationUtils.loadAnimation(instance,
                R.anim.shake);
        loginName = mUsernameEdit.getEditableText().toString().trim();
        if (loginName.length() < 1) {
            mUsernameEdit.startAnimation(shake);
            UIUtilities.showToast(this, "请输入正确的帐号");
        } else {
            btnSendCode.setEnabled(false);

            HashMap<String, String> params = new HashMap();
            params.put("commandtype", "sendSMSCode");
            params.put("account", loginName);
            params.put("smsType", "1");
            WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
                    Consts.SERVER_URL_SENDSMSCODE, 1, params,
                    false,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            ProgressDialogUtils.dismissProgressBar();
                            LogUtils.d("response=" + response);
                            if (response.optInt("ret") == 0) {
                                sendCodeSuccess();
                            } else {
                                ProgressDialogUtils.dismissProgressBar();
                                StatusUtils.handleStatus(response, context);
                                btnSendCode.setEnabled(true);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    ProgressDialogUtils.dismissProgressBar();
                    StatusUtils.handleError(arg0, context);
                    btnSendCode.setEnabled(true);
                }
            });
            BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

        }

    }

    /**
     * Countdown value in seconds, shared by the timer thread, which decrements it, and the
     * handler, which resets it to 60.
     */
    int jishi = 60;

    /**
     * Starts a timer that fires immediately and then every 1000 ms, each time posting the current
     * jishi and then decrementing it.
     */
    public void sendCodeSuccess() {
        btnSendCode.setEnabled(false);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The posted values run 60, 59, …, 1, shown as "60秒" down to "1秒". About 60 s
                // after the start the value 0 arrives and the handler stops the countdown.
                handler.sendEmptyMessage(jishi--);
            }
        }, 0, 1000);
    }

    private Timer timer;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // At zero or below, the button text and state are restored, the timer is cancelled and
            // jishi is reset to 60 for the next request.
            if (msg.what <= 0) {
                btnSendCode.setEnabled(true);
                btnSendCode.setText("获取验证码");
                timer.cancel();
                jishi = 60;
            } else {
                btnSendCode.setText(msg.what + "秒");
            }
        }
    };

    private void gotoRegister() {
        RegisterActivity.actionStart(context);
    }

    private void gotoReset() {
        String lname = mUsernameEdit.getEditableText().toString().trim();
        // Matches an 11-digit number that starts with 1 and has a non-zero second digit.
        // "13812345678" is passed on, while "10812345678" or a 10-digit entry becomes "".
        String regex = "[1][123456789]\\d{9}";
        if (StringUtils.isEmpty(lname) || !(lname.matches(regex))) {
            lname = "";
        }

        ForgotPasswordActivity.actionStart(context, lname);
    }

    /**
     * Checks the fields of whichever tab is visible, in order: account, then password, then a code
     * of at least 6 characters. On the first failure it shakes that field and stops. Otherwise it
     * disables the button and hands startActivityHandle to Login.
     */
    private void login() {
        Animation shake = AnimationUtils.loadAnimation(instance,
                R.anim.shake);
        String code = "";
        loginName = mUsernameEdit.getEditableText().toString().trim();
        password = etPassword.getEditableText().toString().trim();
        if (rlCode.getVisibility() == View.VISIBLE) {
            code = etCode.getEditableText().toString().trim();
        }
        if (loginName.length() < 1) {
            mUsernameEdit.startAnimation(shake);
            UIUtilities.showToast(this, "请输入正确的帐号");
        } else if (rlPwd.getVisibility() == View.VISIBLE && TextUtils.isEmpty(password)) {
            etPassword.setText("");
            etPassword.startAnimation(shake);
            UIUtilities.showToast(this, "请输入密码");
        } else if (rlCode.getVisibility() == View.VISIBLE && code.length() < 6) {
            etCode.setText("");
            etCode.startAnimation(shake);
            UIUtilities.showToast(this, "请输入验证码");
        } else {
            if (btnLogin != null) {
                btnLogin.setEnabled(false);
            }
            if (rlCode.getVisibility() == View.VISIBLE) {
                login.doLoginCode(context, loginName, code, startActivityHandle);
            } else {
                // In password mode only the Utilities.md5 value of the trimmed password is sent.
                login.doLogin(context, loginName, Utilities.md5(password), startActivityHandle);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps BaseApplication's flag true while this screen is in the foreground. onPause clears
        // it.
        BaseApplication.getInstance().setInLoginActivity(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) clears needAlarm. The key is then handled
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                needAlarm = false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing home calls this before onPause, so leaving that way does not show the covering
        // warning.
        needAlarm = false;
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        // The flag is cleared first on every pause, whether or not the warning below is shown.
        BaseApplication.getInstance().setInLoginActivity(false);
        // 登录界面被其他界面覆盖时提醒用户
        if (needAlarm) {
            Toast.makeText(getApplicationContext(), "您的登录界面被覆盖，请确认登录环境是否安全", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getApplicationContext(), AlarmService.class);
            startService(intent);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, so neither the observer nor the static
        // listener keeps pointing at this destroyed activity.
        getContentResolver().unregisterContentObserver(smsObserver);
        SMSBroadcastReceiver.setOnReceivedMessageListener(null);
        super.onDestroy();
    }

    /**
     * Type 1 shows the password section and type 2 the code section. Any other value changes
     * nothing. Which section is visible also decides how login() and the role dialog log in.
     */
    private void toggleLoginType(int type) {
        if (type == 1) {
            rlPwd.setVisibility(View.VISIBLE);
            rlCode.setVisibility(View.GONE);
            tvTabPwd.setTextColor(getResources().getColor(R.color.lg_text_selected));
            tvTabCode.setTextColor(getResources().getColor(R.color.lg_text));
        } else if (type == 2) {
            rlPwd.setVisibility(View.GONE);
            rlCode.setVisibility(View.VISIBLE);
            tvTabCode.setTextColor(getResources().getColor(R.color.lg_text_selected));
            tvTabPwd.setTextColor(getResources().getColor(R.color.lg_text));
        }
    }

    /**
     * Switches between the bare TYPE_TEXT_VARIATION_PASSWORD value and TYPE_CLASS_TEXT combined
     * with it, flips the button's selected state and puts the cursor back at the end of the text.
     */
    private void togglePwdInputType() {
        if (etPassword.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            btnShowPwd.setSelected(false);
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setSelection(etPassword.getText().toString().length());
        } else {
            btnShowPwd.setSelected(true);
            etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setSelection(etPassword.getText().toString().length());
        }
    }

    /**
     * Builds the dialog once, re-attaches both role listeners on each call and then toggles it, so
     * calling it while it is showing dismisses it.
     */
    public void showRoleDialog() {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.NoFrameDialogStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_select_role);
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            wlp.width = WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(wlp);
        }
        // llTeacher sends role value 1 and llParent (below) sends 3. In code mode Login.tmpPwd is
        // used, otherwise the md5 of the typed password.
        dialog.getWindow().findViewById(R.id.llTeacher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnLogin != null)
                    btnLogin.setEnabled(false);
                if (rlCode.getVisibility() == View.VISIBLE) {
                    Login.loginInfo(context, loginName, Login.tmpPwd, Login.token, 1, startActivityHandle, 1, 0);
                } else {
                    Login.loginInfo(context, loginName, Utilities.md5(password), Login.token, 1, startActivityHandle, 1, 0);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        dialog.getWindow().findViewById(R.id.llParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnLogin != null)
                    btnLogin.setEnabled(false);
                if (rlCode.getVisibility() == View.VISIBLE) {
                    Login.loginInfo(context, loginName, Login.tmpPwd, Login.token, 3, startActivityHandle, 1, 0);
                } else {
                    Login.loginInfo(context, loginName,Utilities.md5( password), Login.token, 3, startActivityHandle, 1, 0);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    /**
     * The account passed here becomes the "account" extra read in onCreate.
     */
    public static void actionStart(Context context, String account) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("account", account);
        context.startActivity(intent);
    }

    @Override
    public void onReceived(String sender, String message) {
        // Only a non-empty message from exactly this sender string is copied into the code field.
        // Messages from other senders are ignored.
        if (!TextUtils.isEmpty(sender) && sender.equals("10000000000") && !TextUtils.isEmpty(message)) {
            etCode.setText(message);
        }
    }
}
