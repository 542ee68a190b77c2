/*
 * Hosts H5 pages in a WebView and lets the page drive the screen. The static actionStart,
 * actionStartH5 and getIntent helpers pack a title, url, isPost flag, parameter map, optional
 * serializable JavaScript bridge and an isfrom source code into an Intent. onCreate reads these
 * extras, configures the WebView and its clients, then loads the page either as a signed POST body
 * or as a plain GET. Pages send commands back through a BROADCAST_ACTION_H5 broadcast (set title,
 * reload, go back, finish, pick a photo). The photo command leads through capture or album, crop,
 * save and a multipart avatar upload, and ends with a delayed reload of the page.
 */
package com.ralsarex.mobile72.js.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.FileUtils;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.http.ParamItem;
import com.ralsarex.mobile72.js.http.WDJsonObjectMultipartRequest;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.BaseJavaScript;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.RedDotUtil;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.UriUtil;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWebViewActivity extends BaseActivity implements OnClickListener {
    /** 加载url的message */
    public final static String KEY_URL = "url";

    /** 标题 */
    public final static String KEY_TITLE = "title";

    /** 当前登录账户的token */
    public final static String KEY_TOKEN = "token";

    /**
     * Extra holding a record id. updateRedDot uses it to clear unread marks, and initView uses it
     * to fetch an activity url when forWhat is 10002.
     */
    public final static String KEY_ID = "id";

    /**
     * Int extra selecting a follow-up action: 10002 fetches the page url by id in initView, and
     * the 10004 to 10020 codes pick a branch in updateRedDot.
     */
    public final static String KEY_START_FOR_WHAT = "forWhat";

    /** 更新头像 */
    private static final int HANDLER_WHAT_UPLOAD_FACE = 0;

    /** 推送消息的chat_id */
    public final static String KEY_PUSHMESSAGE_CHAT_ID = "key_pushmessage_chat_id";

    /** 分享，js调用title事件 */
    public final static int INTENT_KEY_H5_TITLE = 10;

    /** 分享，js调用goback事件 */
    public final static int INTENT_KEY_H5_GOBACK = 12;

    /** 分享，js调用finish事件 */
    public final static int INTENT_KEY_FINISH = 13;

    /** 分享，js调用reload事件 */
    public final static int INTENT_KEY_RELOAD = 14;

    /** 分享，js调用uploadHtmlPic事件 */
    public final static int INTENT_KEY_H5_UPLOADHTMLPIC = 21;

    /** 广播action，发起广播将url赋值key中action为此字段 */
    public final static String BROADCAST_ACTION_H5 = "broadcast_action_h5";

    /** 分享，js调用updateName事件 */
    public final static int INTENT_KEY_H5_UPDATENAME = 12;

    /**
     * Name of the int extra in a BROADCAST_ACTION_H5 broadcast; the receiver compares its value
     * with the INTENT_KEY_* codes above.
     */
    public static final String INTENT_KEY_H5 = "key";

    public static final String BROADCAST_ACTION_AVATAR = "broadcast_action_avatar";
    /**
     * Same value as the album case 3 in onActivityResult, which forwards the picked image to the
     * photo wall.
     */
    public static final int REQUEST_ADD_PIC = 3;
    private WebView mWebView;

    /**
     * Matched by case 107 in onActivityResult, which passes the captured photo to
     * onTakePhotoSucced.
     */
    public static final int PIC_TAKE_PHOTO2 = 107;// 拍照获取照片
    /**
     * Pending file-chooser callback on Lollipop and later. It must be answered once, by
     * onActivityResult under REQUEST_SELECT_FILE, and is nulled after use.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code for the Lollipop and later file chooser started in onShowFileChooser.
     */
    public static final int REQUEST_SELECT_FILE = 202;
    /**
     * 文件选择回调
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Request code for the older openFileChooser path; its result is answered through
     * mUploadMessage.
     */
    public static final int FILECHOOSER_RESULTCODE = 201;

    private static final String TAG = "NewWebViewActivity";

    /**
     * Page-load progress bar driven by onProgressChanged.
     */
    private ProgressBar bar;

    private String title;
    private String url;
    /**
     * When true (the default if the extra is absent), loadUrl and reload send the signed form
     * fields as a POST body instead of a GET.
     */
    private boolean isPost = true;
    /**
     * Optional extra parameters passed to Common.h5_Des3_2 when the signed body is built; null
     * selects the no-argument overload.
     */
    private HashMap<String, String> params = null;
    /**
     * Bridge exposed to page script. When it is non-null, links to other hosts are sent to outside
     * apps instead of this WebView.
     */
    private BaseJavaScript javascript = null;
    private TextView tvSearch;
    /**
     * 0 makes goBack close the screen at once. An H5 goback broadcast overwrites it, and the value
     * then stays in force for later taps on the back button.
     */
    private int isgoBack = 1;// 是否点返回按钮就返回上一个界面。
    /**
     * "1" shows the filter button. Only the H5 title broadcast sets it, so the button starts
     * hidden.
     */
    private String isShow_Search = null;
    private String firstUrl = "";

    /**
     * Holds at most one entry: the first URL the page navigated to inside this WebView. goBack
     * uses it to tell when the user is leaving that page.
     */
    private List<String> history = new ArrayList<String>();

    private RelativeLayout relativelayout1;

    private Sensor mSensor;
    private SensorManager mSensorManager;
    private AudioManager audioManager;

    /**
     * Created during field initialisation of the activity, so it runs on the main thread. It only
     * handles the delayed reload after a successful avatar upload.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_WHAT_UPLOAD_FACE:
                    // Uses loadUrl rather than reload so the start url is posted again with a
                    // fresh signature.
                    loadUrl();
                    break;
            }
        }
    };

    /**
     * 回退
     *
     * @param isgoBack 为0时直接关闭页面
     */
    private void goBack(int isgoBack) {
        // For example: start page A, then link B. shouldOverrideUrlLoading records B. On B,
        // canGoBack is true and B matches history[0], so the entry is removed and A is posted
        // again. On A, history is now empty, so the screen finishes. The WebView's own goBack is
        // used only while history is non-empty and the current page matches neither history[0] nor
        // url.
        if (isgoBack == 0) {
            finish();
        } else {
            if (mWebView.canGoBack()) {
                String orgurl = mWebView.getOriginalUrl();
                if (history.size() > 0 && (orgurl.equals(history.get(0)) || orgurl.equals(url))) {
                    history.remove(0);
                    loadUrl();
                } else {
                    if (history.size() == 0) {
                        finish();
                    } else {
                        mWebView.goBack();
                    }
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initView looks up views, and initParam must run before
        // initView because initView reads title, url and isfrom.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_webview);
        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //初始化intent中参数
        initParam();
        initView();

        updateRedDot();

    }

    /**
     * Reads the launch extras. isPost defaults to true, isfrom defaults to 0, and the map and
     * class name may be null.
     */
    private void initParam() {
        title = getIntent().getStringExtra(KEY_TITLE);
        url = getIntent().getStringExtra(KEY_URL);
        isPost = getIntent().getBooleanExtra("isPost", true);
        isfrom = getIntent().getIntExtra("isfrom", 0);
        params = (HashMap<String, String>) getIntent().getSerializableExtra("hashMap");
        className = getIntent().getStringExtra("className");
    }

    /**
     * 屏幕旋转时调用此方法
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Source code set by the launcher. 1 makes the back button finish directly, and 2 selects the
     * appToken request in loadUrl.
     */
    private int isfrom = 0;
    private CustomDialog choosePicDialog;
    /**
     * Analytics page name; onPause reports only when it is non-empty.
     */
    private String className;

    /**
     * Builds the title bar, configures the WebView with its two clients, attaches the bridge,
     * registers the H5 receiver, then chooses how to obtain and load the first page.
     */
    private void initView() {
        relativelayout1 = (RelativeLayout) findViewById(R.id.relativelayout1);

        // A missing title becomes the empty string before setTitle.
        title = TextUtils.isEmpty(title) ? "" : title;
        setTitle(title);
        findViewById(R.id.back).setOnClickListener(this);
        tvSearch = (TextView) findViewById(R.id.tvSet);
        tvSearch.setOnClickListener(this);
        if ("1".equals(isShow_Search)) {
            tvSearch.setVisibility(View.VISIBLE);
            tvSearch.setText("筛选");
        } else {
            tvSearch.setVisibility(View.GONE);
        }
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        mWebView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = mWebView.getSettings();
        // LOAD_NO_CACHE makes every page load go to the network, and DOM storage is enabled for
        // page scripts.
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        // These named interfaces are removed on API 11 and later, before any page is loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //3.0以上删除这三个接口，要不然有操作安全问题
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        }
        // Intercepts every navigation; the three overridden callbacks besides
        // shouldOverrideUrlLoading only log.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                LogUtils.d("webview loadresource:" + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                LogUtils.d("NewWebViewActivityhistory add url:" + url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.d("webview onPageFinished:" + url);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Schemes other than http and https are handed to the system with ACTION_VIEW. If
                // no app handles them, the exception is swallowed and nothing happens.
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {

                    }

                } else if (javascript != null && !UriUtil.isSameHost(NewWebViewActivity.this.url, url)) {
                    // Taken only when a bridge is attached and UriUtil.isSameHost reports that the
                    // link's host differs from the start url, so such pages never load here with
                    // the bridge present.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {

                    }
                } else {
                    LogUtils.d("NewWebViewActivityhistory add url:" + url);

                    // Only the first in-app navigation is recorded, giving goBack a single marker.
                    if (history.size() == 0) {
                        history.add(url);
                    }

                    // Always true in this branch because non-http links were handled above; the
                    // WebView loads the link explicitly.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    }

                }

                // Returning true for every URL means the WebView never navigates on its own; each
                // load happens in the branches above.
                return true;
            }
        });
        // Handles file choosing, progress and fullscreen custom views for the page.
        mWebView.setWebChromeClient(new WebChromeClient() {
            private View myView = null;
            private CustomViewCallback myCallback = null;

            // The openFileChooser methods are not overrides; older WebViews find them by name.
            // Each stores the callback in mUploadMessage and opens an ACTION_GET_CONTENT chooser
            // for any type. onActivityResult answers under FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                if (context.getClass() == MainActivity.class)
                    ((NewWebViewActivity) context).mUploadMessage = uploadMsg;

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((NewWebViewActivity) context).startActivityForResult(Intent.createChooser(i, "文件选择"),
                        FILECHOOSER_RESULTCODE);

            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

                if (((NewWebViewActivity) context).getClass() == NewWebViewActivity.class)
                    ((NewWebViewActivity) context).mUploadMessage = uploadMsg;

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((NewWebViewActivity) context).startActivityForResult(
                        Intent.createChooser(i, "文件选择"), FILECHOOSER_RESULTCODE);

            }

            // Same flow again; acceptType and capture are ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {
                if (((NewWebViewActivity) context).getClass() == NewWebViewActivity.class)
                    ((NewWebViewActivity) context).mUploadMessage = uploadMsg;

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ((NewWebViewActivity) context).startActivityForResult(
                        Intent.createChooser(i, "文件选择"), FILECHOOSER_RESULTCODE);

            }

            // For Android 5.0+
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Only one callback may be pending. The previous one is answered with null so its
                // page is not left waiting, then it is replaced.
                if (((NewWebViewActivity) context).uploadMessage != null) {
                    ((NewWebViewActivity) context).uploadMessage.onReceiveValue(null);
                    ((NewWebViewActivity) context).uploadMessage = null;

                }

                ((NewWebViewActivity) context).uploadMessage = filePathCallback;

                // The chooser intent is built from the page's accept types by FileChooserParams.
                Intent intent = fileChooserParams.createIntent();
                try {
                    ((NewWebViewActivity) context).startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    ((NewWebViewActivity) context).uploadMessage = null;
                    // When no app can pick files, the callback is dropped and false is returned to
                    // WebView, so the page's input gets no result.
                    Toast.makeText(context, "不能打开文件选择器", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden. Any lower value shows it again and sets its position,
                // so a new load restarts the visible bar.
                if (progress == 100) {
                    bar.setVisibility(View.INVISIBLE);

                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);

                    }
                    bar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // When a custom view is already showing, the old callback is told it was hidden
                // and the new view is not shown.
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                    return;
                }

                // Fullscreen content such as video forces landscape, hides the title bar layout
                // and swaps the WebView for the supplied view in the same parent.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                relativelayout1.setVisibility(View.GONE);
                long nThreadID = Thread.currentThread().getId();
                ViewGroup parent = (ViewGroup) mWebView.getParent();
                String strName = parent.getClass().getName();
                parent.removeView(mWebView);
                parent.addView(view);
                myView = view;
                myCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                long nThreadID = Thread.currentThread().getId();
                // Reverses onShowCustomView: puts the WebView back in its parent, restores
                // portrait and shows the title bar again.
                if (myView != null) {
                    if (myCallback != null) {
                        myCallback.onCustomViewHidden();
                        myCallback = null;
                    }

                    ViewGroup parent = (ViewGroup) myView.getParent();
                    parent.removeView(myView);
                    parent.addView(mWebView);
                    myView = null;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    relativelayout1.setVisibility(View.VISIBLE);
                }
            }
        });
        // The bridge arrives as a deserialized extra, so it gets this activity's context and
        // WebView assigned before it is registered under its own name.
        if (getIntent().hasExtra("javascript")) {
            javascript = (BaseJavaScript) getIntent().getSerializableExtra("javascript");
            if (javascript != null) {
                javascript.context = context;
                javascript.mWebView = mWebView;
                mWebView.addJavascriptInterface(javascript, javascript.name);
            }
        }
        // 注册H5页面事件广播
        registerReceiver(receiver, new IntentFilter(BROADCAST_ACTION_H5));

        // Start choice: a url loads directly. Otherwise, an id with forWhat 10002 fetches the url
        // from the server. Any other case calls loadUrl with a null url, which shows a toast and
        // finishes.
        String jxhdId = getIntent().getStringExtra("id");
        if (!TextUtils.isEmpty(url)) {
            loadUrl();
        } else {
            if (!TextUtils.isEmpty(jxhdId)) {
                int what = getIntent().getIntExtra("forWhat", 0);
                if (what == 10002) {//活动，通过id获取活动url
                    getHuodongUrl(jxhdId);
                } else {
                    loadUrl();
                }
            } else {
                loadUrl();
            }
        }
    }

    /**
     * Requires url to start with http or file; otherwise it shows a toast and closes. isfrom 2
     * uses the appToken form, or a GET when the type extra is "4", so that extra must be non-null.
     * Other sources choose POST or GET by isPost.
     */
    private void loadUrl() {
        if (url != null && (url.startsWith("http") || url.startsWith("file"))) {
            if (isfrom == 2) {
                String token = getIntent().getStringExtra("appToken");
                if (getIntent().getStringExtra("type").equals("4")) {
                    mWebView.loadUrl(url);
                } else {
                    // For example, token "abc" with a teacher account gives the body
                    // "appToken=abc&userType=1"; any other account gives userType=3.
                    String AppToken2 = "appToken=" + token + "&userType=" + (BaseApplication.getInstance().isTeacher() ? 1 : 3);
                    mWebView.postUrl(url, EncodingUtils.getBytes(AppToken2, "base64"));
                }
            } else {
                // The POST body carries the fields returned by Common.h5_Des3_2, each URL-encoded,
                // plus fixed origin and osType values and the userType 1 or 3 taken from
                // isTeacher.
                if (isPost) {
                    String str = "";
                    try {
                        HashMap<String, String> p;
                        if (params == null) {
                            p = Common.h5_Des3_2();
                        } else {
                            p = Common.h5_Des3_2(params);
                        }
                        str = "commandtype=" + URLEncoder.encode(p.get("commandtype"), "UTF-8")
                                + "&extend=" + URLEncoder.encode(p.get("extend"), "UTF-8")
                                + "&origin=" + "K12"
                                + "&sig=" + URLEncoder.encode(p.get("sig"), "UTF-8")
                                + "&secretStr=" + URLEncoder.encode(p.get("secretStr"), "UTF-8")
                                + "&secretVersion=" + URLEncoder.encode(p.get("secretVersion"), "UTF-8")
                                + "&osType=aa" + "&userType=" + (BaseApplication.getInstance().isTeacher() ? 1 : 3);
                        LogUtils.i("&userType=" + (BaseApplication.getInstance().isTeacher() ? 1 : 3));
                        // Only the personal-information page gets an extra parameter a holding the
                        // current time from Utilities.formatNow.
                        if (url.equals(Consts.H5_PersonInformationUrlAddress)) {
                            String a = Utilities.formatNow(null);
                            str = str + "&a=" + a;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    LogUtils.d("NewWebViewActivitywebview posturl:" + url);
                    mWebView.postUrl(url, EncodingUtils.getBytes(str, "base64"));
                } else {
                    mWebView.loadUrl(url);
                }
            }

            // A non-empty HE_ThirdNameA query parameter in the url replaces the title. Parse
            // failures are only printed.
            try {
                Uri u = Uri.parse(url);
                String thirdNameA = u.getQueryParameter("HE_ThirdNameA");
                LogUtils.d("HE_ThirdNameA:" + thirdNameA);
                if (!StringUtils.isEmpty(thirdNameA)) {
                    setTitle(thirdNameA);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            T.showShort(this, "地址格式不对");
            finish();
        }
    }

    /**
     * Re-signs the body with a fresh Common.h5_Des3_2 call and posts it to the WebView's current
     * original URL, not to the start url. In GET mode it reloads that URL. The isfrom 2 appToken
     * form is never used here.
     */
    private void reload() {
        if (isPost) {
            String str = "";
            HashMap<String, String> p;
            try {
                if (params == null) {
                    p = Common.h5_Des3_2();
                } else {
                    p = Common.h5_Des3_2(params);
                }
                str = "commandtype=" + URLEncoder.encode(p.get("commandtype"), "UTF-8")
                        + "&extend=" + URLEncoder.encode(p.get("extend"), "UTF-8")
                        + "&origin=" + "K12"
                        + "&sig=" + URLEncoder.encode(p.get("sig"), "UTF-8")
                        + "&secretStr=" + URLEncoder.encode(p.get("secretStr"), "UTF-8")
                        + "&secretVersion=" + URLEncoder.encode(p.get("secretVersion"), "UTF-8")
                        + "&osType=aa" + "&userType=" + (BaseApplication.getInstance().isTeacher() ? 1 : 3);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            LogUtils.d("NewWebViewActivitywebview posturl:" + mWebView.getOriginalUrl());
            mWebView.postUrl(mWebView.getOriginalUrl(), EncodingUtils.getBytes(str, "base64"));
        } else {
            mWebView.loadUrl(mWebView.getOriginalUrl());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:// 返回按钮
                if (isfrom == 1) {
                    finish();
                } else
                    goBack(isgoBack);
                break;
            case R.id.tvSet:
                Intent intent_search = new Intent(context, CommonWebViewActivity.class);
                intent_search.putExtra("title", "");
                intent_search.putExtra("url", Consts.H5_FindResLableUrlAddress);
                startActivityForResult(intent_search, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Request codes for the avatar flow: camera, album, then crop.
     */
    private static final int PIC_ALBUM = 1005;
    private static final int PIC_OK = 1006;
    private static final int PIC_TAKEPHOTO = 1004;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:// 搜索校内资源
                    if (data != null) {
                        // The returned jsonString is passed to the page function searchResList
                        // inside single quotes.
                        String s = data.getExtras().getString("jsonString");
                        mWebView.loadUrl("javascript:searchResList('" + s + "')");
                    }

                    break;
                case 3:// 从相册中选择
                    if (data != null) {
                        // Resolves the picked image to a file path and hands it to
                        // SendToPhotoWallActivity with the bridge's upPhotoWall00 ids.
                        // Long.parseLong throws if that id is not numeric. The 1009 result reloads
                        // the page.
                        String imgAbsolutePath = FileUtils.getPath(NewWebViewActivity.this,
                                data.getData());

                        if (javascript != null) {
                            String photoWall00_studentId = ((JxhdJavaScript) javascript).upPhotoWall00_studentId;
                            long photoWall00_id = Long
                                    .parseLong(((JxhdJavaScript) javascript).upPhotoWall00_id);
                            startActivityForResult(SendToPhotoWallActivity.getWallIntent(
                                    (Activity) context, Uri.fromFile(new File(imgAbsolutePath)),
                                    photoWall00_id, photoWall00_studentId), 1009);
                        }
                    }
                    break;
                case 107:
                    if (resultCode == RESULT_OK) {
                        onTakePhotoSucced(data);
                    }

                    break;
                case PIC_TAKEPHOTO:// 拍照之后处理照片
                    // 设置文件保存路径这里放在跟目录下
                    File temp = new File(Environment.getExternalStorageDirectory() + "/xiaoma.jpg");
                    // 拍照之后进行裁剪
                    startPhotoZoom(Uri.fromFile(temp));
                    break;
                case PIC_ALBUM:// 相册之后处理照片

                    if (data != null) {
                        // 选图之后进行裁剪
                        startPhotoZoom(data.getData());
                    }
                    break;
                case PIC_OK:
                    // The crop output in uritempFile is read after 500 ms on a new Handler, then
                    // saved to the upload file and sent by updateUserAvatar. Any failure is only
                    // printed.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                Bitmap photo = BitmapFactory.decodeStream(getContentResolver().openInputStream(
                                        uritempFile));

                                saveBitmapFile(photo);

                                updateUserAvatar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);

                    break;
                case 1009:// 照片墙发送完成后刷新
                    // After a photo-wall post, the current page is re-posted so it shows the new
                    // item.
                    if (mWebView != null)
                        reload();
                    break;
                default:
                    break;
            }
        }
        // On Lollipop and later, parseResult returns null for a cancel, so the page always
        // receives an answer and the callback is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // Cancel or missing data yields null for the older callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else {
            Toast.makeText(context, "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uses the application's upload output file as the captured image and opens the photo-wall
     * sender with the bridge's ids, expecting result 1009.
     */
    private void onTakePhotoSucced(Intent data) {
        String imgAbsolutePath = mApp.getUploadImageOutputFile().toString();
        if (javascript != null) {
            String photoWall00_studentId = ((JxhdJavaScript) javascript).upPhotoWall00_studentId;
            long photoWall00_id = Long.parseLong(((JxhdJavaScript) javascript).upPhotoWall00_id);
            startActivityForResult(SendToPhotoWallActivity.getWallIntent((Activity) context,
                    Uri.fromFile(new File(imgAbsolutePath)), photoWall00_id, photoWall00_studentId), 1009);
        }
    }

    /**
     * 上传头像
     */
    private void updateUserAvatar() {
        // Sends commandtype uploadMyAvatar and the file saved by saveBitmapFile as a multipart
        // POST. When no file was saved, an empty string goes in its place.
        ProgressDialogUtils.showProgressDialog("正在提交，请稍候", this, false);

        List<ParamItem> params = new ArrayList<ParamItem>();
        params.add(new ParamItem("commandtype", "uploadMyAvatar", 1));
        if (file != null) {
            params.add(new ParamItem("fileupload", file, 2));
        } else {
            params.add(new ParamItem("fileupload", "", 2));
        }

        final String TAG = "NewWebViewActivity";
        WDJsonObjectMultipartRequest mRequest = new WDJsonObjectMultipartRequest(
                Consts.SERVER_uploadMyAvatar, Request.Method.POST, params, true,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        ProgressDialogUtils.dismissProgressBar();
                        // optInt gives 0 when ret is missing, so such a reply counts as success.
                        if (json.optInt("ret") == 0) {
                            String msg = null;
                            String data = null;
                            try {
                                msg = json.getString("msg");
                                data = json.getString("data");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The returned data string is stored as the current account's avatar
                            // and written through the account DAO before anyone is notified.
                            AccountData accountData = getCurAccount();
                            accountData.setAvatar(data);
                            try {
                                mApp.mHelper.getAccountDao().createOrUpdate(accountData);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            // 发广播通知更新头像
                            Intent intent = new Intent("broadcast_action_update_unread");
                            intent.putExtra("key_broad_for_what", 1);
                            sendBroadcast(intent);

                            // The page is reloaded through handler one second later via loadUrl.
                            Message message = new Message();
                            message.what = HANDLER_WHAT_UPLOAD_FACE;
                            handler.sendMessageDelayed(message, 1000);

                            Toast.makeText(NewWebViewActivity.this.context, msg, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            String msg = null;
                            try {
                                msg = json.getString("msg");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(NewWebViewActivity.this.context, msg, Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                // Failures close the progress dialog and are reported through StatusUtils.
                ProgressDialogUtils.dismissProgressBar();
                StatusUtils.handleError(arg0, NewWebViewActivity.this);
            }
        });

        // Queued under this activity's tag.
        BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
    }

    /**
     * Crop output location, set by startPhotoZoom and read when PIC_OK returns.
     */
    Uri uritempFile;
    /**
     * Last file written by saveBitmapFile; updateUserAvatar uploads it.
     */
    private File file;

    /**
     * Shows a bottom sheet with camera, album and cancel. Each button closes the dialog first, and
     * the two picks continue in onActivityResult under PIC_TAKEPHOTO or PIC_ALBUM.
     */
    private void getPhoto() {
        //弹窗
        choosePicDialog = new CustomDialog(context, true);
        choosePicDialog.setCustomView(R.layout.pic_select_dlg);
        Window window = choosePicDialog.getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout lyDlg = (LinearLayout) choosePicDialog
                .findViewById(com.ralsarex.ui.R.id.dialog_layout);
        lyDlg.setPadding(0, 0, 0, 0);
        Button btnTakePhoto = (Button) choosePicDialog.findViewById(R.id.btnTakePhoto);
        Button btnAlbum = (Button) choosePicDialog.findViewById(R.id.btnAlbum);
        Button btnCancel = (Button) choosePicDialog.findViewById(R.id.btnCancel);
        btnTakePhoto.setOnClickListener(new OnClickListener() {// 打开相机

            @Override
            public void onClick(View v) {
                choosePicDialog.dismiss();
                // The photo is written to xiaoma.jpg in external storage root, where PIC_TAKEPHOTO
                // later reads it.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // 这里使用了照片的绝对路径，当然不在sd卡上，那么会报错
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "xiaoma.jpg")));
                startActivityForResult(intent, PIC_TAKEPHOTO);
            }
        });
        btnAlbum.setOnClickListener(new OnClickListener() { // 打开相册

            @Override
            public void onClick(View v) {

                choosePicDialog.dismiss();
                // Picks from the external image store; the chosen Uri arrives under PIC_ALBUM.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, PIC_ALBUM);
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() { // 取消操作

            @Override
            public void onClick(View v) {
                choosePicDialog.dismiss();
            }
        });
        choosePicDialog.setCancelable(true);
        choosePicDialog.show();
    }

    public void startPhotoZoom(Uri uri) {

        // Asks a crop activity for a square 1:1 crop scaled to 150 by 150 pixels, saved as JPEG to
        // small.jpg in external storage. The result comes back as PIC_OK.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);

        uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PIC_OK);
    }

    // 处理裁剪后头像
    private void setPicToView(Intent picdata) {
        // Takes the cropped bitmap from the "data" extra, saves it and uploads it. It does nothing
        // when the intent has no extras.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(getResources(), photo);

            saveBitmapFile(photo);
            updateUserAvatar();
        }
    }

    // 保存文件到本地
    public void saveBitmapFile(Bitmap bitmap) {

        // file is set before writing, so updateUserAvatar still sends this path if the write
        // fails. JPEG quality 100 overwrites the previous upload image.
        file = mApp.getUploadImageOutputFile();
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);// 将图片压缩到流中
            bos.flush();// 输出
            bos.close();// 关闭
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes page commands. The INTENT_KEY_H5 int picks the action, and broadcasts with any other
     * code or action are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BROADCAST_ACTION_H5.equals(intent.getAction())) {
                int key = intent.getIntExtra(INTENT_KEY_H5, 0);
                switch (key) {
                    case INTENT_KEY_H5_TITLE:
                        // A title command also carries isShow_Search, which shows the filter
                        // button when it is "1" and hides it otherwise.
                        title = intent.getStringExtra("title");
                        isShow_Search = intent.getStringExtra("isShow_Search");
                        setTitle(title);
                        if ("1".equals(isShow_Search)) {
                            tvSearch.setVisibility(View.VISIBLE);
                            tvSearch.setText("筛选");
                        } else {
                            tvSearch.setVisibility(View.GONE);
                        }
                        break;
                    case INTENT_KEY_RELOAD:
                        reload();
                        break;
                    case INTENT_KEY_H5_UPLOADHTMLPIC:
                        getPhoto();
                        break;
                    case INTENT_KEY_H5_GOBACK:
                        // A missing isgoBack extra reads as 0, which closes the screen. The value
                        // is kept so later back-button taps behave the same way.
                        isgoBack = intent.getIntExtra("isgoBack", 0);
                        goBack(isgoBack);
                        break;
                    case INTENT_KEY_FINISH:
                        finish();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key does not walk web history. In landscape it only restores portrait;
        // otherwise it finishes. Other keys use the default handling.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // webview借用屏幕旋转时
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        // Unless the shared preference BANJIQUAN_UNCLEAR is "1", it removes session cookies,
        // broadcasts receiver_fragment_webview_refresh, clears cache and history, destroys the
        // WebView and deletes its databases. An exception in that path runs the same cleanup
        // again.
        super.onDestroy();
        //判断不需要更新班级圈时清理webview
        if (mWebView != null) {
            try {
                SharedPreferences sp = BaseApplication.getInstance().getSp();
                String requestUpdate = sp.getString("BANJIQUAN_UNCLEAR", "0");
                if (!requestUpdate.equals("1")) {
                    //清除cookies
                    CookieManager.getInstance().removeSessionCookie();
                    sendBroadcast(new Intent("receiver_fragment_webview_refresh"));
                    if (mWebView != null) {
                        //清除SD上面的缓存
                        mWebView.clearCache(true);
                        //清除浏览历史
                        mWebView.clearHistory();
                        mWebView.removeAllViews();
                        mWebView.destroy();
                        context.deleteDatabase("webview.db");
                        context.deleteDatabase("webviewCache.db");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();


                CookieManager.getInstance().removeSessionCookie();
                sendBroadcast(new Intent("receiver_fragment_webview_refresh"));
                if (mWebView != null) {
                    //清除SD上面的缓存
                    mWebView.clearCache(true);
                    //清除浏览历史
                    mWebView.clearHistory();
                    mWebView.removeAllViews();
                    mWebView.destroy();
                    context.deleteDatabase("webview.db");
                    context.deleteDatabase("webviewCache.db");
                }


            }
        }
        // Clears the config callback held by Utilities.
        Utilities.setConfigCallback(null);
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // that message is ignored and any other one is rethrown.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
            } else {
                // unexpected, re-throw
                throw e;
            }
        }


    }

    @Override
    protected void onPause() {
        // Analytics page end and pause are reported only for a non-empty className.
        super.onPause();
        // 若页面不要求记录页面访问情况，则此处参数传空字符串""(null)
        if (!"".equals(className) && className != null) {
            MobclickAgent.onPageEnd(className);
            MobclickAgent.onPause(this);
        }
        // 通过反射调用WebView的onPause
        try {
            // WebView's onPause is called reflectively, and any failure is only printed, so
            // pausing never stops on it.
            Method method = mWebView.getClass().getMethod("onPause");
            method.invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 通过反射调用WebView的onResume
        try {
            // Matches onPause: WebView's onResume is called reflectively and failures are printed.
            Method method = mWebView.getClass().getMethod("onResume");
            method.invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开新的H5界面
     *
     * @param title 标题
     * @param url   地址
     * @param isPost 地址用post还是get
     * @param hashMap
     */
    public static void actionStart(Context context, String title, String url, boolean isPost,
                                   HashMap<String, String> hashMap, String className) {
        // Resolves to the seven-argument overload with no bridge, which then launches with isfrom
        // 0.
        actionStart(context, title, url, isPost, hashMap, null, className);
    }

    /**
     * 打开新的H5界面
     *
     * @param title         标题
     * @param url           地址
     * @param isPost        地址用post还是get
     * @param hashMap
     * @param javaScript
     * @param className     统计当前页面类名的字符
     * @param isfrom        页面来源
     */
    public static void actionStart(Context context, String title, String url, boolean isPost,
                                   HashMap<String, String> hashMap, BaseJavaScript javaScript, String className, int isfrom) {
        // Every other launch path uses the same extra keys that initParam and initView read.
        Intent intent = new Intent(context, NewWebViewActivity.class);
        intent.putExtra(NewWebViewActivity.KEY_TITLE, title);
        intent.putExtra(NewWebViewActivity.KEY_URL, url);
        intent.putExtra("isPost", isPost);
        intent.putExtra("hashMap", hashMap);
        intent.putExtra("className", className);
        intent.putExtra("isfrom", isfrom);
        if (javaScript != null) {
            intent.putExtra("javascript", javaScript);
        }
        context.startActivity(intent);
    }

    /**
     * 打开H5界面
     *
     * @param type
     */
    public static void actionStart(Context context, String title, String url, boolean isPost,
                                   HashMap<String, String> hashMap, BaseJavaScript javaScript, String type, String id, String className) {
        // A numeric type is stored as the chat id, and chat ids 10006, 10014 and 10018 become
        // forWhat 10004 so the class-message red dots update. For example, "10014" gives forWhat
        // 10004. A non-numeric type throws, the exception is caught, and nothing starts.
        try {
            Intent intent = new Intent(context, NewWebViewActivity.class);
            intent.putExtra(NewWebViewActivity.KEY_TITLE, title);
            intent.putExtra(NewWebViewActivity.KEY_URL, url);
            intent.putExtra("isPost", isPost);
            intent.putExtra("hashMap", hashMap);
            intent.putExtra("className", className);
            if (!TextUtils.isEmpty(type)) {
                intent.putExtra(KEY_PUSHMESSAGE_CHAT_ID, type);
                int chaid = Integer.parseInt(type);
                //由于推送消息，消息都是点击查看，也更新side 红点
                if (chaid == 10006
                        || chaid == 10014
                        || chaid == 10018) {
                    chaid = 10004;
                }
                intent.putExtra(NewWebViewActivity.KEY_START_FOR_WHAT, chaid);
            }
            intent.putExtra(NewWebViewActivity.KEY_ID, id);
            intent.putExtra("isfrom", 0);
            if (javaScript != null) {
                intent.putExtra("javascript", javaScript);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 打开H5界面，附带推送消息的chat_id
     *
     * @param type 推送消息的chat_id
     */
    public static void actionStart(Context context, String title, String url, boolean isPost,
                                   HashMap<String, String> hashMap, BaseJavaScript javaScript, String type, String className) {
        // type is stored without forWhat. updateRedDot later parses it with Integer.parseInt, so
        // it must be a numeric string.
        Intent intent = new Intent(context, NewWebViewActivity.class);
        intent.putExtra(NewWebViewActivity.KEY_TITLE, title);
        intent.putExtra(NewWebViewActivity.KEY_URL, url);
        intent.putExtra("isPost", isPost);
        intent.putExtra("hashMap", hashMap);
        intent.putExtra("className", className);
        intent.putExtra(KEY_PUSHMESSAGE_CHAT_ID, type);
        intent.putExtra("isfrom", 0);
        if (javaScript != null) {
            intent.putExtra("javascript", javaScript);
        }
        context.startActivity(intent);
    }

    /**
     * 打开新的H5页面
     *
     * @param context
     * @param title
     * @param url
     * @param isPost
     * @param hashMap
     * @param javaScript
     * @param className
     */
    public static void actionStart(Context context, String title, String url, boolean isPost,
                                   HashMap<String, String> hashMap, BaseJavaScript javaScript, String className) {
        // Launches with isfrom 0.
        LogUtils.d("url1:" + url);
        actionStart(context, title, url, isPost, hashMap, javaScript, className, 0);
    }

    public static void actionStartH5(Context context, String title, String url, String token,
                                     String type, BaseJavaScript javaScript) {
        // isfrom 2 makes loadUrl send appToken and userType, or a plain GET when type is "4". type
        // must be non-null because loadUrl calls equals on it.
        Intent intent = new Intent(context, NewWebViewActivity.class);
        intent.putExtra(NewWebViewActivity.KEY_TITLE, title);
        intent.putExtra(NewWebViewActivity.KEY_URL, url);
        intent.putExtra("appToken", token);
        intent.putExtra("type", type);
        intent.putExtra("javascript", javaScript);
        intent.putExtra("isfrom", 2);
        if (javaScript != null) {
            intent.putExtra("javascript", javaScript);
        }
        context.startActivity(intent);
    }

    /**
     * 打开新的H5界面
     *
     * @param context
     * @param title
     * @param url
     * @param isPost
     * @param isSearch
     * @param hashMap
     * @param javaScript
     * @param className
     */
    public static void actionStart_search(Context context, String title, String url, boolean isPost, boolean isSearch,
                                          HashMap<String, String> hashMap, BaseJavaScript javaScript, String className) {
        // isfrom is not set, so initParam reads 0.
        Intent intent = new Intent(context, NewWebViewActivity.class);
        intent.putExtra(NewWebViewActivity.KEY_TITLE, title);
        intent.putExtra(NewWebViewActivity.KEY_URL, url);
        intent.putExtra("isPost", isPost);
        intent.putExtra("isSearch", isSearch);
        intent.putExtra("hashMap", hashMap);
        intent.putExtra("className", className);
        if (javaScript != null) {
            intent.putExtra("javascript", javaScript);
        }
        context.startActivity(intent);
    }

    /**
     * 打开新的H5页面
     *
     * @param context
     * @param title
     * @param url
     * @param isPost
     * @param hashMap
     * @param javaScript
     * @param isfrom
     * @param className
     */
    public static void actionStart_addClass(Context context, String title, String url, boolean isPost,
                                            HashMap<String, String> hashMap, BaseJavaScript javaScript, int isfrom, String className) {
        // isfrom is chosen by the caller; 1 makes the back button close the screen directly.
        Intent intent = new Intent(context, NewWebViewActivity.class);
        intent.putExtra(NewWebViewActivity.KEY_TITLE, title);
        intent.putExtra(NewWebViewActivity.KEY_URL, url);
        intent.putExtra("isPost", isPost);
        intent.putExtra("hashMap", hashMap);
        intent.putExtra("isfrom", isfrom);
        intent.putExtra("className", className);
        if (javaScript != null) {
            intent.putExtra("javascript", javaScript);
        }
        context.startActivity(intent);
    }


    /**
     * Builds the launch Intent without starting it, with isfrom 0.
     */
    public static Intent getIntent(Context context, String title, String url, boolean isPost,
                                   HashMap<String, String> hashMap, BaseJavaScript javaScript, String className) {
        return getIntent(context, title, url, isPost, hashMap, javaScript, className, 0);
    }

    public static Intent getIntent(Context context, String title, String url, boolean isPost,
                                   HashMap<String, String> hashMap, BaseJavaScript javaScript, String className, int isFrom) {
        // Same extras as the launching overloads, returned for the caller to start.
        Intent intent = new Intent(context, NewWebViewActivity.class);
        intent.putExtra(NewWebViewActivity.KEY_TITLE, title);
        intent.putExtra(NewWebViewActivity.KEY_URL, url);
        intent.putExtra("isPost", isPost);
        intent.putExtra("hashMap", hashMap);
        intent.putExtra("className", className);
        intent.putExtra("isfrom", isFrom);
        if (javaScript != null) {
            intent.putExtra("javascript", javaScript);
        }
        return intent;
    }

    /***
     * 更新红点
     *
     */
    private void updateRedDot() {
        // Runs once from onCreate and acts on forWhat: the 10004 and 10013 branches mark the
        // message read and broadcast refreshes, 10005 and 10020 broadcast refreshes (10020 also
        // saves the subscription), and 10011 and 10015 clear all or one class-circle unread entry.
        int forWhat = getIntent().getIntExtra(KEY_START_FOR_WHAT, 0);
        switch (forWhat) {
            case 10004: {
                RedDotUtil.saveClassSms(this, getIntent().getStringExtra(KEY_ID));
                Intent intent = new Intent("broadcast_action_push_class_sms");
                intent.putExtra("isJxhdSms", true);
                intent.putExtra("isFirstLoad", true);
                intent.putExtra("id", getIntent().getStringExtra(KEY_ID));
                sendBroadcast(intent);
                Intent queryIntent = new Intent("RECEIVER_QUERY_JXHD");
                queryIntent.putExtra("type", 0);
                sendBroadcast(queryIntent);
                Intent classSmsIntent = new Intent("receiver_pushmessage_reload");
                sendBroadcast(classSmsIntent);
                break;
            }
            case 10005: {
                Intent intent = new Intent("RECEIVER_JXHD");
                sendBroadcast(intent);
                Intent pushintent = new Intent("broadcast_action_push_class_sms");
                pushintent.putExtra("isJxhdSms", true);
                sendBroadcast(pushintent);
                break;
            }
            case 10011: {
                // 清空班级圈未读记录
                SharedPreferences sharedPreferences = BaseApplication.getInstance().getSharedPreferences(
                        Consts.SHARED_NAME_BANJIQUAN_UNREAD, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.commit();
                Intent intent = new Intent("broadcast_action_new_shuoshuo");
                sendBroadcast(intent);
                break;
            }
            case 10013: {
                RedDotUtil.saveClassSms(this, getIntent().getStringExtra(KEY_ID));
                Intent officeIntent = new Intent("broadcast_jxhd_office_sms");
                sendBroadcast(officeIntent);
                Intent pushintent = new Intent("broadcast_action_push_class_sms");
                pushintent.putExtra("isOfficeSms", true);
                pushintent.putExtra("id", "0");
                sendBroadcast(pushintent);
                Intent pushmessageIntent = new Intent("receiver_pushmessage_reload");
                sendBroadcast(pushmessageIntent);
                break;
            }
            case 10015: {
                // 将该条班级圈记录标为已读
                SharedPreferences sharedPreferences = BaseApplication.getInstance().getSharedPreferences(
                        Consts.SHARED_NAME_BANJIQUAN_UNREAD, Context.MODE_PRIVATE);
                String id = getIntent().getStringExtra(KEY_ID);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The key is "" + id, so a null id gives the key "null".
                editor.putInt("" + id, 0);
                editor.commit();
                Intent intent = new Intent("broadcast_action_new_shuoshuo");
                sendBroadcast(intent);
                break;
            }
            case 10020: {
                Intent intent_feature = new Intent("push_message_receiver_action");
                sendBroadcast(intent_feature);
                RedDotUtil.saveSubscription(this, getIntent().getStringExtra(KEY_ID));
                break;
            }

            default:
                break;
        }
        //如果有消息ID，也进行更新
        if (getIntent().hasExtra(KEY_ID)) {
            String dataId = getIntent().getStringExtra(KEY_ID);
            RedDotUtil.updatePushMessage(this, dataId);
        }
        if (getIntent().hasExtra(KEY_PUSHMESSAGE_CHAT_ID)) {
            String chatId = getIntent().getStringExtra(KEY_PUSHMESSAGE_CHAT_ID);
            // Chat ids in the 10004 group were handled by the forWhat branch and are skipped here.
            // Others update by type for the current user, and a non-numeric chat id throws here
            // during onCreate.
            int chaid = Integer.parseInt(chatId);
            if (chaid != 10004
                    && chaid != 10006
                    && chaid != 10014
                    && chaid != 10018)
                RedDotUtil.updatePushMessageByType(this, chatId, getCurAccount().getUserId() + "");
        }

    }

    /**
     * Posts getActivityUrl with the id. The reply's url field replaces url and loadUrl runs; a
     * missing field gives an empty url, so loadUrl shows a toast and closes. A network error is
     * only logged, leaving the page empty.
     */
    private void getHuodongUrl(String id) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("commandtype", "getActivityUrl");
            params.put("id", id);
            WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_GETACTIVITYURL, Request.Method.POST, params,
                    true, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    try {
                        url = json.optString("url", "");
                        loadUrl();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtils.e(TAG + error.getMessage());
                }
            });
            BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
