/*
 * Runs the app's login flow against the server and turns a successful reply into saved local
 * state, reporting progress to the caller through Handler messages. doLogin (password) or
 * doLoginCode (code) first learns the user's role; for roles 1 and 3 both continue into loginInfo.
 * loginInfo fetches the full account and configuration, stores settings on BaseApplication, and
 * calls onLoginSuccess. onLoginSuccess writes the account, children, ads, apps, found items and
 * contacts to the database, starts the IM login through loginIm, and then posts either WHAT_MAIN
 * or WHAT_DOWLOAD. The static token, tmpPwd and mIsTeacher fields carry results between these
 * steps and into createClassMessage.
 */
package com.ralsarex.mobile72.js;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountAdv;
import com.ralsarex.mobile72.js.data.AccountChild;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.App;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.Found;
import com.ralsarex.mobile72.js.data.SatisfactionInfo;
import com.ralsarex.mobile72.js.data.http.AppInterfaceInfoConfigurable;
import com.ralsarex.mobile72.js.data.http.ConfigurationData;
import com.ralsarex.mobile72.js.data.http.InviteData;
import com.ralsarex.mobile72.js.data.http.SidebarConfigData;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.im.provider.Ws;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登陆逻辑处理
 *
 */
public class Login {
    private static String TAG = Login.class.getSimpleName();
    /**
     * The WHAT_ constants are the message codes posted to the caller's Handler; the caller
     * switches on them to move the UI forward, show a role dialog, download a loading image or
     * report failure.
     */
    public static final int WHAT_DOWLOAD = 2;
    public static final int WHAT_SHOWROLEDIALOG = 4;
    public static final int WHAT_MAIN = 1;
    public static final int WHAT_LOGIN_COMPLETED = 5;
    public static final int WHAT_LOGININFO_COMPLETED = 6;
    //登陆失败
    public static final int WHAT_ERROR = -1;
    /**
     * Set only in onLoginSuccess from the stored is-teacher preference; createClassMessage reads
     * it, so it holds false until a login has succeeded in this process.
     */
    private static boolean mIsTeacher;
    public static final int WHAT_PULGIN_FINISH = 7;

    private String loginName = null;
    private String password = null;
    private Handler startActivityHandle = null;
    private Button btnLogin = null;
    private BaseApplication mApp = null;
    private Context context;
    private int userType = 0;
    private boolean isAutoLogin = false;
    /**
     * Shared across all login calls: doLogin stores the server token here and doLoginCode resets
     * it to an empty string.
     */
    public static String token = "";
    public static long userid = 0;
    /**
     * Holds the password returned by code login only when the role is 4, so the role-dialog
     * handler can read it later; each code-login reply clears it first.
     */
    public static String tmpPwd = "";

    /**
     * Only stores its arguments and the application instance; every request in this class is
     * started by the static methods.
     */
    public Login(Context context_, String loginName, String password,
                 boolean isAutoLogin, Handler startActivityHandle, Button btnLogin) {
        this.context = context_;
        this.loginName = loginName;
        this.password = password;
        this.startActivityHandle = startActivityHandle;
        mApp = BaseApplication.getInstance();
        this.btnLogin = btnLogin;
        this.isAutoLogin = isAutoLogin;
    }

    /**
     * 密码登录
     */
    public static void doLogin(final Context context,
                               final String loginName, final String password, final Handler handle) {


        // A saved account whose last role was 1 or 3 skips the login request entirely and reuses
        // its stored token and doubleType in loginInfo.
        AccountData accountData = BaseApplication.getInstance().getAccountByLoginName(loginName);
        int lastRole = 0;
        if (accountData != null) {
            lastRole = accountData.lastLoginRole;
        }

        // lastRole stays 0 when no account is saved, so accountData is always non-null once this
        // branch is taken.
        if (lastRole == 1 || lastRole == 3) {
            loginInfo(context, loginName, password, accountData.token, lastRole, handle, accountData.doubleType, 0);
            return;
        }

        ProgressDialogUtils.showProgressDialog("认证中", context, false);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "login");
        params.put("account", loginName);
        params.put("password", password);


        // The login request only identifies the role and token; the account data itself comes from
        // the loginInfo request that follows.
        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_LOGIN, Request.Method.POST, params,
                false, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ProgressDialogUtils.dismissProgressBar();
                // Posted before ret is checked, so the handler gets WHAT_LOGIN_COMPLETED for both
                // a success and a server-side failure.
                handle.sendEmptyMessage(WHAT_LOGIN_COMPLETED);
                if (response.optInt("ret") == 0) {
                    int role = response.optJSONObject("data").optInt("userType");
                    String userToken = response.optJSONObject("data").optString("token");
                    token = userToken;

                    // Roles 1 and 3 go on to loginInfo with a returnListData of 0, role 4 only
                    // asks the handler for the role dialog, and any other role ends here with no
                    // further message.
                    if (role == 1 || role == 3) {
                        //教师或者家长登陆
                        loginInfo(context,loginName, password, userToken, role, handle, 0, 0);

                    } else if (role == 4) {
                        handle.sendEmptyMessage(WHAT_SHOWROLEDIALOG);
                    }
                } else {
                    ProgressDialogUtils.dismissProgressBar();
                    StatusUtils.handleStatus(response, context);
                    handle.sendEmptyMessage(WHAT_ERROR);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                ProgressDialogUtils.dismissProgressBar();
                handle.sendEmptyMessage(WHAT_ERROR);
                StatusUtils.handleError(arg0, context);
            }
        });
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * The progress dialog opened here is closed in every response path, including the early return
     * after a bad user parse.
     */
    public static void loginInfo(final Context context, final String loginName,
                                 final String password, final String userToken, final int role, final Handler handle, final int doubleType, final int returnListData) {
        try {
            ProgressDialogUtils.showProgressDialog("认证中", context, false);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("commandtype", "loginInfo");
            // user_type is sent as text, so role 1 becomes "1"; the server reply is then parsed
            // for that role.
            params.put("user_type", "" + role);
            params.put("account", loginName);

            params.put("classroomMessageGetRange", "2");
            params.put("officeMessageGetRange", "2");

            params.put("password", password);

            params.put("isNewVersion", "1");


            // The device id falls back to Build.MODEL and then to an empty string, so
            // term_manufacturer and imei are never built from null; with no id and model "X",
            // term_manufacturer is "android,X".
            String imei_ = Utilities.getIMEI(context);
            if (imei_ == null) {
                imei_ = Build.MODEL;
            }
            if (imei_ == null) {
                imei_ = "";
            }
            params.put("term_manufacturer", "android" + "," + imei_);
            params.put("model", Utilities.model());
            params.put("os", "android" + Utilities.release());
            params.put("version", Utilities.getAppVersionName(context));
            params.put("network", Utilities.getNetWorkTypeByString(context));
            params.put("imei", imei_);

            // List data is always requested; the returnListData argument does not change the
            // request and only controls how onLoginSuccess clears the ad, app and found tables.
            params.put("returnListData", "1");
            params.put("chatConfigurationData", "1");

            WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_LOGININFO, Request.Method.POST, params,
                    true, "", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Posted first on every reply, so the handler always sees
                    // WHAT_LOGININFO_COMPLETED before any WHAT_ERROR, WHAT_MAIN or WHAT_DOWLOAD.
                    handle.sendEmptyMessage(WHAT_LOGININFO_COMPLETED);
                    LogUtils.showLongTextI("logininfo ret:" + response.optInt("ret"));
                    if (response.optInt("ret") == 0) {
                        try {
                            SharedPreferences sp = context.getSharedPreferences(
                                    Consts.SP_KEY_IS_TEACHER, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();

                            // Only role 1 is saved as a teacher; role 3 saves false. This must be
                            // committed before onLoginSuccess, which reads the same preference
                            // back to decide on the placeholder child and set mIsTeacher.
                            if (role == 1) {
                                editor.putBoolean(Consts.SP_KEY_IS_TEACHER, true);
                            } else {
                                editor.putBoolean(Consts.SP_KEY_IS_TEACHER, false);
                            }
                            editor.commit();


                            AccountData user = AccountData.parseFromJson(
                                    response.optJSONObject("data"), loginName);
                            // A missing user or an empty token counts as failure: the error is
                            // shown, the dialog closed and WHAT_ERROR posted, and nothing is
                            // written to the database.
                            if (user == null || "".equalsIgnoreCase(user.getToken())) {
                                StatusUtils.handleOtherError("登录失败：userInfo为空", context);
                                ProgressDialogUtils.dismissProgressBar();
                                handle.sendEmptyMessage(WHAT_ERROR);
                                return;
                            } else {
                                // The password and doubleType come from this call rather than the
                                // reply, so they are set on the parsed user before it is saved.
                                user.loginpwd = password;
                                user.doubleType = doubleType;
                                onLoginSuccess(context, user, role, handle, returnListData);
                                // Runs after onLoginSuccess, which has just marked this user as
                                // the default account, and resets that login name's "_logout" flag
                                // to 0.
                                BaseApplication.getInstance().getSp().edit().putInt(BaseApplication.getInstance().getDefaultAccount().getLoginname() +
                                        "_logout", 0).commit();

                                String stitle = response
                                        .optJSONObject("data").optString("satisfactionTitle");

                                // The satisfaction info is replaced only when the reply carries a
                                // non-empty title; otherwise the value already held by
                                // BaseApplication stays.
                                if (!StringUtils.isEmpty(stitle)) {
                                    SatisfactionInfo sInfo = new SatisfactionInfo();
                                    sInfo.setSatisfactionTitle(stitle);
                                    sInfo.setSatisfactionId(response
                                            .optJSONObject("data").optString("satisfactionId"));
                                    BaseApplication.getInstance().setSatisfactionInfo(sInfo);
                                }

                                String sidesViewConfig = response
                                        .optJSONObject("data").optString("sidesViewConfig");
                                BaseApplication.getInstance().setSidesViewConfig(sidesViewConfig);


                                int officeSmsMenu = response
                                        .optJSONObject("data").optInt("officeSmsMenu");
                                BaseApplication.getInstance().setOfficeSmsMenu(officeSmsMenu);


                                long vzrsionReqInterval = response
                                        .optJSONObject("data").optLong("vzrsionReqInterval");
                                // The version and roll-ad intervals are multiplied by 1000 while
                                // the login interval is stored as sent; a reply value of 30 gives
                                // 30000 for the first two and 30 for the login interval.
                                BaseApplication.getInstance().setVersionReqInterval(vzrsionReqInterval * 1000);

                                long loginReqInterval = response
                                        .optJSONObject("data").optLong("loginReqInterval");
                                BaseApplication.getInstance().setLoginReqInterval(loginReqInterval);


                                long rollADReqInterval = response
                                        .optJSONObject("data").optLong("rollADReqInterval");

                                BaseApplication.getInstance().setRollADReqInterval(rollADReqInterval * 1000);


                                String isShowSubscribeInAdds = response
                                        .optJSONObject("data").optString("isShowSubscribeInAdds");

                                BaseApplication.getInstance().setIsShowSubscribeInAdds(isShowSubscribeInAdds);


                                String configurationChatView = response
                                        .optJSONObject("data").optString("configurationChatView");

                                BaseApplication.getInstance().setConfigurationChatView(configurationChatView);

                                // Chat configuration entries are parsed only when
                                // configurationChatView is exactly "1"; an empty or missing array
                                // leaves the earlier list on BaseApplication unchanged.
                                if (!StringUtils.isEmpty(configurationChatView) && configurationChatView.equals("1")) {
                                    JSONArray jsonArray = (JSONArray) response
                                            .optJSONObject("data").opt(
                                                    "configurationDataNew");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        List<ConfigurationData> clList = new ArrayList<ConfigurationData>();
                                        JSONObject jObject = null;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Each array element is cast to JSONObject and copied
                                            // field by field with optString, so a missing key
                                            // becomes an empty string rather than an error.
                                            jObject = (JSONObject) jsonArray.opt(i);
                                            ConfigurationData configurationData = new ConfigurationData();
                                            configurationData.setConfigurationId(jObject.optString("configurationId"));
                                            configurationData.setConfigurationAddress(jObject.optString("configurationAddress"));
                                            configurationData.setConfigurationName(jObject.optString("configurationName"));
                                            configurationData.setConfigurationPic(jObject.optString("configurationPic"));
                                            configurationData.setConfigurationType(jObject.optString("configurationType"));
                                            configurationData.setConfmonitorParam(jObject.optString("confmonitorParam"));
                                            configurationData.setConfigIsShowRedDot(jObject.optString("configIsShowRedDot"));

                                            clList.add(configurationData);

                                        }
                                        BaseApplication.getInstance().setConfigurationData(clList);
                                    }
                                }

                                // Sidebar parsing has its own try block, so a malformed entry only
                                // loses the sidebar list and the later configuration steps still
                                // run.
                                try {
                                    JSONArray jsonArray = (JSONArray) response
                                            .optJSONObject("data").opt(
                                                    "sidebarConfigData");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        List<SidebarConfigData> clList = new ArrayList<SidebarConfigData>();
                                        JSONObject jObject = null;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            jObject = (JSONObject) jsonArray.opt(i);
                                            SidebarConfigData sidebarConfigData = new SidebarConfigData();
                                            sidebarConfigData.setsIcon(jObject.optString("sIcon"));
                                            sidebarConfigData.setsName(jObject.optString("sName"));
                                            sidebarConfigData.setsH5Address(jObject.optString("sH5Address"));
                                            sidebarConfigData.setsType(jObject.optString("sType"));

                                            clList.add(sidebarConfigData);

                                        }
                                        BaseApplication.getInstance().setSidebarConfigData(clList);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Each tab title is set only when its key is present, so absent
                                // titles keep AppInterfaceInfoConfigurable's defaults; if the
                                // whole object is absent, the has call throws, the catch logs it
                                // and nothing is stored.
                                try {
                                    JSONObject jsonObject = response
                                            .optJSONObject("data").optJSONObject(
                                                    "appInterfaceInfoConfigurable");
                                    AppInterfaceInfoConfigurable object = new AppInterfaceInfoConfigurable();

                                    if (jsonObject.has("tabBarOneTitle")) {
                                        object.setTabBarOneTitle(jsonObject.optString("tabBarOneTitle"));
                                    }
                                    if (jsonObject.has("tabBarTwoTitle")) {
                                        object.setTabBarTwoTitle(jsonObject.optString("tabBarTwoTitle"));
                                    }
                                    if (jsonObject.has("tabBarThreeTitle")) {
                                        object.setTabBarThreeTitle(jsonObject.optString("tabBarThreeTitle"));
                                    }
                                    if (jsonObject.has("tabBarFourTitle")) {
                                        object.setTabBarFourTitle(jsonObject.optString("tabBarFourTitle"));
                                    }

                                    BaseApplication.getInstance().setAppInterfaceInfoConfigurable(object);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // Invite data is always replaced, with empty strings when the
                                // reply has no invite fields.
                                InviteData inviteData = new InviteData();
                                inviteData.setInviteFInfo(response.optJSONObject("data").optString("inviteFInfo"));
                                inviteData.setInviteFUrl(response.optJSONObject("data").optString("inviteFUrl"));
                                BaseApplication.getInstance().setInviteData(inviteData);


                            }
                        } catch (Exception e) {
                            // Any exception after the ret check is only logged; no WHAT_ERROR is
                            // posted, and the dialog is still closed below.
                            e.printStackTrace();
                        }
                    } else {
                        StatusUtils.handleStatus(response, context);
                        handle.sendEmptyMessage(WHAT_ERROR);
                    }
                    ProgressDialogUtils.dismissProgressBar();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    // A network failure posts WHAT_LOGININFO_COMPLETED and then WHAT_ERROR, in the
                    // same order as a successful reply followed by a failure.
                    handle.sendEmptyMessage(WHAT_LOGININFO_COMPLETED);
                    ProgressDialogUtils.dismissProgressBar();
                    StatusUtils.handleError(arg0, context);

                    handle.sendEmptyMessage(WHAT_ERROR);

                }
            });
            BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Code login sends an MD5 hash of the code, never the plain code.
     */
    public static void doLoginCode(final Context context,
                                   final String loginName, String code, final Handler handler) {

        ProgressDialogUtils.showProgressDialog("认证中", context, false);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("commandtype", "codelogin");
        params.put("account", loginName);
        params.put("code", Utilities.md5(code));  //md5


        WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_CODELOGIN, Request.Method.POST, params,
                false, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ProgressDialogUtils.dismissProgressBar();
                handler.sendEmptyMessage(WHAT_LOGIN_COMPLETED);
                if (response.optInt("ret") == 0) {
                    int role = response.optJSONObject("data").optInt("userType");
                    String userToken = "";
                    // tmpPwd is cleared on every successful reply so that a password left over
                    // from an earlier role-4 reply cannot be reused.
                    tmpPwd = "";

                    // The server returns the password here and it is passed to loginInfo in place
                    // of a typed one; the token is deliberately left as an empty string.
                    String password = response.optJSONObject("data").optString("userPwd");

                    token = userToken;
                    // Roles 1 and 3 go on to loginInfo; role 4 keeps the returned password in
                    // tmpPwd before asking for the role dialog; any other role stops after
                    // WHAT_LOGIN_COMPLETED.
                    if (role == 1 || role == 3) {
                        //教师或者家长登陆
                        loginInfo(context, loginName, password, userToken, role, handler, 0, 0);

                    } else if (role == 4) {
                        tmpPwd = password;
                        handler.sendEmptyMessage(WHAT_SHOWROLEDIALOG);
                    }
                } else {
                    ProgressDialogUtils.dismissProgressBar();
                    StatusUtils.handleStatus(response, context);
                    handler.sendEmptyMessage(WHAT_ERROR);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {

                ProgressDialogUtils.dismissProgressBar();
                handler.sendEmptyMessage(WHAT_ERROR);
                StatusUtils.handleError(arg0, context);
            }
        });

        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * 登录后回调 (导入数据)
     */
    private static void onLoginSuccess(Context mContext, AccountData user,
                                       int role, Handler handle, int returnListData) {

        List<AccountChild> childs = user.getStudentData();
        DataHelper helper = DataHelper.getHelper(mContext);
        SharedPreferences sp = mContext.getSharedPreferences(
                Consts.SP_KEY_IS_TEACHER, Context.MODE_PRIVATE);
        // This reads the value loginInfo committed just before this call, so it reflects the
        // current role.
        boolean isTeacher = sp.getBoolean(Consts.SP_KEY_IS_TEACHER, false);
        mIsTeacher = isTeacher;
        try {
            // Clearing both flags on every row before saving this user keeps at most one row
            // marked as default and as last-login user.
            helper.getAccountDao().updateRaw(
                    "update AccountData set defaultUser = 0");
            helper.getAccountDao().updateRaw(
                    "update AccountData set lastLoginUser = 0");

            user.setLoginname(user.loginname);
            user.setLoginpwd(user.loginpwd);
            user.setDefaultUser(1);

            user.lastLoginRole = role;
            user.setLastLoginUser(1);
            user.setLoginDate(System.currentTimeMillis());
            // createOrUpdate inserts a new account or overwrites the existing row for this user,
            // so logging in again does not create a duplicate.
            helper.getAccountDao().createOrUpdate(user);

            // When the reply has children, this user's old child rows are deleted and each child
            // is inserted with this user's id; the first child is forced to id 1, and a child
            // whose insert fails is skipped silently.
            if (childs != null && childs.size() > 0) {
                DeleteBuilder<AccountChild, Integer> deleteBuilder = helper
                        .getAccountChildDao().deleteBuilder();
                deleteBuilder.where().eq("userid", user.getUserId());
                deleteBuilder.delete();

                for (int i = 0; i < childs.size(); i++) {
                    AccountChild child = childs.get(i);
                    if (i == 0) {
                        child.id = 1;
                    }
                    child.userid = user.getUserId();
                    try {
                        helper.getAccountChildDao().create(child);
                    } catch (Exception e) {
                    }
                }
            } else {
                // With no children, a non-teacher still gets one placeholder child with id -100,
                // marked as default; teachers get no child rows, and any older ones they have are
                // left alone.
                if (!isTeacher) {
                    //没有数据填入家校互动
                    DeleteBuilder<AccountChild, Integer> deleteBuilder = helper.getAccountChildDao()
                            .deleteBuilder();
                    deleteBuilder.where().eq("userid", user.getUserId());
                    deleteBuilder.delete();
                    AccountChild child = new AccountChild();
                    child.id = -100;
                    child.name = "家校互动";
                    child.xxt_type = 0;
                    child.defaultChild = 1;
                    child.userid = user.getUserId();
                    try {
                        helper.getAccountChildDao().create(child);
                    } catch (Exception e) {

                    }
                }
            }
            try {

                // With returnListData 0 the ad table is always emptied; a non-empty ad list also
                // clears the table itself before inserting, so ads are fully replaced in both
                // cases.
                if (returnListData == 0) {

                    helper.getAccountAdvDao().deleteBuilder().delete();
                }
                List<AccountAdv> advlist = user.advertisingList;
                if (advlist != null && advlist.size() > 0) {
                    //更新广告
                    helper.getAccountAdvDao().deleteBuilder().delete();
                    for (int i = 0; i < advlist.size(); i++) {
                        AccountAdv adv = advlist.get(i);
                        helper.getAccountAdvDao().create(adv);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                // The app and found tables are emptied only when returnListData is 0; otherwise
                // the new items are added to the rows already there.
                if (returnListData == 0) {
                    helper.getAppDao().deleteBuilder().delete();
                }
                List<App> appList = user.applist;
                if (appList != null && appList.size() > 0) {
                    for (int i = 0; i < appList.size(); i++) {
                        App item = appList.get(i);
                        helper.getAppDao().create(item);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                if (returnListData == 0) {
                    helper.getFoundDao().deleteBuilder().delete();
                }
                List<Found> foundList = user.foundList;
                if (foundList != null && foundList.size() > 0) {
                    for (int i = 0; i < foundList.size(); i++) {
                        Found item = foundList.get(i);
                        helper.getFoundDao().create(item);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<Contact> addressBookList = user.addressBookList;
                // Contacts are replaced only when the reply has some: rows with usertype 1 and 2
                // are deleted, then each contact is inserted, and one failed insert does not stop
                // the rest.
                if (addressBookList != null && addressBookList.size() > 0) {
                    //更新数据
                    DeleteBuilder<Contact, Integer> deleteBuilder = helper.getContactData().deleteBuilder();
                    deleteBuilder.where().eq("usertype", 1);
                    deleteBuilder.delete();
                    deleteBuilder = helper.getContactData().deleteBuilder();
                    deleteBuilder.where().eq("usertype", 2);
                    deleteBuilder.delete();
                    for (int i = 0; i < addressBookList.size(); i++) {
                        try {
                            Contact item = addressBookList.get(i);
                            helper.getContactData().create(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The database work above has finished before listeners are notified and the login
            // flag is set, so anything they trigger sees the new account.
            BaseApplication.getInstance().notifyAccountChanged();
            BaseApplication.getInstance().setLogin(true);

            // The IM service is started before loginIm, which queues its login until the chat
            // service is available.
            BaseApplication.getInstance().startIMService();
            loginIm(user.loginname, user.loginpwd, role);
            String historyLocal = BaseApplication.getInstance().getSp()
                    .getString("loading_history_local" + user.getUserId(), "");
            String historyServer = BaseApplication.getInstance().getSp()
                    .getString("loading_history_server" + user.getUserId(), "");
            LogUtils.d("tag_historty----------------" + historyLocal);
            LogUtils.d("tag_histortyServer----------------" + historyServer);
            // picName is the eight-digit year-month-day of now, an underscore and the user id; for
            // user 42 it reads that day's digits followed by "_42".
            String picName = Utilities
                    .formatNow(new SimpleDateFormat("yyyyMMdd"))
                    .substring(0, 8)
                    + "_"
                    + user.getUserId();// 今天的年月日
            // With no loading image on the default account, the handler goes straight to
            // WHAT_MAIN; otherwise the download is skipped only when the saved local entry has
            // today's date and the saved server entry equals the current loading image.
            if (StringUtils.isEmpty(BaseApplication.getInstance()
                    .getDefaultAccount().getLoadingImg())) {
                handle.sendEmptyMessage(WHAT_MAIN);
            } else {
                if (StringUtils.isEmpty(historyLocal)) {
                    Message msg = new Message();
                    msg.what = WHAT_DOWLOAD;
                    msg.obj = picName;
                    handle.sendMessage(msg);
                } else {

                    // Only the part before the first underscore is compared, so a local history of
                    // the same day counts as current whatever the user id suffix.
                    String historyLocalTime = historyLocal.split("_")[0];
                    String todayTime = picName.split("_")[0];
                    if (!historyLocalTime.equals(todayTime)) {
                        Message msg = new Message();
                        msg.what = WHAT_DOWLOAD;
                        msg.obj = picName;
                        handle.sendMessage(msg);
                    } else {
                        if (!historyServer.equals(BaseApplication.getInstance()
                                .getDefaultAccount().getLoadingImg())) {
                            Message msg = new Message();
                            msg.what = WHAT_DOWLOAD;
                            msg.obj = picName;
                            handle.sendMessage(msg);

                        } else {
                            handle.sendEmptyMessage(WHAT_MAIN);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            StatusUtils.handleOtherError("网络通讯异常", mContext);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            StatusUtils.handleOtherError("网络通讯异常", mContext);
        }
    }

    /**
     * 登录IM
     */
    public static void loginIm(final String name, final String password,
                               final int role) {
        // The login call is wrapped in a runnable handed to callWhenServiceConnected rather than
        // made directly; a RemoteException from the chat service is only logged.
        BaseApplication.getInstance().callWhenServiceConnected(new Runnable() {

            @Override
            public void run() {

                try {
                    BaseApplication.getInstance().getChatService()
                            .login(name, password, role);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inserts one outgoing greeting into the chat message table the first time a class with a
     * non-zero task id is seen for the current user, then records it so later calls do nothing.
     */
    public static void createClassMessage(final Context context, ClassRoom classRoom, String loginname) {
        if (classRoom.getTaskid() != 0)
            if (BaseApplication.getInstance().getCurUserFirstLogin(
                    classRoom.getTaskid()) == 0) {
                String target_id = classRoom.getTaskid() + "";
                ContentValues cv = new ContentValues();

                // The user id gets the prefix "100" when mIsTeacher is true and "300" otherwise,
                // so default-account id 57 gives "10057" or "30057"; this depends on
                // onLoginSuccess having set mIsTeacher earlier in the process.
                String user_id = mIsTeacher ? "100"
                        + BaseApplication.getInstance().getDefaultAccount()
                        .getUserId() : "300"
                        + BaseApplication.getInstance().getDefaultAccount()
                        .getUserId();
                cv.put("user_id", user_id);
                cv.put("buddy_id", classRoom.getTaskid());
                cv.put("buddy_name",
                        classRoom.getClassroomNickName());
                cv.put("buddy_role_userid", target_id);
                cv.put(
                        "sender_id",
                        BaseApplication.getInstance().getDefaultAccount()
                                .getUserId());
                // The message body is Consts.HELLOWORLD followed directly by the class name, with
                // no separator.
                cv.put("body", Consts.HELLOWORLD
                        + "" + classRoom.getName());
                cv.put("is_inbound", 0);
                cv.put("type", 1);
                cv.put("group_id", classRoom.getId());

                Date now = new Date();
                SimpleDateFormat dataFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // Sent and received times use the same instant and the device's default locale.
                cv.put("sent_time", dataFormat.format(now));
                cv.put("received_time", dataFormat.format(now));

                cv.put("account_name", loginname);
                cv.put("chat_type", 1);
                // outbound_status is 0 when the chat service reports ready and -1 otherwise.
                cv.put(
                        "outbound_status",
                        BaseApplication.getInstance().chatServiceReady() ? 0
                                : -1);
                context.getContentResolver().insert(
                        Ws.MessageTable.CONTENT_URI, cv);

                // Marking the task id only after the insert means that if the insert throws, the
                // flag is not set and a later call tries again.
                BaseApplication.getInstance().setCurUserFirstLogin(
                        classRoom.getTaskid());
            }
    }

}
