/*
 * Holds the process-wide state that screens reach through getInstance. onCreate sets the static
 * instance, creates the shared folders, opens the DataHelper and configures Universal Image
 * Loader, in that order, so none of these exist before the application is created. The Volley
 * queue and its image loader are built lazily on first use. The current account is read from the
 * AccountData table and cached until notifyAccountChanged or logout replaces it. Configuration
 * from the login response lives in plain fields that logout resets, and the IM section keeps one
 * ChatService plus a queue of tasks that run once it connects.
 */
package com.ralsarex.mobile72.js.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.SatisfactionInfo;
import com.ralsarex.mobile72.js.data.http.AppInterfaceInfoConfigurable;
import com.ralsarex.mobile72.js.data.http.ConfigurationData;
import com.ralsarex.mobile72.js.data.http.InviteData;
import com.ralsarex.mobile72.js.data.http.SidebarConfigData;
import com.ralsarex.mobile72.js.data.http.SkinInfo;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.im.ChatService;
import com.ralsarex.mobile72.sz.R;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用入口：数据库、网络请求队列、图片加载、当前帐号、登录下发的配置和 IM 连接。
 */
public class BaseApplication extends Application {

	/**
	 * Also used as the default request tag, so cancelPendingRequests(TAG) cancels every request
	 * added with an empty tag.
	 */
	public static final String TAG = BaseApplication.class.getSimpleName();

	/** 公共目录：保存的图片在这里，云盘下载在 /EDU/clouddisk/&lt;userId&gt; */
	public static final String BASEPATH = Environment.getExternalStorageDirectory().getPath() + "/EDU";
	public static final String CLOUDDISK = BASEPATH + "/clouddisk";
	public static final String HEADIMAGEFILE = BASEPATH + "/headimage";
	public static final String PLUGIN = BASEPATH + "/plugin";

	/** 应用的偏好文件（全局键与 "登录名_" 开头的帐号键都在这里） */
	private static final String SP_NAME = "mobile72_config";

	/**
	 * Assigned in onCreate and null before it, so field initializers elsewhere that call
	 * getInstance (as in BaseFragment) rely on the application having been created first.
	 */
	private static BaseApplication instance;

	/**
	 * Public and read directly by BaseFragment and ClassRoom; it is only set once onCreate has
	 * run.
	 */
	public DataHelper mHelper;
	public ImageLoader imageLoader;
	public DisplayImageOptions defaultOptions; // 头像
	public DisplayImageOptions defaultOptionsClass; // 班级头像
	public DisplayImageOptions defaultOptionsGroup; // 讨论组头像
	public DisplayImageOptions defaultOptionsPhoto; // 图片
	public DisplayImageOptions defaultOptionsPhoto2; // 广告图

	private RequestQueue mRequestQueue;
	private com.android.volley.toolbox.ImageLoader mNetworkImageLoader;
	private LruCache<String, Bitmap> mBitmapCache;

	/**
	 * Either the app's external files directory or, when that is unavailable, the internal one;
	 * getWorkspaceDownload and getUploadImageOutputFile resolve against it, so they must not be
	 * called before initFolders.
	 */
	private File mWorkspace;

	/**
	 * Null means either not loaded yet or no default row exists, so while no account is stored,
	 * every getDefaultAccount call queries the table again.
	 */
	private AccountData mDefaultAccount;
	private boolean isLogin;
	private boolean inLoginActivity;

	// 登录（loginInfo）下发的配置
	private SatisfactionInfo satisfactionInfo;
	private String sidesViewConfig;
	private List<SidebarConfigData> sidebarConfigData;
	private int officeSmsMenu;
	private long versionReqInterval;
	private long loginReqInterval;
	private long rollADReqInterval;
	private String isShowSubscribeInAdds;
	private String configurationChatView;
	private List<ConfigurationData> configurationData;
	private AppInterfaceInfoConfigurable appInterfaceInfoConfigurable;
	private InviteData inviteData;
	private SkinInfo skinInfo;
	private long rollAdOpenTime;
	private long firstversionReqTime;

	// IM
	private ChatService mChatService;
	/**
	 * Guarded by this. callWhenServiceConnected fills it while the service is not connected,
	 * runServiceConnectedCallbacks drains it, and stopIMService discards it.
	 */
	private final List<Runnable> mServiceConnectedCallbacks = new ArrayList<Runnable>();

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Published before the steps below so that anything they start can already reach the
		// application through getInstance.
		instance = this;
		initFolders();
		mHelper = DataHelper.getHelper(this);
		initImageLoader();
	}

	/**
	 * 公共目录和工作目录（应用的外部文件目录，没有外部存储时用内部文件目录）。
	 */
	private void initFolders() {
		for (String path : new String[] { BASEPATH, CLOUDDISK, HEADIMAGEFILE, PLUGIN }) {
			// The result of mkdirs is ignored: folders that already exist are fine, and folders
			// that cannot be created only fail later, when a file is written.
			new File(path).mkdirs();
		}
		// getExternalFilesDir returns null when external storage is not available, hence the
		// fallback to internal storage.
		mWorkspace = getExternalFilesDir(null);
		if (mWorkspace == null) {
			mWorkspace = getFilesDir();
		}
		getWorkspaceDownload().mkdirs();
	}

	/** 下载目录（闪屏图片等） */
	public File getWorkspaceDownload() {
		return new File(mWorkspace, Consts.PATH_DOWNLOAD);
	}

	/** 拍照、裁剪后上传的图片 */
	public File getUploadImageOutputFile() {
		return new File(mWorkspace, Consts.UPLOAD_IMAGE_FILE);
	}

	private void initImageLoader() {
		// Built as separate option objects even where the settings match, so each avatar kind can
		// be changed on its own.
		defaultOptions = avatarOptions(R.drawable.default_contact);
		defaultOptionsClass = avatarOptions(R.drawable.default_contact);
		defaultOptionsGroup = avatarOptions(R.drawable.contact_my_group);
		// Photos have no placeholder. IN_SAMPLE_POWER_OF_2 decodes at power-of-two subsampling,
		// and RGB_565 uses 2 bytes per pixel instead of 4, halving bitmap memory.
		defaultOptionsPhoto = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
		// EXACTLY_STRETCHED scales the ad image to the exact target size, stretching it when the
		// aspect ratio differs.
		defaultOptionsPhoto2 = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Thread priority is NORM_PRIORITY - 2, which is 3. Only one decoded size per URI is kept
		// in memory. Disk cache files get MD5 names. LIFO order loads the most recently requested
		// images first, such as the rows just scrolled into view.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(defaultOptions).build();
		// The ImageLoader singleton must be initialised before any display call; imageLoader then
		// just holds that same instance.
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * One drawable serves as the loading stub, the empty-URI image and the failure image.
	 */
	private static DisplayImageOptions avatarOptions(int defaultImage) {
		return new DisplayImageOptions.Builder().showStubImage(defaultImage).showImageForEmptyUri(defaultImage)
				.showImageOnFail(defaultImage).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	// ---------------------------------------------------------------- 网络请求

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	/**
	 * 加入请求队列；tag 为空时用 TAG，供 cancelPendingRequests 按 tag 取消。
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// The tag is what cancelPendingRequests matches on; callers that pass null or "" all share
		// TAG.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// Nothing can be pending if the queue was never created, so this does not create it.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public void cancelAllRequest() {
		if (mRequestQueue != null) {
			// A filter that accepts every request cancels everything, whatever its tag.
			mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
	}

	/** Volley 的 NetworkImageView 用的图片加载器，位图缓存占内存的八分之一 */
	public com.android.volley.toolbox.ImageLoader getNetworkImageLoader() {
		if (mNetworkImageLoader == null) {
			// The limit is in bytes because sizeOf returns bytes. For example, a 64 MB heap gives
			// an 8 MB cache.
			mBitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Bytes per row times rows; a 100x100 ARGB_8888 bitmap counts 400 × 100 =
					// 40000.
					return value.getRowBytes() * value.getHeight();
				}
			};
			mNetworkImageLoader = new com.android.volley.toolbox.ImageLoader(getRequestQueue(),
					new com.android.volley.toolbox.ImageLoader.ImageCache() {
						@Override
						public Bitmap getBitmap(String url) {
							return mBitmapCache.get(url);
						}

						@Override
						public void putBitmap(String url, Bitmap bitmap) {
							mBitmapCache.put(url, bitmap);
						}
					});
		}
		return mNetworkImageLoader;
	}

	// ---------------------------------------------------------------- 帐号

	/**
	 * 当前帐号（AccountData 表中 defaultUser=1 的行），没有时为 null。
	 */
	public AccountData getDefaultAccount() {
		if (mDefaultAccount == null) {
			mDefaultAccount = loadDefaultAccount();
		}
		return mDefaultAccount;
	}

	/**
	 * Picks the first row with defaultUser=1. A database error is logged and treated as no
	 * account.
	 */
	private AccountData loadDefaultAccount() {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("defaultUser", 1);
			List<AccountData> list = mHelper.getAccountDao().queryForFieldValues(params);
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			LogUtils.e(TAG + " loadDefaultAccount: " + e.getMessage());
		}
		return null;
	}

	/** 按登录名取存下的帐号，没有时为 null */
	public AccountData getAccountByLoginName(String loginName) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("loginname", loginName);
			// loginname is the table's primary key, so at most one row can match.
			List<AccountData> list = mHelper.getAccountDao().queryForFieldValues(params);
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
		} catch (SQLException e) {
			LogUtils.e(TAG + " getAccountByLoginName: " + e.getMessage());
		}
		return null;
	}

	/** 登录后帐号表有变：立即重读当前帐号 */
	public void notifyAccountChanged() {
		// Reads eagerly instead of just clearing the cache, so the next caller gets the new row
		// without a query.
		mDefaultAccount = loadDefaultAccount();
	}

	/** 当前是否教师身份（登录时按身份写入） */
	public boolean isTeacher() {
		// Reads a preference file named after the key constant, which is separate from SP_NAME.
		return getSharedPreferences(Consts.SP_KEY_IS_TEACHER, Context.MODE_PRIVATE).getBoolean(Consts.SP_KEY_IS_TEACHER,
				false);
	}

	/** IM 里的用户 id：教师 "100"+userId，家长 "300"+userId；没有帐号时为 "" */
	public String getCurrentUserId() {
		AccountData account = getDefaultAccount();
		if (account == null) {
			return "";
		}
		// The Consts.UserTypeHeader prefix is prepended to the userId, so one user has a different
		// IM id in each role.
		return (isTeacher() ? Consts.UserTypeHeader.TEACHER : Consts.UserTypeHeader.PARENT) + account.getUserId();
	}

	/** 请求用的 token，没有帐号时为 "" */
	public String getAccessToken() {
		AccountData account = getDefaultAccount();
		// A null token is also returned as "", so callers can put the result straight into a
		// request.
		return account == null || account.getToken() == null ? "" : account.getToken();
	}

	public SharedPreferences getSp() {
		return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** 当前用户在该班级聊天群里是否已写过欢迎消息：0 为第一次 */
	public int getCurUserFirstLogin(long taskid) {
		// The key is first_login_<IM id>_<taskid>, so each role is tracked separately. With no
		// account the id part is empty, giving first_login__<taskid>.
		return getSp().getInt("first_login_" + getCurrentUserId() + "_" + taskid, 0);
	}

	public void setCurUserFirstLogin(long taskid) {
		// commit writes synchronously, so the flag is on disk before the welcome message logic
		// continues.
		getSp().edit().putInt("first_login_" + getCurrentUserId() + "_" + taskid, 1).commit();
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setInLoginActivity(boolean inLoginActivity) {
		this.inLoginActivity = inLoginActivity;
	}

	/**
	 * 退出当前身份：丢掉本次登录下发的配置和缓存的帐号。keepAccount 为 false 时记下
	 * "登录名_logout"=1，下次启动不再自动登录；切换身份时传 true。
	 */
	public void logout(boolean keepAccount) {
		// Loads the account before anything is cleared, because its login name is needed for the
		// _logout key.
		AccountData account = getDefaultAccount();
		if (!keepAccount && account != null) {
			getSp().edit().putInt(account.getLoginname() + "_logout", 1).commit();
		}
		isLogin = false;
		satisfactionInfo = null;
		sidesViewConfig = null;
		sidebarConfigData = null;
		officeSmsMenu = 0;
		versionReqInterval = 0;
		loginReqInterval = 0;
		rollADReqInterval = 0;
		isShowSubscribeInAdds = null;
		configurationChatView = null;
		configurationData = null;
		appInterfaceInfoConfigurable = null;
		inviteData = null;
		skinInfo = null;
		// The AccountData table is not touched here. The next getDefaultAccount therefore returns
		// whatever row still has defaultUser=1.
		mDefaultAccount = null;
	}

	/** 退到后台时释放内存里的图片缓存 */
	public void cleanDate() {
		// Only the memory caches are released; the Universal Image Loader disk cache stays.
		if (imageLoader != null) {
			imageLoader.clearMemoryCache();
		}
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}
	}

	// ---------------------------------------------------------------- 登录下发的配置

	public SatisfactionInfo getSatisfactionInfo() {
		return satisfactionInfo;
	}

	public void setSatisfactionInfo(SatisfactionInfo satisfactionInfo) {
		this.satisfactionInfo = satisfactionInfo;
	}

	public String getSidesViewConfig() {
		return sidesViewConfig;
	}

	public void setSidesViewConfig(String sidesViewConfig) {
		this.sidesViewConfig = sidesViewConfig;
	}

	public List<SidebarConfigData> getSidebarConfigData() {
		return sidebarConfigData;
	}

	public void setSidebarConfigData(List<SidebarConfigData> sidebarConfigData) {
		this.sidebarConfigData = sidebarConfigData;
	}

	public void setOfficeSmsMenu(int officeSmsMenu) {
		this.officeSmsMenu = officeSmsMenu;
	}

	public void setVersionReqInterval(long versionReqInterval) {
		this.versionReqInterval = versionReqInterval;
	}

	public void setLoginReqInterval(long loginReqInterval) {
		this.loginReqInterval = loginReqInterval;
	}

	public void setRollADReqInterval(long rollADReqInterval) {
		this.rollADReqInterval = rollADReqInterval;
	}

	public void setIsShowSubscribeInAdds(String isShowSubscribeInAdds) {
		this.isShowSubscribeInAdds = isShowSubscribeInAdds;
	}

	public void setConfigurationChatView(String configurationChatView) {
		this.configurationChatView = configurationChatView;
	}

	public void setConfigurationData(List<ConfigurationData> configurationData) {
		this.configurationData = configurationData;
	}

	public AppInterfaceInfoConfigurable getAppInterfaceInfoConfigurable() {
		return appInterfaceInfoConfigurable;
	}

	public void setAppInterfaceInfoConfigurable(AppInterfaceInfoConfigurable appInterfaceInfoConfigurable) {
		this.appInterfaceInfoConfigurable = appInterfaceInfoConfigurable;
	}

	public InviteData getInviteData() {
		return inviteData;
	}

	public void setInviteData(InviteData inviteData) {
		this.inviteData = inviteData;
	}

	public void setSkinInfo(SkinInfo skinInfo) {
		this.skinInfo = skinInfo;
	}

	public void setRollAdOpenTime(long rollAdOpenTime) {
		this.rollAdOpenTime = rollAdOpenTime;
	}

	public void setFirstversionReqTime(long firstversionReqTime) {
		this.firstversionReqTime = firstversionReqTime;
	}

	// ---------------------------------------------------------------- IM

	/**
	 * 建立 IM 连接（已有连接时不再建）；连上后执行 callWhenServiceConnected 排队的任务。
	 */
	public synchronized void startIMService() {
		// A service that is still connecting also counts, so repeated calls never open a second
		// connection.
		if (mChatService != null) {
			return;
		}
		final ChatService service = new ChatService(this);
		// Assigned before connect so that the identity check in runServiceConnectedCallbacks
		// matches. The callback captures this instance, so a connect from a service that was later
		// stopped or replaced is ignored.
		mChatService = service;
		service.connect(new Runnable() {
			@Override
			public void run() {
				runServiceConnectedCallbacks(service);
			}
		});
	}

	private void runServiceConnectedCallbacks(ChatService service) {
		List<Runnable> callbacks;
		synchronized (this) {
			if (service != mChatService) {
				return;
			}
			// The list is copied and cleared under the lock, and the tasks run outside it. A task
			// can then call callWhenServiceConnected or stopIMService without changing the list
			// during the loop or running while the lock is held.
			callbacks = new ArrayList<Runnable>(mServiceConnectedCallbacks);
			mServiceConnectedCallbacks.clear();
		}
		for (Runnable callback : callbacks) {
			callback.run();
		}
	}

	public synchronized void stopIMService() {
		if (mChatService != null) {
			mChatService.close();
			mChatService = null;
		}
		// Queued tasks are dropped, not run, so a later startIMService begins with an empty queue.
		mServiceConnectedCallbacks.clear();
	}

	public ChatService getChatService() {
		return mChatService;
	}

	public boolean chatServiceReady() {
		// Read once into a local so that a concurrent stopIMService setting the field to null
		// between the check and isConnected cannot cause a NullPointerException.
		ChatService service = mChatService;
		return service != null && service.isConnected();
	}

	/**
	 * 已连上时立即执行，否则连上后执行。
	 */
	public void callWhenServiceConnected(Runnable runnable) {
		// The check and the enqueue share the lock with the drain in runServiceConnectedCallbacks.
		// A task is therefore either queued before the drain takes its snapshot, or it sees a
		// connected service.
		synchronized (this) {
			if (!chatServiceReady()) {
				mServiceConnectedCallbacks.add(runnable);
				return;
			}
		}
		// When the service is connected, the task runs synchronously on the caller's thread. A
		// queued task instead runs on whichever thread invokes ChatService's connect callback.
		runnable.run();
	}
}
