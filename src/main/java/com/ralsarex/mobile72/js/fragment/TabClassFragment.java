/*
 * Drives the home tab. It shows the user's classes, a school/grade/class tree, an office-message
 * entry, teacher recommendations and a rotating ad banner, and keeps local ORMLite tables in step
 * with the server. Each area follows one path: a Volley request replaces the matching rows in the
 * local database, then an AsyncTask or delayed runnable reads those rows back and updates the
 * views on the main thread. Unread marks are HomeRedPoint rows, counted into class rows and the
 * office badge and marked read when the user opens that entry. onActivityCreated draws cached data
 * first and then starts the server loads, and pull-to-refresh and several broadcasts start them
 * again.
 */
package com.ralsarex.mobile72.js.fragment;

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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.Login;
import com.ralsarex.mobile72.js.activity.AddFriendsActivity;
import com.ralsarex.mobile72.js.activity.CaptureActivity;
import com.ralsarex.mobile72.js.activity.ClassContainActivity;
import com.ralsarex.mobile72.js.activity.ClassCreateActivity;
import com.ralsarex.mobile72.js.activity.ClassSearchActivity;
import com.ralsarex.mobile72.js.activity.DiscussCreateActivity;
import com.ralsarex.mobile72.js.activity.JxhdOfficeSmsActivity;
import com.ralsarex.mobile72.js.activity.JxhdOfficeSmsSendActivity;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.MainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.adapter.ClassAdapter;
import com.ralsarex.mobile72.js.adapter.TeacherRecommendAdapter;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.AccountAdv;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.Grade;
import com.ralsarex.mobile72.js.data.HomeRedPoint;
import com.ralsarex.mobile72.js.data.SchoolData;
import com.ralsarex.mobile72.js.data.SubjectForClass;
import com.ralsarex.mobile72.js.data.TeacherRecommend;
import com.ralsarex.mobile72.js.data.http.InviteData;
import com.ralsarex.mobile72.js.data.http.JXBean;
import com.ralsarex.mobile72.js.data.http.SkinInfo;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.tree.TreeElement;
import com.ralsarex.mobile72.js.tree.TreeView;
import com.ralsarex.mobile72.js.tree.TreeViewAdapter;
import com.ralsarex.mobile72.js.utils.JXInfoUtil;
import com.ralsarex.mobile72.js.utils.SharedPreferencesUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.ListViewForScrollView;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshBase.OnRefreshListener;
import com.ralsarex.ui.widget.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 首页类表
 */
public class TabClassFragment extends BaseFragment implements OnClickListener {

	private static final String TAG = TabClassFragment.class.getSimpleName();

	public static final String INTENT_KEY = "key";// 用于其他to该Fragment的Intent的KEY

	/**
	 * Value carried in the "key_broad_for_what" extra that makes faceReceiver reload the avatar.
	 */
	public static final int INTENT_KEY_CLASS_AVATAR = 1; // 其他Intent传递班级的KEY

	private View view;

	private ViewPager mImageSwitcher;

	/**
	 * Request code for the office-message screen; onActivityResult recounts the office unread
	 * marks when that screen returns.
	 */
	private final int REQEUST_CODE_OFFICE_SMS = 1;

	private final int REQUEST_CODE_CLASS_MSG = 2;

	public static TabClassFragment newInstance() {
		TabClassFragment fragment = new TabClassFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public enum BroadCastType {
		OFFICE_SMS
	}

	public static final int BROADCAST_TYPE_OFFICE_SMS = 1;

	public static final String BROADCAST_ACTION_PUSH_CLASS_SMS = "broadcast_action_push_class_sms";
	// Title
	private CircularImage avatar;

	private TextView tvOfficeTitle;
	private TextView tvOfficeSmsUnReadCount;
	private RelativeLayout rlOffice;

	private TextView tvClass;
	private ListViewForScrollView lvClass;
	private ClassAdapter adapterClass;
	/**
	 * Backs adapterClass. It is cleared and refilled in place rather than replaced, so the adapter
	 * keeps seeing the same list. ClassMessageTask and updateRedPoint write unread counts into its
	 * rows while holding the lock on context.
	 */
	private List<ClassRoom> datasClass = new ArrayList<ClassRoom>();

	private TextView tvSchool;
	private TreeView treeSchool;

	private ListViewForScrollView lvRecommend;
	private TeacherRecommendAdapter adapterRecommend;
	/**
	 * Replaced by teacherRecommend with up to 10 stored rows. The recommendation click listener
	 * indexes into this list, so it has to hold the same rows that adapterRecommend shows.
	 */
	private List<TeacherRecommend> datas_TeacherRecommend = new ArrayList<TeacherRecommend>();

	private ImageView ivRightAdd;
	private View classroomDivider;

	private Dialog dialog;

	private Context context;
	private PullToRefreshScrollView mPullDownScrollView;
	private ScrollView scrollView;
    private ImageView mivUnread;
	/**
	 * Current account, read in onCreate. Its user type decides titles, which sections show and
	 * which menu entries appear, and faceReceiver replaces it when the avatar changes.
	 */
	private AccountData account;
	
	/**
	 * Preferences file named after the default account's user id; updateUnread reads the
	 * friend-request flag from it.
	 */
	private SharedPreferences mPreferences;

	public static final String BROADCAST_ACTION_UPDATE = "broadcast_action_update";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity serves as context for receivers and broadcasts, and also as the lock object
		// shared by ClassMessageTask and updateRedPoint.
		context = getActivity();
		account = getCurAccount();
		showNotifyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case 1:
					SkinInfo ret = (SkinInfo) msg.obj;
					if (ret != null && !StringUtils.isEmpty(ret.getTabBarTwoTitle())) {
						if (view != null) {
						}

					}
					break;

				}
			}
		};
		
		  AccountData user = BaseApplication.getInstance().getDefaultAccount();
	        if(user != null){
	        	mPreferences = BaseApplication.getInstance().getSharedPreferences(""+user.getUserId(), Context.MODE_PRIVATE);
	        }
		// Any "broadcast_action_chat_set" broadcast reloads the class list from the server;
		// onDestroy unregisters this receiver.
		context.registerReceiver(receiver, new IntentFilter("broadcast_action_chat_set"));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The friend-request flag is read again on each resume, so the unread dot matches
		// preferences written while another screen was in front.
		updateUnread();
		// User type 5 titles the tab "学校" and type 4 titles it "年级". Other types keep the "班级"
		// title set in onCreateView. A non-empty configured tab title overrides all of these.
		if(account.getUserType() == 5){
			setTitle(view, "学校");
		}else if(account.getUserType() == 4){
			setTitle(view, "年级");
		}
		try {
			String title = BaseApplication.getInstance().getAppInterfaceInfoConfigurable().getTabBarOneTitle();
			if (!StringUtils.isEmpty(title)) {
				setTitle(view, title);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 下拉刷新
	 */
	private void refresh() {
		// Pull-to-refresh entry. It reloads classes, office messages for teachers only,
		// recommendations and ads of type 0 from the server. Each response rewrites its own tables
		// and redraws its own section.
		refreshClassList();

		if (isTeacher()) {
			// 办公短信
			loadOfficesms();
		}
		// 获取教师推荐
		loadGreatestTacherRec();
		// 获取广告
		getRollAdsfromServer(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_tabclass, container, false);
		mivUnread = (ImageView) view.findViewById(R.id.unread);
		avatar = (CircularImage) view.findViewById(R.id.user_avater);
		avatar.setOnClickListener(this);
		// Loads the avatar through the shared image loader; faceReceiver clears the loader's
		// caches and repeats this when the avatar changes.
		imageLoader.displayImage(account.getAvatar(), avatar);
		setTitle(view, "班级");
		ivRightAdd = (ImageView) view.findViewById(R.id.ivRightAdd);
		ivRightAdd.setVisibility(View.VISIBLE);
		ivRightAdd.setOnClickListener(this);

		indicatorLayout = (ViewGroup) view.findViewById(R.id.tips);
		mImageSwitcher = (ViewPager) view.findViewById(R.id.today_topic_layout);
		adImgs = new ArrayList<NetworkImageView>();
		mAdImgAdapter = new AdImgAdapter(adImgs);
		mImageSwitcher.setAdapter(mAdImgAdapter);
		// The slide menu ignores touches on this pager, so horizontal swipes on the banner change
		// ads instead of opening the menu.
		MainActivity.slideMenu.addIgnoredView(mImageSwitcher);
		mImageSwitcher.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setImageBackground(position % adImgs.size());

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mImageSwitcher.setCurrentItem(0);

		lvClass = (ListViewForScrollView) view.findViewById(R.id.lvClass);
		classroomDivider = (View) view.findViewById(R.id.tab_class_classrom_divider);
		// The adapter shares datasClass, so later in-place updates to that list only need
		// notifyDataSetChanged.
		adapterClass = new ClassAdapter(context, mApp.mHelper, datasClass);
		lvClass.setAdapter(adapterClass);
		lvClass.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(getActivity(), "clickHomeXXTClass");
				// The row id serves as the class id twice: once to mark that class's unread marks
				// read, so the row shows zero on return, and once as the "classid" extra of the
				// opened screen.
				updateRedPoint(id);

				Intent intent = new Intent(getActivity(), ClassContainActivity.class);
				intent.putExtra("classid", id);
				startActivityForResult(intent, REQUEST_CODE_CLASS_MSG);

			}
		});
		lvRecommend = (ListViewForScrollView) view.findViewById(R.id.lvRecommend);
		// Starts empty; handler message 4 later hands it the rows that teacherRecommend loaded.
		adapterRecommend = new TeacherRecommendAdapter(context, new ArrayList<TeacherRecommend>());
		lvRecommend.setAdapter(adapterRecommend);

		tvOfficeTitle = (TextView) view.findViewById(R.id.tvOfficeTitle);

		rlOffice = (RelativeLayout) view.findViewById(R.id.rlOffice);
		rlOffice.setOnClickListener(this);

		tvOfficeSmsUnReadCount = (TextView) view.findViewById(R.id.tvOfficeSmsUnReadCount);

		view.findViewById(R.id.tvRecommendMore).setOnClickListener(this);

		tvClass = (TextView) view.findViewById(R.id.tvClass);
		tvSchool = (TextView) view.findViewById(R.id.tvSchool);
		treeSchool = (TreeView) view.findViewById(R.id.treeSchool);
		// Only leaf rows open anything. A level-3 element's id is the class id that TaskSchool
		// wrote as a string, and it is parsed back to a long here.
		TreeView.LastLevelItemClickListener itemClickCallBack = new TreeView.LastLevelItemClickListener() {
			@Override
			public void onLastLevelItemClick(int position, TreeViewAdapter adapter) {
				TreeElement element = (TreeElement) adapter.getItem(position);
				ClassContainActivity.actionStart(context, Long.parseLong(element.getId()));
			}
		};
		treeSchool.setLastLevelItemClickCallBack(itemClickCallBack);

		mPullDownScrollView = (PullToRefreshScrollView) view.findViewById(R.id.refresh_root);

		// Pulling down calls refresh. refreshClassList calls onRefreshComplete on success, on a
		// non-zero ret and on a network error, so the spinner stops in each case.
		mPullDownScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refresh();
			}
		});

		lvRecommend.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				// The position indexes datas_TeacherRecommend, the list given to adapterRecommend.
				// The local view count is raised so the row updates without a reload.
				TeacherRecommend item = datas_TeacherRecommend.get(postion);
				if (item != null) {
					MobclickAgent.onEvent(getActivity(), "clickHomeRecommend");
					NewWebViewActivity.actionStart(context, "课件详情", item.recomUrl, true,
							Common.h5_Des3(), new JxhdJavaScript(), "HomeSHCourseware");
				}
				item.recomViewNum++;
				adapterRecommend.notifyDataSetChanged();
			}
		});
		// The inner ScrollView is kept so that each loader can scroll the page back to the top
		// after its section changes height.
		scrollView = mPullDownScrollView.getRefreshableView();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// Task方面
	private TaskSchool taskSchool;
	private TaskClassRoom taskClassRoom;
	private ClassMessageTask classMessageTask;
	private TaskOfficeSms taskOfficeSms;
	private TaskRollAdvs taskRollAdvs;

	/**
	 * 从服务器去班级数据
	 */
	private void refreshClassList() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getJoinedClassroomList");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_GETJOINEDCLASSROOMLIST, Method.POST,
				params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(response.toString());

						// ret 0 means success. Any other value shows the server's msg text and
						// leaves the local tables untouched.
						if (response.optInt("ret") == 0) {
							try {

								// The school, grade and classroom tables are emptied and rebuilt
								// from this response, so rows the server no longer returns
								// disappear. An exception partway through is caught below, and the
								// refresh still completes.
								DataHelper helper = getDBHelper();

								// 先删除学校年级班级
								helper.getSchoolData().deleteBuilder().delete();
								helper.getGradeDao().deleteBuilder().delete();
								helper.getClassRoomData().deleteBuilder().delete();

								// 解析学校年级班级
								List<SchoolData> schoolLists = SchoolData.parseFromJsonList(response.optJSONArray("data"));
								// An empty or missing data array leaves all three tables empty, so
								// the tree and the class list render without rows.
								if (schoolLists != null && schoolLists.size() > 0) {
									// 插入学校年级班级
									for (int i = 0; i < schoolLists.size(); i++) {
										SchoolData school = schoolLists.get(i);
										// schoolId为0的学校不入库，但其年级仍处理；入库失败则跳过该学校
										if (school.schoolId != 0) {
											try {
												helper.getSchoolData().create(school);
											} catch (Exception e) {
												e.printStackTrace();
												continue;
											}
										}

										List<Grade> gradeList = school.gradeList;
										for (int j = 0; j < gradeList.size(); j++) {
											Grade grade = gradeList.get(j);
											// 插入年级，gradeId为"0"的不入库，入库失败则跳过该年级
											if (!grade.gradeId.equals("0")) {
												try {
													helper.getGradeDao().create(grade);
												} catch (Exception e) {
													e.printStackTrace();
													continue;
												}
											}
											List<ClassRoom> classroomList = grade.classroomList;
											for (int k = 0; k < classroomList.size(); k++) {
												ClassRoom classroom = classroomList.get(k);

												// The member count is overwritten only when matching
												// contact rows exist; otherwise the count parsed
												// from the response stays.
												List<Contact> memberList = helper.getContactData().queryBuilder().where().eq("usertype", classroom.getId()).query();
												if (memberList != null && memberList.size() > 0) {
													classroom.setMemCount(memberList.size());
												}
												try {
													// 班级
													helper.getClassRoomData().create(classroom);

													// 班级插入消息
													if(classroom.getUserRole() == 0 || classroom.getUserRole() == 1||classroom.getUserRole() == 2){
														  // Only classes where the user's role is 0, 1 or 2
														  // get this entry. These are the same roles
														  // TaskClassRoom lists.
														  Login.createClassMessage(context, classroom, account.loginname);
													}

													List<SubjectForClass> subjects = classroom.subjectForClassList;
													if (subjects != null && subjects.size() > 0) {
														// Old subjects for this class are deleted only when
														// the response carries new ones; with an empty or
														// missing list the stored subjects stay. A failing
														// subject insert is logged and skipped.
														DeleteBuilder<SubjectForClass, Integer> deleteSubjectBuilder = helper
																.getSubjectForClassDao().deleteBuilder();
														deleteSubjectBuilder.where().eq("classId",
																classroom.getId());
														deleteSubjectBuilder.delete();

														for (SubjectForClass subject : subjects) {
															try {
																helper.getSubjectForClassDao().create(subject);
															} catch (Exception e) {
																e.printStackTrace();
															}

														}

													}
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										}
									}
								}
								// Redraws from the tables just written: first the school tree for
								// the user types that show it, then the class list with
								// isFirsrLoad false. That false makes non-teachers fetch class
								// messages from the server.
								shcoolData();
								classData(false);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							Toast.makeText(getActivity(), response.optString("msg"), Toast.LENGTH_SHORT).show();
						}
						// Reached after both the success path and the server-error path, because
						// exceptions above are caught first.
						mPullDownScrollView.onRefreshComplete();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mPullDownScrollView.onRefreshComplete();
						StatusUtils.handleError(error, context);
					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * 判断用户类型并显示是否学校
	 */
	private void shcoolData() {
		// User types 1, 2 and 3 hide the school tree. Every other type shows it and rebuilds it
		// from the tables in a new TaskSchool, after passing the previous task to
		// Utilities.cancelTask.
		if (account.getUserType() != 1 && account.getUserType() != 3 && account.getUserType() != 2) {
			tvSchool.setVisibility(View.VISIBLE);
			treeSchool.setVisibility(View.VISIBLE);
			Utilities.cancelTask(taskSchool);
			taskSchool = new TaskSchool();
			taskSchool.execute();

		} else {
			tvSchool.setVisibility(View.GONE);
			treeSchool.setVisibility(View.GONE);
		}
	}

	/**
	 * After 100 ms, reads up to 10 stored recommendations on the thread that called this method
	 * (the main thread for every caller here). It then sends handler message 4, which fills
	 * adapterRecommend and scrolls to the top. loadGreatestTacherRec calls it after rewriting the
	 * table.
	 */
	private void teacherRecommend() {
		/**
		 * 教师推荐
		 */
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					DataHelper helper = getDBHelper();
					QueryBuilder<TeacherRecommend, Integer> builder = helper.getTeacherRecommendDao().queryBuilder();
					builder.limit(10L);
					datas_TeacherRecommend = builder.query();
					handler.sendEmptyMessage(4);

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}, 100);
	}

	private void classData(boolean isFirsrLoad) {

		// User type 3 labels the section "孩子班级" and every other type "我的班级". The list shows either
		// way, and TaskClassRoom later decides whether the label stays.
		if (account.getUserType() == 3) {
			tvClass.setText("孩子班级");
			lvClass.setVisibility(View.VISIBLE);
		} else {
			tvClass.setText("我的班级");
			lvClass.setVisibility(View.VISIBLE);
		}

		Utilities.cancelTask(taskClassRoom);
		taskClassRoom = new TaskClassRoom(isFirsrLoad);
		taskClassRoom.execute();

	}

	/**
	 * Flattens the stored schools, grades and classes into one depth-first list, with each parent
	 * directly followed by its children. For example, school 7 with grade "g1" holding classes 11
	 * and 12 gives: 7 at level 1; g1 at level 2 with parent "7"; 11 and 12 at level 3 with parent
	 * "g1". A school with id 0 is left out together with all its grades.
	 */
	private class TaskSchool extends AsyncTask<Void, Void, Void> {

		List<TreeElement> treeElements = new ArrayList<TreeElement>();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				DataHelper helper = getDBHelper();
				List<SchoolData> schoolList = helper.getSchoolData().queryForAll();
				for (SchoolData schoolData : schoolList) {
					if (schoolData.schoolId == 0) {
						continue;
					}
					TreeElement element = new TreeElement();
					element.setId(schoolData.schoolId + "");
					element.setLevel(1);
					element.setTitle(schoolData.schoolName);
					element.setFold(false);
					element.setHasParent(false);
					element.setParentId("");

					QueryBuilder<Grade, Integer> builder = helper.getGradeDao().queryBuilder();
					builder.where().eq("schoolId", schoolData.schoolId);
					builder.orderBy("gradeName", true);
					List<Grade> gradeList = builder.query();
					// hasChild tells the tree whether a node expands; a school with no grades is
					// still listed, but as a leaf.
					boolean hasChild = gradeList != null && gradeList.size() > 0;
					element.setHasChild(hasChild);
					treeElements.add(element);
					if (hasChild) {
						for (Grade grade : gradeList) {
							TreeElement gradeElement = new TreeElement();
							gradeElement.setId(grade.gradeId);
							gradeElement.setLevel(2);
							gradeElement.setTitle(grade.gradeName);
							gradeElement.setFold(false);
							gradeElement.setHasParent(true);
							gradeElement.setParentId(schoolData.schoolId + "");

							QueryBuilder<ClassRoom, Integer> classBuilder = helper.getClassRoomData().queryBuilder();
							classBuilder.where().eq("gradeId", grade.gradeId);
							// Classes are sorted by type, then role, then name, the same order
							// TaskClassRoom uses for the class list.
							classBuilder.orderBy("classroomType", true);
							classBuilder.orderBy("userRole", true);
							classBuilder.orderBy("name", true);
							List<ClassRoom> classroomList = classBuilder.query();
							boolean hasC = classroomList != null && classroomList.size() > 0;
							gradeElement.setHasChild(hasC);
							treeElements.add(gradeElement);
							if (hasC) {
								for (ClassRoom classRoom : classroomList) {
									TreeElement classElement = new TreeElement();
									classElement.setId(classRoom.getId() + "");
									classElement.setLevel(3);
									classElement.setTitle(classRoom.getClassroomNickName());
									classElement.setFold(false);
									classElement.setHasParent(true);
									classElement.setParentId(grade.gradeId);
									classElement.setHasChild(false);
									classElement.setIcon(classRoom.getAvatar());
									treeElements.add(classElement);
								}
							}
						}
					}
				}

			} catch (Exception ex) {
				// A database error ends the walk, and the elements built before it are still
				// handed to the tree.
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Applies the elements on the main thread and then scrolls the page back to the top.
			treeSchool.initData(context, treeElements);

			Utilities.setListViewHeightBasedOnChildren(treeSchool);
			LogUtils.d(TAG + "TaskSchool scrollTo00");
			scrollView.scrollTo(0, 0);

		}
	}

	/**
	 * Loads the classes shown in the list: rows for the logged-in login name whose userRole is 0,
	 * 1 or 2, sorted by classroom type, role and name. isFirtLoad decides how unread counts are
	 * refreshed afterwards.
	 */
	private class TaskClassRoom extends AsyncTask<Void, Void, Void> {
		List<ClassRoom> datas = new ArrayList<ClassRoom>();

		public TaskClassRoom(boolean isFirtLoad) {
			this.isFirtLoad = isFirtLoad;
		}

		/**
		 * The constructor's argument always replaces this initial value, because field
		 * initializers run before the constructor body.
		 */
		private boolean isFirtLoad = true;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				DataHelper helper = getDBHelper();
				QueryBuilder<ClassRoom, Integer> builder = helper.getClassRoomData().queryBuilder();
				Object[] userRoles = { 0, 1, 2 };
				builder.where().eq("loginName", account.loginname).and()
						.in("userRole", userRoles);
				builder.orderBy("classroomType", true);
				builder.orderBy("userRole", true);
				builder.orderBy("name", true);
				datas = builder.query();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed query leaves datas as the empty list it started with, which clears the
			// shown classes.
			if (datas != null) {
				// For teachers, a class counts as having a reply when "class_reply_<id>" is 1 in
				// the unread preferences. SHARED_KEY_CLASSROOMTYPE0 is reset to 0 first and set to
				// 1 if any listed class has type 0, so a 1 left from an earlier load is cleared
				// when no such class remains.
				if (isTeacher()) {
					SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences(
							Consts.SHARED_NAME_BANJIQUAN_UNREAD, Context.MODE_PRIVATE);
					SharedPreferences sp2 = BaseApplication.getInstance().getSp();
					sp2.edit().putInt(Consts.SHARED_KEY_CLASSROOMTYPE0, 0).commit();
					for (ClassRoom room : datas) {
						room.setHasReply(sp.getInt("class_reply_" + room.getId(), 0) == 1);
						if (room.getClassroomType() == 0) {
							sp2.edit().putInt(Consts.SHARED_KEY_CLASSROOMTYPE0, 1).commit();
						}
					}
				}
				datasClass.clear();
				datasClass.addAll(datas);
			}
			adapterClass.notifyDataSetChanged();

			// With no classes the divider shows, and for user types above 3 the section label is
			// hidden as well.
			if (adapterClass.getCount() == 0) {
				classroomDivider.setVisibility(View.VISIBLE);
				if (account.getUserType() > 3) {

					tvClass.setVisibility(View.GONE);
				} else {
					tvClass.setVisibility(View.VISIBLE);
				}
			} else {
				classroomDivider.setVisibility(View.GONE);
				tvClass.setVisibility(View.VISIBLE);
			}
			// On the first load, and always for teachers, unread marks are recounted from local
			// HomeRedPoint rows only. Other users, on later loads, first fetch each class's
			// messages from the server, and each response then starts ClassMessageTask itself.
			if (isFirtLoad || isTeacher()) {
				Utilities.cancelTask(classMessageTask);
				classMessageTask = new ClassMessageTask();
				classMessageTask.execute();
			} else {
				loadClassMessage();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes each listed class's unread count: the number of unread role-3 TYPE_JXHD HomeRedPoint
	 * rows whose id is the class id and whose userId is the current user. For example, a class
	 * with 2 such rows shows 2. onPostExecute redraws the list and broadcasts RECEIVER_JXHD.
	 */
	private class ClassMessageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			DataHelper helper = getDBHelper();
			try {
				AccountData user = getCurAccount();

				if (user != null) {
					long userId = user.getUserId();
					// The lock on context is shared with updateRedPoint, which zeroes a row's
					// count on the main thread. This way the two do not write counts into
					// datasClass at the same time.
					synchronized (context) {
						if (datasClass != null && datasClass.size() > 0) {
							for (ClassRoom room : datasClass) {
								long classId = room.getId();
								QueryBuilder<HomeRedPoint, Integer> builder = helper.getHomeRedPointDao()
										.queryBuilder();
								builder.where().eq("id", classId).and()
										.eq("role", 3).and()
										.eq("type", HomeRedPoint.TYPE_JXHD).and()
										.eq("isRead", false).and()
										.eq("userId", userId);
								List<HomeRedPoint> beans = builder.query();
								room.setUnreadCount(beans == null ? 0 : beans.size());

							}
						}
					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapterClass.notifyDataSetChanged();
			Intent intent = new Intent("RECEIVER_JXHD");
			context.sendBroadcast(intent);
			LogUtils.d(TAG + "ClassMessageTask scrollTo00");
			scrollView.scrollTo(0, 0);
		}

	}

	/**
	 * Sends one request per listed class. Responses arrive independently, and each one rewrites
	 * that class's stored messages and restarts ClassMessageTask, so the counts update class by
	 * class.
	 */
	private void loadClassMessage() {

		if (datasClass != null && datasClass.size() > 0) {
			for (int i = 0; i < datasClass.size(); i++) {
				final int position = i;
				// Range code from JXInfoUtil for this class, with "0" passed for teachers and "1"
				// for others. A result of 1 makes the response handler delete only the current
				// month's rows before inserting.
				final int queryRange = JXInfoUtil.getJxInfoQueryRange(getActivity(), datasClass.get(i).getId() + "",
						isTeacher() ? "0" : "1");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("classroomId", datasClass.get(i).getId() + "");
				params.put("queryRange", queryRange + "");
				params.put("commandtype", "classroomMessage");

				WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_CLASSROOMMESSAGE,
						Method.POST, params, true, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									List<JXBean> list = JXBean.parseFromJson(response.optJSONArray("data"), "");

									if (list != null) {
										DataHelper helper = getDBHelper();
										// Only messages of these types are deleted and replaced
										// for the class; stored messages of other types are kept.
										Object[] smsMessageTypes = new Object[] { 2, 4, 6, 14, 16 };
										
										// Messages not stored before are new: each one is an unread
										// mark (HomeRedPoint) on the class row.
										java.util.Set<Long> stored = new java.util.HashSet<Long>();
										// The stored ids are collected before the delete below, so
										// a message that was already stored and comes back again
										// is not treated as new.
										for (JXBean old : helper.getJXBeanDao().queryForEq("classroomId",
												String.valueOf(datasClass.get(position).getId()))) {
											stored.add(old.getId());
										}
										DeleteBuilder<JXBean, Integer> deleteBuilder = helper.getJXBeanDao()
												.deleteBuilder();
										deleteBuilder.where().in("smsMessageType", smsMessageTypes)
												.and().eq("classroomId", datasClass.get(position).getId());
										if (queryRange == 1) {// 增量查询就限定只查当前月信息
											try {
												Calendar calendar = Calendar.getInstance();
												// The month is padded to two digits, so month 3
												// gives "-03" and month 11 gives "-11", matching
												// recvTime values that begin with year and month.
												int month = (calendar.get(Calendar.MONTH) + 1);
												String date = calendar.get(Calendar.YEAR) + "-"
														+ (month < 10 ? "0" + month : month);
												deleteBuilder = helper.getJXBeanDao().deleteBuilder();
												deleteBuilder
														.where()
														.in("smsMessageType", smsMessageTypes)
														.and()
														.eq("classroomId", datasClass.get(position).getId())
														.and().like("recvTime", date + "%");
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
										deleteBuilder.delete();

										for (int i = 0; i < list.size(); i++) {
											try {
												JXBean item = list.get(i);
												// Messages of type "6" are stored with message state
												// "0", whatever the server sent.
												if (item.getSmsMessageType().equals("6")) {
													item.setMessageState("0");
												}
												helper.getJXBeanDao().create(item);
												// One HomeRedPoint is added for each new message
												// with readFlag 0, so three such messages give three
												// marks and ClassMessageTask then counts 3. A failed
												// insert skips only that message.
												if (!stored.contains(item.getId()) && item.getReadFlag() == 0) {
													HomeRedPoint point = new HomeRedPoint();
													point.id = datasClass.get(position).getId();
													point.role = 3;
													point.type = HomeRedPoint.TYPE_JXHD;
													point.userId = account.getUserId();
													helper.getHomeRedPointDao().create(point);
												}
											} catch (Exception ex) {
												LogUtils.e(TAG + "i:" + i + "***" + ex.getMessage());
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Runs whether or not parsing succeeded, so the counts always
								// follow what the tables now hold.
								Utilities.cancelTask(classMessageTask);
								classMessageTask = new ClassMessageTask();
								classMessageTask.execute();
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// Network errors are only logged; the class keeps its stored
								// messages and counts.
								error.printStackTrace();
							}
						});

				BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
			}
		}
	}

	private void loadGreatestTacherRec() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "greatestTacherRec");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_GREATESTTACHERREC, Method.POST, params,
				true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The recommendation table is emptied and refilled from
						// teacherRecommendList, with each variety lowered by one before it is
						// stored. A database error stops the refill, but the list is still re-read
						// afterwards.
						List<TeacherRecommend> list = TeacherRecommend.parseFromJsonList(response
								.optJSONArray("teacherRecommendList"));
						DataHelper helper = DataHelper.getHelper(getActivity());
						try {
							DeleteBuilder<TeacherRecommend, Integer> builder = helper.getTeacherRecommendDao()
									.deleteBuilder();

							builder.delete();
							for (TeacherRecommend obj : list) {
								obj.variety--;
								helper.getTeacherRecommendDao().create(obj);

							}
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
						teacherRecommend();
					}
				}, new Response.ErrorListener() {

					// Errors are ignored, so the stored recommendations stay on screen.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Counts the current user's unread role-1 TYPE_OFFICESMS HomeRedPoint rows into
	 * unreadCountOfficeSms. Then, on the main thread, it shows the badge only when that count is
	 * above zero and broadcasts RECEIVER_JXHD.
	 */
	private class TaskOfficeSms extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				AccountData user = getCurAccount();

				if (user != null) {
					DataHelper helper = getDBHelper();
					long userId = user.getUserId();
					QueryBuilder<HomeRedPoint, Integer> builder = helper.getHomeRedPointDao().queryBuilder();
					builder.where().eq("role", 1).and()
							.eq("type", HomeRedPoint.TYPE_OFFICESMS).and()
							.eq("isRead", false).and()
							.eq("userId", userId);
					List<HomeRedPoint> beans = builder.query();
					unreadCountOfficeSms = beans != null ? beans.size() : 0;

				} else {
					unreadCountOfficeSms = 0;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (unreadCountOfficeSms > 0) {
				tvOfficeSmsUnReadCount.setVisibility(View.VISIBLE);
				tvOfficeSmsUnReadCount.setText("");
			} else {
				tvOfficeSmsUnReadCount.setVisibility(View.GONE);
			}
			Intent intent = new Intent("RECEIVER_JXHD");
			context.sendBroadcast(intent);
			LogUtils.d(TAG + "TaskOfficeSms scrollTo00");
			scrollView.scrollTo(0, 0);
			super.onPostExecute(result);
		}

	}

	/**
	 * Written by TaskOfficeSms in the background and read in its onPostExecute.
	 */
	int unreadCountOfficeSms = 0;
	private ViewGroup indicatorLayout;
	/**
	 * One dot per ad, built by TaskRollAdvs. The slots stay null when there is a single ad, and
	 * setImageBackground treats that as having no dots.
	 */
	private ImageView[] indicators;

	/**
	 * Fetches received office messages (receiveType "1") and replaces the stored type-1 messages
	 * that have messageState 1 with the new ones. It then calls officesms to recount the badge.
	 */
	private void loadOfficesms() {
		final int queryRange = JXInfoUtil.getOfficeSmsQueryRange(getActivity(), "1");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("receiveType", "1");
		params.put("queryRange", queryRange + "");
		params.put("commandtype", "getOfficeMessageList");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_GETOFFICEMESSAGELIST, Method.POST, params,
				true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						List<JXBean> beans = JXBean.parseFromJson(response.optJSONArray("data"), "1");
						DataHelper helper = DataHelper.getHelper(getActivity());
						try {
							DeleteBuilder<JXBean, Integer> builder = helper.getJXBeanDao().deleteBuilder();
							builder.where().eq("smsMessageType", 1).and()
									.eq("messageState", 1);
							if (queryRange == 1) {// 增量查询就限定只查当前月信息
								try {
									Calendar calendar = Calendar.getInstance();
									int month = (calendar.get(Calendar.MONTH) + 1);
									String date = calendar.get(Calendar.YEAR) + "-"
											+ (month < 10 ? "0" + month : month);
									// Calling where() again starts a new condition on the same
									// builder. In this case only type-1, state-1 rows whose
									// recvTime begins with the current year and month are deleted.
									builder.where().eq("smsMessageType", 1).and()
											.eq("messageState", 1).and()
											.like("recvTime", date + "%");
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							builder.delete();

							for (JXBean bean : beans) {

								helper.getJXBeanDao().create(bean);
							}

							// Reached only when every insert succeeded; a database error skips the
							// recount.
							officesms();

						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
					}
				});

		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Shows the office-message section only when the account's office menu flag is "1" and the
	 * user is a teacher, and then recounts its badge in TaskOfficeSms. Otherwise the section is
	 * hidden and no count runs. If no account is held, it is read again first.
	 */
	private void officesms() {
		try {
			if (account == null) {
				account = getCurAccount();
			}
			if (account.getOfficeSmsMenu().equals("1") && isTeacher()) {
				tvOfficeTitle.setVisibility(View.VISIBLE);
				rlOffice.setVisibility(View.VISIBLE);

				Utilities.cancelTask(taskOfficeSms);
				taskOfficeSms = new TaskOfficeSms();
				taskOfficeSms.execute();

			} else {
				tvOfficeTitle.setVisibility(View.GONE);
				rlOffice.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApp.setRollAdOpenTime(System.currentTimeMillis());

		// 获取广告
		getRollAds();
		// The executor is created after getRollAds starts, which is still in time. TaskRollAdvs
		// schedules on it in onPostExecute, and that runs on the main thread only after this
		// method returns.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// These are registered on the activity here and unregistered in onDestroy.
		// friendApplyReceiver and faceReceiver share one action, and each decides on its own
		// whether a broadcast applies to it.
		getActivity().registerReceiver(pushReceiver, new IntentFilter(BROADCAST_ACTION_PUSH_CLASS_SMS));
		getActivity().registerReceiver(friendApplyReceiver, new IntentFilter("broadcast_action_update_unread"));
		getActivity().registerReceiver(faceReceiver, new IntentFilter("broadcast_action_update_unread"));
		
		// Cached rows are drawn first: the tree, the office badge, the class list with first-load
		// counting, and the recommendations. The server loads below then rewrite the tables and
		// redraw.
		shcoolData();
		officesms();
		
		if(isTeacher()){
			loadOfficesms();
		}
		classData(true);
		teacherRecommend();
		refreshClassList();
		loadGreatestTacherRec();
	}

	/**
	 * Reads the stored ads of type 0 and rebuilds the banner; getRollAdsfromServer calls it after
	 * storing a new list.
	 */
	public void getRollAds() {
		Utilities.cancelTask(taskRollAdvs);
		taskRollAdvs = new TaskRollAdvs();
		taskRollAdvs.execute();
	}

	/**
	 * Index of the banner page the timer shows next. ViewPagerTask writes it, and the handler
	 * applies it.
	 */
	private int currentItem;

	/**
	 * Runs on the scheduler's thread, so it only advances the index and posts an empty message;
	 * the handler's default case moves the pager on the main thread. With 3 ads the index goes 0,
	 * 1, 2, 0.
	 */
	private class ViewPagerTask implements Runnable {
		@Override
		public void run() {
			currentItem = (currentItem + 1) % adImgs.size();
			handler.obtainMessage().sendToTarget();
		}
	}

	private ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture<?> viewPagerFuture;
	private AdImgAdapter mAdImgAdapter;

	/**
	 * Main-thread handler. Message 4 shows the loaded recommendations. Every other what value,
	 * including the 0 sent by ViewPagerTask, moves the banner to currentItem.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 4:
				if (datas_TeacherRecommend != null) {
					adapterRecommend.setDataAndNotiflData(datas_TeacherRecommend);
				}
				scrollView.scrollTo(0, 0);
				LogUtils.d(TAG + "TaskTeacherRecommend scrollTo00");
				break;
			default:
				mImageSwitcher.setCurrentItem(currentItem);
				break;
			}

		};
	};

	/**
	 * The banner's page views. TaskRollAdvs clears and refills this same list object, which
	 * AdImgAdapter holds.
	 */
	private List<NetworkImageView> adImgs;

	/**
	 * Pages are the prebuilt image views, added to the pager when shown and removed when dropped.
	 */
	class AdImgAdapter extends PagerAdapter {
		List<NetworkImageView> views;

		public AdImgAdapter(List<NetworkImageView> imgs) {
			views = imgs;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager discard and re-add every page on
			// notifyDataSetChanged. That matters here because the list is refilled with new view
			// objects.
			return POSITION_NONE;
		}

	}

	/**
	 * Builds the banner from the stored type-0 ads: one full-width image per ad, or a default
	 * image when there are none, plus dots when there is more than one ad. It then restarts the
	 * auto-advance.
	 */
	private class TaskRollAdvs extends AsyncTask<Void, Void, Void> {
		List<AccountAdv> advs = new ArrayList<AccountAdv>();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				DataHelper helper = getDBHelper();
				QueryBuilder<AccountAdv, Integer> builder = helper.getAccountAdvDao().queryBuilder();
				builder.where().eq("radsType", 0);
				advs = builder.query();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A failed query leaves advs as its initial empty list, which takes the default-image
			// path below.
			if (advs != null) {
				int imgLen = advs.size();

				indicators = new ImageView[imgLen];

				if(adImgs!=null){
					adImgs.clear();
				}
				for (int i = 0; i < imgLen; i++) {
					final AccountAdv obj = advs.get(i);
					NetworkImageView img = new NetworkImageView(getActivity());
					img.setDefaultImageResId(R.drawable.app_one);
					img.setImageUrl(obj.picUrl, BaseApplication.getInstance().getNetworkImageLoader());
					
                    // The banner height is 0.4 of the window width, truncated; a width of 1080
                    // pixels gives a 1080 x 432 page.
                    int width = Utils.getWindowWidth(getActivity());
                    int height = (int) (width * 0.4);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params);

                    img.setLayoutParams(layoutParams);
                    img.setScaleType(ScaleType.CENTER_CROP);

					img.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// An ad without an actionUrl does nothing when tapped. A monitorParam
							// of 1 is passed to the web screen as true.
							if (!TextUtils.isEmpty(obj.actionUrl)) {
								MobclickAgent.onEvent(getActivity(), "clickHomeBanner");
								NewWebViewActivity.actionStart(context, obj.title, obj.actionUrl,
										obj.monitorParam == 1 ? true : false, Common.h5_Des3(), new JxhdJavaScript(),
										"BannerAdsEnter_banner");
							}
						}

					});

					
					adImgs.add(img);
				}
				// With no ads, a single default image is added so that the pager has a page and
				// ViewPagerTask's modulo has a non-zero size.
				if (adImgs.size() == 0) {
					NetworkImageView img = new NetworkImageView(getActivity());
					img.setDefaultImageResId(R.drawable.app_one);
					 img.setImageResource(R.drawable.img_tab_class_ad_default);
					int width = Utils.getWindowWidth(getActivity());
                    int height = (int) (width * 0.4);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params);

                    img.setLayoutParams(layoutParams);
                    img.setScaleType(ScaleType.CENTER_CROP);
					adImgs.add(img);
				}

				if (indicatorLayout != null) {
					indicatorLayout.removeAllViews();
				}
				// A single page gets no dots. Three ads, for example, get three 17 x 17 dots with
				// 5-pixel side and bottom margins.
				if (adImgs.size()>1){
					// 初始化列表小圆点
					for (int i = 0; i < imgLen; i++) {
						ImageView mDot = new ImageView(getActivity());
						mDot.setBackgroundResource(R.drawable.dot);
						indicators[i] = mDot;
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(params);

						layoutParams.rightMargin = 5;
						layoutParams.leftMargin = 5;
						layoutParams.bottomMargin = 5;
						layoutParams.width = 17;
						layoutParams.height = 17;
						indicatorLayout.addView(indicators[i], layoutParams);

					}
				}
				// Highlights dot 0; setImageBackground returns at once when no dots exist.
				setImageBackground(0);
				mAdImgAdapter.notifyDataSetChanged();
				// First advance comes 6 seconds after the ads load, then 6 seconds after each
				// previous run finishes. Each time this task posts its result it replaces the
				// runnable scheduled before on the same executor.
				if (viewPagerFuture != null) {
					viewPagerFuture.cancel(false);
				}
				viewPagerFuture = scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 6, 6, TimeUnit.SECONDS);
			} else {
				if(adImgs!=null){
					adImgs.clear();
				}
				if (indicatorLayout != null) {
					indicatorLayout.removeAllViews();
				}
				mAdImgAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 设置选中的tip的背景
	 * 
	 * @param selectItems
	 */
	private void setImageBackground(int selectItems) {
		// Stops at the first null slot, which covers the single-ad case where the array was sized
		// but never filled. With 4 dots and selectItems 2, only the third dot gets dot_select.
		for (int i = 0; i < indicators.length; i++) {
			if (indicators[i] == null) {
				return;
			}
			if (i == selectItems) {
				indicators[i].setBackgroundResource(R.drawable.dot_select);
			} else {
				indicators[i].setBackgroundResource(R.drawable.dot);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Opens the quick-action menu; a second tap while it is open closes it, because showDialog
		// toggles.
		case R.id.ivRightAdd:
			MobclickAgent.onEvent(getActivity(), "clickHomePlus");
			showDialog();
			break;
		case R.id.user_avater:
			// Opening the menu is posted to the main queue instead of running inside the click,
			// and a menu that is already open is left alone.
			if (!MainActivity.slideMenu.isMenuShowing()) {

				new Handler().post(new Runnable() {

					@Override
					public void run() {
						MainActivity.slideMenu.showMenu(true);
					}
				});
			}
			break;
		case R.id.rlOffice:
			MobclickAgent.onEvent(getActivity(), "clickHomeOffice");
			// Passing 0 selects the office-message branch of updateRedPoint, which marks all
			// office unread marks read before the list opens.
			updateRedPoint(0);
			Intent intent = new Intent(getActivity(), JxhdOfficeSmsActivity.class);
			startActivityForResult(intent, REQEUST_CODE_OFFICE_SMS);

			break;
		case R.id.tvRecommendMore:
			MobclickAgent.onEvent(getActivity(), "clickHomeRecommend");
			NewWebViewActivity.actionStart(context, "教师推荐", Consts.H5_TeacherRecommdUrlAddress, true,
					Common.h5_Des3(), new JxhdJavaScript(),  "FindHotRecommand ");
			break;
		default:
			break;
		}

	}

	/**
	 * An id of 0 marks every unread office-message HomeRedPoint of the user read and hides the
	 * office badge. Any other id is a class id: that class's unread role-3 TYPE_JXHD marks are
	 * marked read and its row count is zeroed. Both cases broadcast RECEIVER_JXHD, and nothing
	 * happens without a current account.
	 */
	private void updateRedPoint(long id) {
		try {
			AccountData user = getCurAccount();
			if (user != null) {
				DataHelper helper = getDBHelper();
				long userId = user.getUserId();
				if (id == 0) {
					UpdateBuilder<HomeRedPoint, Integer> builder = helper.getHomeRedPointDao().updateBuilder();
					builder.where().eq("role", 1).and()
							.eq("type", HomeRedPoint.TYPE_OFFICESMS).and()
							.eq("isRead", false).and()
							.eq("userId", userId);
					builder.updateColumnValue("isRead", true);
					builder.update();
					tvOfficeSmsUnReadCount.setVisibility(View.GONE);
				} else {
					UpdateBuilder<HomeRedPoint, Integer> builder = helper.getHomeRedPointDao().updateBuilder();
					builder.where().eq("id", id).and()
							.eq("role", 3).and()
							.eq("type", HomeRedPoint.TYPE_JXHD).and()
							.eq("isRead", false).and()
							.eq("userId", userId);
					builder.updateColumnValue("isRead", true);
					builder.update();
					// Uses the same lock as ClassMessageTask, so a running recount and this reset
					// do not write datasClass at the same time.
					synchronized (context) {
						if (datasClass != null && datasClass.size() > 0) {
							for (ClassRoom room : datasClass) {
								long classId = room.getId();
								if (classId == id) {
									room.setUnreadCount(0);
								}
							}
							adapterClass.notifyDataSetChanged();
						}
					}
				}
				Intent intent = new Intent("RECEIVER_JXHD");
				context.sendBroadcast(intent);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the office-message screen triggers a recount when it returns.
		switch (requestCode) {
		case REQEUST_CODE_OFFICE_SMS:
			officesms();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the menu dialog once and reuses it. On each call the entries' visibility and
	 * listeners are set again for the current account. The dialog is then shown, or dismissed if
	 * it is already showing.
	 */
	public void showDialog() {

		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.NoFrameDialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_class_add);
			dialog.setCanceledOnTouchOutside(true);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			// With RIGHT and TOP gravity, x is measured from the right edge and y from the top, so
			// the dialog sits 10 dp from the right and 40 dp down.
			wlp.y = Utils.dp2px(context, 40);
			wlp.x = Utils.dp2px(context, 10);
			window.setGravity(Gravity.RIGHT | Gravity.TOP);
			wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(wlp);
		}

		// 办公消息
		if (account.getOfficeSmsMenu().equals("1") && isTeacher()) {
			dialog.getWindow().findViewById(R.id.ll_send_officesms).setVisibility(View.VISIBLE);
		} else {
			dialog.getWindow().findViewById(R.id.ll_send_officesms).setVisibility(View.GONE);
		}

		// User type 3 hides sending messages, group chat, office messages and class creation. That
		// leaves adding friends, joining a class, scanning and inviting.
		if (account.getUserType() == 3) {
			dialog.getWindow().findViewById(R.id.ll_send_message).setVisibility(View.GONE);
			dialog.getWindow().findViewById(R.id.ll_group_chat).setVisibility(View.GONE);
			dialog.getWindow().findViewById(R.id.ll_send_officesms).setVisibility(View.GONE);
			dialog.getWindow().findViewById(R.id.ll_create_class).setVisibility(View.GONE);

		}

		dialog.getWindow().findViewById(R.id.ll_send_message).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				SharedPreferencesUtils sp = new SharedPreferencesUtils(context, getAccountName() + "_JXHD");
				sp.setObject("classId", 0L);
				MobclickAgent.onEvent(getActivity(), "clickHomePlusSentMessage");
				JxhdSendContainActivity.actionStart(context, 1);
			}
		});
		dialog.getWindow().findViewById(R.id.ll_group_chat).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				MobclickAgent.onEvent(getActivity(), "clickHomePlusSentGruopChat");
				DiscussCreateActivity.actionStart(context, null, null, 0);
			}
		});

		dialog.getWindow().findViewById(R.id.ll_send_officesms).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				JxhdOfficeSmsSendActivity.actionStart(context);
				MobclickAgent.onEvent(getActivity(), "clickHomeOfficePlus");

			}
		});

		dialog.getWindow().findViewById(R.id.ll_add_friend).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "clickHomePlusAddContacts");
				Intent i = new Intent(context, AddFriendsActivity.class);
				startActivity(i);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}

			}
		});

		dialog.getWindow().findViewById(R.id.ll_create_class).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				MobclickAgent.onEvent(getActivity(), "clickHomePlusAddClass");
				ClassCreateActivity.actionStart(context);
			}
		});
		dialog.getWindow().findViewById(R.id.ll_join_class).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				MobclickAgent.onEvent(getActivity(), "clickHomePlusJoinClass");
				ClassSearchActivity.actionStart(context);
			}
		});
		dialog.getWindow().findViewById(R.id.ll_weixin_scanner).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "clickHomePlusScan");
				Intent intent = new Intent();
				intent.setClass(getActivity(), CaptureActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing scanner
				// instance in the task instead of stacking another scanner.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

		final InviteData inviteData = BaseApplication.getInstance().getInviteData();

		String inviteInfo = inviteData.getInfo();
		// The invite entry shows only when the application holds non-empty invite info. Its click
		// passes the invite link and text with share type 0.
		if (StringUtils.isEmptyOrNull(inviteInfo)) {
			dialog.getWindow().findViewById(R.id.ll_invite_friend).setVisibility(View.GONE);
		} else {
			dialog.getWindow().findViewById(R.id.ll_invite_friend).setVisibility(View.VISIBLE);
		}
		
		dialog.getWindow().findViewById(R.id.ll_invite_friend).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int shareType = 0;
				Common.showInviteFriendTypeDialog(context, "", "", inviteData.getInviteFUrl(),
						inviteData.getInviteFInfo(), "", shareType);
				if (dialog.isShowing()) {
				}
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
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Only the class-message task is cancelled here; the other tasks, the timer and the
			// receivers are released in onDestroy.
			Utilities.cancelTask(classMessageTask);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		// Releases what onCreate and onActivityCreated set up. shutdownNow stops the banner timer,
		// so no ViewPagerTask runs after the fragment is gone.
		Utilities.cancelTask(taskSchool);
		Utilities.cancelTask(taskClassRoom);
		Utilities.cancelTask(taskOfficeSms);
		Utilities.cancelTask(taskRollAdvs);
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}
		getActivity().unregisterReceiver(pushReceiver);
		getActivity().unregisterReceiver(friendApplyReceiver);
		getActivity().unregisterReceiver(faceReceiver);
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void saveOfficesms() {
		JXBean homework = new JXBean();

		homework.setId(987654321);
		homework.setSubjectName("办公短信啊");
		homework.setRecvTime("2016-5-5 9:30:30");
		homework.setSendUserId(12345678);
		homework.setSendUserName("陈老师");
		homework.setRecvUserName("赵老师");

		homework.setMessageContent("下午开个会啊");
		homework.setReadFlag(1);
		homework.setSmsMessageType("1");
		homework.setClassroomId("123");

		DataHelper helper = getDBHelper();

		try {
			helper.getJXBeanDao().create(homework);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		officesms();
	}

	/**
	 * 接收推送
	 */
	private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("isOfficeSms", false)) {// 办公短信
																		// 重新请求
				if (intent.hasExtra("id")) {// 更新单条小红点
					// An office push that carries an id marks all office unread marks read, and
					// the badge is then recounted.
					updateRedPoint(0);
				}

				officesms();
			}
			if (intent.getBooleanExtra("isJxhdSms", false)) {// 班级短信
																	// 重新请求
				try {

					if (intent.hasExtra("id")) {// 更新单个小红点
						String id = intent.getStringExtra("id");
						if (!TextUtils.isEmpty(id)) {
							DataHelper helper = getDBHelper();
							QueryBuilder<JXBean, Integer> builder = helper.getJXBeanDao().queryBuilder();
							builder.where().eq("id", id);
							// The pushed message must already be stored locally, because its
							// classroom id selects which class's marks are marked read. Any
							// failure here is logged, and the class list is still reloaded.
							JXBean jxbean = builder.queryForFirst();
							updateRedPoint(Long.parseLong(jxbean.getClassroomId()));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				refreshClassList();
			}
			// Sent for every push, whichever flags it carries.
			Intent intent1 = new Intent("RECEIVER_JXHD");
			context.sendBroadcast(intent1);

		}
	};

	/**
	 * 小红点各种刷新
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshClassList();

		}
	};
	
	private void updateUnread(){
	           // A value of 1 under "Friend_req" shows the dot; any other value, or a missing key,
	           // hides it.
	           if (mPreferences.getInt("Friend_req", 0) == 1) {
	               mivUnread.setVisibility(View.VISIBLE);
	           }else{
	               mivUnread.setVisibility(View.GONE);
	           }
	}
	  private  BroadcastReceiver friendApplyReceiver = new BroadcastReceiver() {
	        
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                updateUnread();
	            }
	    };
	    /**
         * 获取广告
         */
        private void getRollAdsfromServer(final int radsType) {

            // Only a successful, non-empty list replaces the stored ads of the requested type; an
            // empty list keeps the old ones. Other ret values go to StatusUtils.handleStatus.
            // refresh passes 0, the only type TaskRollAdvs shows.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("commandtype", "getRollAds");
            params.put("radsType", String.valueOf(radsType));

            WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_URL_GETROLLADS, Method.POST, params,
                    true, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.optInt("ret") == 0) {
                                List<AccountAdv> advlist = AccountAdv.parseFromJsonList(response
                                        .optJSONArray("advertisingList"));
                                if (advlist != null && advlist.size() > 0) {

                                    try {
                                        DeleteBuilder<AccountAdv, Integer> deleteBuilder = mApp.mHelper
                                                .getAccountAdvDao().deleteBuilder();

                                        deleteBuilder.where().eq("radsType", radsType);

                                        deleteBuilder.delete();

                                        for (int i = 0; i < advlist.size(); i++) {
                                            AccountAdv adv = advlist.get(i);
                                            mApp.mHelper.getAccountAdvDao().create(adv);
                                        }
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                    // Runs even when storing failed, so the banner is redrawn from
                                    // whatever the table now holds.
                                    getRollAds();
                                }
                            } else {
                                StatusUtils.handleStatus(response, context);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            StatusUtils.handleError(error, context);
                        }
                    });

            BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
        }
        
    /**
     * Public and static, and assigned in onCreate, so it refers to the handler of the most
     * recently created fragment. Message 1 carries a SkinInfo.
     */
    public static Handler showNotifyHandler;
    
    private BroadcastReceiver faceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only key 1 (INTENT_KEY_CLASS_AVATAR) counts; a missing extra gives -1, and the
            // broadcast is then ignored.
            int key = intent.getIntExtra("key_broad_for_what", -1);
            if (key == TabClassFragment. INTENT_KEY_CLASS_AVATAR) {
                account = getCurAccount();
                if (account != null) {
                    // Both the memory cache and the disk cache are cleared, so the new avatar is
                    // fetched even when its URL is unchanged.
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiscCache();
                    imageLoader.displayImage(account.getAvatar(), avatar);
                }
            }
        }
    };
	
}
