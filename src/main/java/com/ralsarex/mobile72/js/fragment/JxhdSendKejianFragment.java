/*
 * Screen for composing a courseware message: the user picks receivers, a grade, subject, semester
 * and lesson, ticks courseware types, writes text, then chooses a send time and confirms.
 * onCreateView picks a mode from the arguments. Edit mode reloads a stored message, receiver mode
 * prefills users, and redirect mode preselects one courseware. The plain mode restores the last
 * selection from per-account, per-class preferences, or fetches server defaults through
 * loadInitData. Selector results return through onActivityResult and refresh the type list with
 * updateCoursewareType, which pages on while the user scrolls. Sending runs send, then handle,
 * doSend and sendMessage; the receiver id and name strings are fields shared between
 * getValueByChooseReceiver, the edit response and sendMessage.
 */
package com.ralsarex.mobile72.js.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.JxhdSelectKejianActivity;
import com.ralsarex.mobile72.js.activity.SelectReceiverActivity;
import com.ralsarex.mobile72.js.activity.SelectSchoolContactActivity;
import com.ralsarex.mobile72.js.adapter.KejianAdapter;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.CoursewareGrade;
import com.ralsarex.mobile72.js.data.CoursewareSemester;
import com.ralsarex.mobile72.js.data.CoursewareSubject;
import com.ralsarex.mobile72.js.data.CoursewareType;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.Person;
import com.ralsarex.mobile72.js.data.http.JXEditBean;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.DateUtils;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.SharedPreferencesUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.DateTimePickerDialog;
import com.ralsarex.mobile72.js.widget.ListViewForScrollView;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.SelectContacts;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the receiver row and the four selector rows, and as the touch
 * listener for the message box.
 */
public class JxhdSendKejianFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Used as the Volley request tag for every request queued here and as a log prefix.
	 */
	private String TAG = JxhdSendKejianFragment.class.getSimpleName();
	/**
	 * Request code for the contact picker; sendMessage also starts SelectReceiverActivity with the
	 * literal 1, so that result lands in the same onActivityResult branch.
	 */
	private static final int REQUEST_RECEIVER = 1;
	private TextView tvGrade;
	private TextView tvSubject;
	private TextView tvSemester;
	private TextView tvCourseware;
	private RelativeLayout layout_receiver;
	private TextView receiverText;
	private TextView tvInputTotal;
	private EditText contentText;
	/**
	 * Send time sent as the "timing" parameter; handle and mDialogListener set it to the empty
	 * string when the time check returns 0 or throws.
	 */
	private String timerString = "";
	private ListViewForScrollView listKj;
	private KejianAdapter adapterKejian;

	private LinearLayout tvGradeAdd;

	private LinearLayout tvSubjectAdd;

	private LinearLayout tvSemesterAdd;

	private LinearLayout tvCoursewareAdd;

	private DateTimePickerDialog dateTimeDialog;
	/**
	 * Current receiver tree: restored from the "homework_receiver" preference, replaced by picker
	 * results, delete events or receiversToGroup, and stored back after a successful send.
	 */
	private ArrayList<Group> chooseReceivers;
	private SelectContacts selectContacts;
	private DateTimePickerDialog.TimeSetListener mDialogListener;
	private TextWatcher mTextWatcher;

	private ProgressDialog mProgressDialog;
	/**
	 * This field and the receiver strings below are comma-joined lists whose entries line up by
	 * position; getValueByChooseReceiver or the edit response fills them, and sendMessage reads
	 * them.
	 */
	private String classroomIds;
	private String orgNames;
	private String orgTypes;
	private String userIds;
	private String userNames;
	private String userOrgIds;
	private String userOrgTypes;
	private String messageContent;
	/**
	 * Refilled by send with the adapter rows whose isChecked is set.
	 */
	private List<CoursewareType> selectedCoursewareType = new ArrayList<CoursewareType>();
	/**
	 * Comma-joined variety values built in send, one per entry of coursewareIds and in the same
	 * order.
	 */
	private String variety;
	private String coursewareIds;
	private ScrollView scrollview;
	/**
	 * Edit-mode values from the arguments; deletejxhdSendBoxRecord reuses editId, editTime and
	 * showtime after a successful send.
	 */
	private String editId = "";
	private String editTime = "";
	private String showtime = "";
	private boolean isRedirect;
	/**
	 * Preference store named after both the account and classId, so each class keeps its own
	 * receivers and selector choices.
	 */
	private SharedPreferencesUtils spUtil;
	/**
	 * Paging state for updateCoursewareType: page is reset to 1 on every selector change and
	 * advanced by TouchListenerImpl, while totalCount comes from each response.
	 */
	private int page = 1;
	private int totalCount = 1;
	/**
	 * List accumulated across pages and handed whole to the adapter; it is cleared when page 1
	 * arrives.
	 */
	private List<CoursewareType> datas = new ArrayList<CoursewareType>();
	/**
	 * Class id read from the account-level preferences, or 0 when none is stored; it names spUtil
	 * and filters the defaults in loadInitData.
	 */
	long classId = 0;
	private LinearLayout ll1;
	/**
	 * Confirm dialog from doSend, replaced by the server-message dialog when sendMessage receives
	 * ret 2 or 3.
	 */
	private MyCommonDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the fragment container applies no layout params here.
		View view = inflater
				.inflate(R.layout.fragment_jxhd_send_kejian, null);
		scrollview = (ScrollView) view.findViewById(R.id.scrollView);
		ll1 = (LinearLayout) view.findViewById(R.id.ll1);
		listKj = (ListViewForScrollView) view.findViewById(R.id.listKj);
		// The adapter starts empty; edit, redirect, cached or default loading fills it later.
		adapterKejian = new KejianAdapter(context, new ArrayList<CoursewareType>());
		listKj.setAdapter(adapterKejian);
		mProgressDialog = new ProgressDialog(getActivity());
		tvGrade = (TextView) view.findViewById(R.id.tvGrade);
		tvSubject = (TextView) view.findViewById(R.id.tvSubject);
		tvSemester = (TextView) view.findViewById(R.id.tvSemester);
		tvCourseware = (TextView) view.findViewById(R.id.tvCourseware);
		tvGradeAdd = (LinearLayout) view
				.findViewById(R.id.linearLayout_Grade);
		tvGradeAdd.setOnClickListener(this);
		tvSubjectAdd = (LinearLayout) view
				.findViewById(R.id.linearLayout_Subject);
		tvSubjectAdd.setOnClickListener(this);
		tvSemesterAdd = (LinearLayout) view
				.findViewById(R.id.linearLayout_Semester);
		tvSemesterAdd.setOnClickListener(this);
		tvCoursewareAdd = (LinearLayout) view
				.findViewById(R.id.linearLayout_Coursewarer);
		tvCoursewareAdd.setOnClickListener(this);

		layout_receiver = (RelativeLayout) view
				.findViewById(R.id.layout_receiver);
		layout_receiver.setOnClickListener(this);
		receiverText = (TextView) view.findViewById(R.id.receiver);
		tvInputTotal = (TextView) view.findViewById(R.id.tvInputTotal);
		contentText = (EditText) view.findViewById(R.id.edit_input);
		contentText.setOnTouchListener(this);
		// The account-level store only supplies classId, which must be read before spUtil can be
		// named. For example, account "t1" with classId 42 gives "t1_42_JXHD", and with no stored
		// class it gives "t1_0_JXHD".
		SharedPreferencesUtils sp = new SharedPreferencesUtils(context, getAccountName()
				+ "_JXHD");
		classId = sp.getObject("classId", Long.class) == null ? 0
				: sp.getObject("classId", Long.class);
		spUtil = new SharedPreferencesUtils(context, getAccountName()
				+ "_" + classId + "_JXHD");
	    // Receivers saved by the last successful send for this account and class, or null if none
	    // were ever stored.
	    chooseReceivers = (ArrayList<Group>) spUtil.getObject(
				"homework_receiver", ArrayList.class);
		selectContacts = (SelectContacts) view
				.findViewById(R.id.selectContacts);
		// Adding a contact opens the school contact picker with the current tree, so existing
		// choices stay ticked; the result comes back under REQUEST_RECEIVER.
		selectContacts.setOnAddListener(new SelectContacts.OnAddListener() {

			@Override
			public void add() {
				Intent intent = new Intent(getActivity(),
						SelectSchoolContactActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("chooseReceivers", chooseReceivers);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_RECEIVER);
			}
		});
		// After each removal the tree is re-read from the widget, and when no contact is left the
		// empty receiver row replaces the chips.
		selectContacts.setOnDelListener(new SelectContacts.OnDelListener() {

			@Override
			public void delete() {
				int count = selectContacts.getContactCount();
				if (count == 0) {
					layout_receiver.setVisibility(View.VISIBLE);
					selectContacts.setVisibility(View.GONE);
				}
				chooseReceivers = selectContacts.getGroups();
			}
		});
		// Cached receivers are shown as chips in place of the empty receiver row.
		if (chooseReceivers != null) {
			receiverText.setText("");
			layout_receiver.setVisibility(View.GONE);
			selectContacts.setVisibility(View.VISIBLE);
			selectContacts.setChildren(chooseReceivers);
		}
		// The factory methods each set at most one of these flags; the no-argument newInstance
		// sets none, which is the plain compose mode.
		boolean isEdit = getArguments().getBoolean("isEdit", false);
		boolean isRedirect = getArguments().getBoolean("isRedirect", false);
		boolean isRec = getArguments().getBoolean("isRec", false);
		// Limits the message to 255 characters and shows how many remain; for example, 250
		// characters shows 5.
		mTextWatcher = new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				temp = s;
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			public void afterTextChanged(Editable s) {
				editStart = contentText.getSelectionStart();
				editEnd = contentText.getSelectionEnd();
				// On overflow, the character before the cursor, together with any selected range,
				// is removed and the cursor is put back at its old position.
				if (temp.length() > 255) {
					Toast.makeText(context, R.string.input_limit,
							Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					contentText.setText(s);
					contentText.setSelection(tempSelection);
				} else {
					String sOrg = getResources().getString(
							R.string.total_word);
					String sFinalOrg = String.format(sOrg,
							255 - s.length());
					tvInputTotal.setText(sFinalOrg);
				}
			}
		};
		contentText.addTextChangedListener(mTextWatcher);
		// Before any typing the counter shows the full 255.
		String sOrg = getResources().getString(R.string.total_word);
		String sFinalOrg = String.format(sOrg, 255 - 0);
		tvInputTotal.setText(sFinalOrg);

		// Checks a picked time the same way handle does: a compare result of 1 shows a toast and
		// sends nothing, 0 or an exception clears the time, and any other result keeps it before
		// doSend runs.
		mDialogListener = new DateTimePickerDialog.TimeSetListener() {
			@Override
			public void setTime(String time) {
				timerString = time;
				String curTime = DateUtils.getCurDateTime();
				try {
					if (DateUtils.dateTimeCompare(timerString, curTime) == 1) {
						Toast.makeText(context, "发送时间不能小于当前时间，请重新选择",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (DateUtils
							.dateTimeCompare(timerString, curTime) == 0) {
						timerString = "";
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					timerString = "";
				}
				doSend();
			}
		};
		// Receiver mode builds userOrgTypes with one "0" per user id. For example, "12,34" becomes
		// "0,0", and a null list becomes "0". receiversToGroup then gets only user entries, with
		// no org entries.
		if (isRec) {
			userOrgIds = getArguments().getString("userOrgIds");
			userIds = getArguments().getString("userIds");
			userOrgTypes = userIds == null ? "0" : userIds.replaceAll("[^,]+", "0");
			userNames = getArguments().getString("userNames");
			receiversToGroup("", "",
					"", userIds, userNames, userOrgIds, userOrgTypes);
		}
		// Edit mode keeps the arguments used later for the resend and the old-record delete, then
		// fetches the stored message.
		if (isEdit) {
			editId = getArguments().getString("id");
			editTime = getArguments().getString("time");
			showtime = getArguments().getString("showtime");
			getHomeAndSchoolEditAgin();
		} else if (isRedirect) {
			List<CoursewareType> datas = new ArrayList<CoursewareType>();
			CoursewareType coursewareType = new CoursewareType();
			coursewareType.id = getArguments().getString("coursewareId");
			coursewareType.name = getArguments().getString("coursewareName");
			coursewareType.typePic = getArguments().getString("coursewarePic");
			// The "variety" argument must be an integer string, or Integer.parseInt throws
			// NumberFormatException out of onCreateView.
			coursewareType.variety = Integer.parseInt(getArguments().getString(
					"variety"));
			coursewareType.isChecked = true;
			datas.add(coursewareType);
			adapterKejian.setDataAndNotiflData(datas);
			listKj.setVisibility(View.VISIBLE);
			ll1.setVisibility(View.GONE);
		}
		// init_kejian is stored as true by loadInitData once defaults load; if it was never stored
		// it counts as false.
		boolean init_kejian;
		if(spUtil.getObject("init_kejian", Boolean.class)==null){
			init_kejian=false;
		}else{
			init_kejian=	spUtil.getObject("init_kejian", Boolean.class);
		}
		// Whenever DateUtils.getWeek() returns 1, the cache is ignored and the defaults are
		// fetched from the server again.
		if(DateUtils.getWeek()==1){
			init_kejian=false;
		}
		// Only the plain mode loads selectors and attaches the paging listener to the scroll view.
		if (!isRedirect &&!isEdit &&!isRec ) {
			if(!init_kejian){
				loadInitData();
			}else{
				// Each selector is restored only when both its name and its id were stored; the id
				// goes into the view tag, where later requests read it.
				String grade_name=	spUtil.getObject("grade_name", String.class);
				String grade_id=	spUtil.getObject("grade_id", String.class);
				String subject_name=	spUtil.getObject("subject_name", String.class);
				String subject_id=	spUtil.getObject("subject_id", String.class);
				String semester_name=	spUtil.getObject("semester_name", String.class);
				String semester_id=	spUtil.getObject("semester_id", String.class);
				String courseware_name=	spUtil.getObject("courseware_name", String.class);
				String courseware_id=	spUtil.getObject("courseware_id", String.class);
				if(grade_name!=null && grade_id!=null){
					tvGrade.setText(grade_name);
					tvGrade.setTag(grade_id);
				}
				if(subject_name!=null && subject_id!=null){
					tvSubject.setText(subject_name);
					tvSubject.setTag(subject_id);
				}
				if(semester_name!=null && semester_id!=null){
					tvSemester.setText(semester_name);
					tvSemester.setTag(semester_id);
				}
				if(courseware_name!=null && courseware_id!=null){
					tvCourseware.setText(courseware_name);
					tvCourseware.setTag(courseware_id);
				}
				// Fetches the type list for page 1, because page is still at its initial value.
				updateCoursewareType();
			}
			scrollview.setOnTouchListener(new TouchListenerImpl());
		  }
		return view;
	}

	/**
	 * Plain compose mode: no flags are set, so onCreateView restores the cached selection or loads
	 * defaults.
	 */
	public static JxhdSendKejianFragment newInstance() {
		JxhdSendKejianFragment fragment = new JxhdSendKejianFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Edit mode: time is later reduced with Utils.yyyyMMddHHmmssToyyyyMM for requests, and
	 * showtime decides whether the old record gets deleted.
	 */
	public static JxhdSendKejianFragment newInstanceEdit(String id,
			String time, String showtime) {
		JxhdSendKejianFragment fragment = new JxhdSendKejianFragment();
		Bundle args = new Bundle();
		args.putBoolean("isEdit", true);
		args.putString("id", id);
		args.putString("time", time);
		args.putString("showtime", showtime);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Receiver mode: userIds and userNames are comma-joined lists, and userOrgIds gives each
	 * user's org id at the same position.
	 */
	public static JxhdSendKejianFragment newInstance(String userOrgIds,
			String userIds, String userNames) {
		JxhdSendKejianFragment fragment = new JxhdSendKejianFragment();
		Bundle args = new Bundle();
		args.putBoolean("isRec", true);
		args.putString("userOrgIds", userOrgIds);
		args.putString("userIds", userIds);
		args.putString("userNames", userNames);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Redirect mode: variety must parse as an integer in onCreateView.
	 */
	public static JxhdSendKejianFragment newInstance(String coursewarePic,
			String coursewareName, String coursewareId, String coursewareType,
			String variety) {
		JxhdSendKejianFragment fragment = new JxhdSendKejianFragment();
		Bundle args = new Bundle();
		args.putBoolean("isRedirect", true);
		args.putString("coursewarePic", coursewarePic);
		args.putString("coursewareName", coursewareName);
		args.putString("coursewareId", coursewareId);
		args.putString("coursewareType", coursewareType);
		args.putString("variety", variety);
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * Loads a stored message for resending. On ret 0 it copies the receiver strings into the
	 * fields, rebuilds the chips, and restores the text, the four selectors with their ids as
	 * tags, and the type list. Any other ret shows the server's msg.
	 */
	private void getHomeAndSchoolEditAgin() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "homeAndSchoolEditAgin");
		params.put("id", editId);
		// The server is sent only the month part of the stored time, as produced by
		// Utils.yyyyMMddHHmmssToyyyyMM.
		params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(editTime));
		mProgressDialog.setMessage("正在获取信息");
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_HOMEANDSCHOOLEDITAGIN, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						mProgressDialog.dismiss();
						if (response.optInt("ret") == 0) {
							JXEditBean bean = JXEditBean
									.parseFromJson(response);
							classroomIds = bean.orgIds;
							orgNames = bean.orgNames;
							orgTypes = bean.orgTypes;
							userIds = bean.userIds;
							userNames = bean.userNames;
							userOrgIds = bean.userOrgIds;
							userOrgTypes = bean.userOrgTypes;
							messageContent = bean.content;

							String receiver = "";
							if (!orgNames.equals("")) {
								receiver = orgNames;
							}
							if (!userNames.equals("")) {
								receiver += userNames;
							}
							// Rebuilding the tree here lets send recompute the same id lists when
							// the user leaves the receivers as they are.
							receiversToGroup(classroomIds, orgNames, orgTypes,
									userIds, userNames, userOrgIds,
									userOrgTypes);
							contentText.setText(bean.content);
							tvGrade.setText(bean.gradeName);
							tvGrade.setTag(bean.gradeId);
							tvSubject.setText(bean.subjectName);
							tvSubject.setTag(bean.subjectId);
							tvSemester.setText(bean.semesterName);
							tvSemester.setTag(bean.semesterId);
							tvCourseware.setText(bean.coursewareName);
							tvCourseware.setTag(bean.coursewareId);
							adapterKejian.setDataAndNotiflData(bean.coursewareTypeList);
						} else {

							T.showShort(context,
									response.optString("msg"));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * The four selector rows open JxhdSelectKejianActivity with types 1 to 4, which match the type
	 * cases that onActivityResult reads.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.layout_receiver:
			intent = new Intent(getActivity(), SelectSchoolContactActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("chooseReceivers", chooseReceivers);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_RECEIVER);
			break;

		case R.id.linearLayout_Grade:

			JxhdSelectKejianActivity.actionStart(getActivity(), 1);
			break;
		case R.id.linearLayout_Subject:

			JxhdSelectKejianActivity.actionStart(getActivity(), 2);
			break;
		case R.id.linearLayout_Semester:
			JxhdSelectKejianActivity.actionStart(getActivity(), 3);
			break;
		case R.id.linearLayout_Coursewarer:
			// The lesson picker needs a grade, and the grade tag stays null until a grade is
			// restored, loaded or picked. Subject and semester are sent as "" when unset.
			if (tvGrade.getTag() == null) {
				Toast.makeText(context, "请选择年级", Toast.LENGTH_SHORT).show();
				return;
			}
			String gradeId = tvGrade.getTag() == null ? "" : tvGrade.getTag().toString();
			String subjectId = tvSubject.getTag() == null ? "" : tvSubject.getTag().toString();
			String semesterId = tvSemester.getTag() == null ? "" : tvSemester.getTag().toString();
			JxhdSelectKejianActivity.actionStart(getActivity(), 4, gradeId,
					subjectId, semesterId);
			break;
		}
	}

	/**
	 * A null data Intent, such as from a cancelled picker, leaves every selection as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_RECEIVER:
			// A result with no ticked contact puts the empty receiver row back in place of the
			// chips.
			if (data != null) {
				chooseReceivers = (ArrayList<Group>) data.getExtras()
						.getSerializable("receiver_result");
				receiverText.setText("");
				layout_receiver.setVisibility(View.GONE);
				selectContacts.setVisibility(View.VISIBLE);
				selectContacts.setChildren(chooseReceivers);
				int count = selectContacts.getContactCount();
				if (count == 0) {
					layout_receiver.setVisibility(View.VISIBLE);
					selectContacts.setVisibility(View.GONE);
				}
			}
			break;
		// A result under request code 5 carries a type, an id and a name. Each choice is also
		// stored in spUtil, so the next visit restores it.
		case 5:
			if (data != null) {
				int type = data.getIntExtra("type", 0);
				String id = data.getStringExtra("id");
				String name = data.getStringExtra("name");
				switch (type) {
				case 1:
					tvGrade.setText(name);
					tvGrade.setTag(id);
					spUtil.setObject("grade_name", name);
					spUtil.setObject("grade_id", id);
					updateCourseware();//刷新章节信息
					// page is reset before the reload, so the response replaces datas instead of
					// adding to it.
					page = 1;
					updateCoursewareType();
					break;
				case 2:
					tvSubject.setText(name);
					tvSubject.setTag(id);
					spUtil.setObject("subject_name", name);
					spUtil.setObject("subject_id", id);
					updateCourseware();//刷新章节信息
					page = 1;
					updateCoursewareType();
					break;
				case 3:
					tvSemester.setText(name);
					tvSemester.setTag(id);
					spUtil.setObject("semester_name", name);
					spUtil.setObject("semester_id", id);
					updateCourseware();//刷新章节信息
					page = 1;
					updateCoursewareType();
					break;
				// Changing the lesson reloads the types, but unlike types 1 to 3 it keeps the
				// other selectors as they are.
				case 4:
					tvCourseware.setText(name);
					tvCourseware.setTag(id);
					spUtil.setObject("courseware_name", name);
					spUtil.setObject("courseware_id", id);
					page = 1;
					updateCoursewareType();
					break;
				}
			}
			break;
		}
	}

	/**
	 * Grade, subject and semester changes call this because the chosen lesson depends on them: it
	 * resets the lesson label, tag and stored values, and empties the list.
	 */
	private void updateCourseware() {
		tvCourseware.setText("请选择课节");
		// The tag becomes "" rather than null, so updateCoursewareType sends an empty
		// coursewareId.
		tvCourseware.setTag("");
		spUtil.setObject("courseware_name", "请选择课节");
		spUtil.setObject("courseware_id", "");
		adapterKejian.setDataAndNotiflData(new ArrayList<CoursewareType>());
	}

	// 加载课件类型
	private void updateCoursewareType() {
		// Every filter comes from a view tag, and a missing tag is sent as "".
		String gradeId = tvGrade.getTag() == null ? "" : tvGrade.getTag()
				.toString();
		String subjectId = tvSubject.getTag() == null ? "" : tvSubject.getTag()
				.toString();
		String semesterId = tvSemester.getTag() == null ? "" : tvSemester
				.getTag().toString();
		String coursewareId = tvCourseware.getTag() == null ? "" : tvCourseware.getTag()
				.toString();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "coursewareTypeList");
		// Requests the page held in the field; TouchListenerImpl raises it before calling here.
		params.put("page", "" + page);
		params.put("gradeId", gradeId);
		params.put("subjectId", subjectId);
		params.put("semesterId", semesterId);
		params.put("coursewareId", coursewareId);


		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_COURSEWARETYPELIST, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// A non-zero ret leaves the list untouched and shows nothing.
				if (response.optInt("ret") == 0) {
					try {
						totalCount = response.optInt("totalCount");
						List<CoursewareType> typeList = CoursewareType
								.parseFromJsonList(response
										.optJSONArray("coursewareTypeList"));
						// Page 1 replaces the list and later pages append to it. For example, two
						// pages of 10 items leave 20 rows in the adapter.
						if (page == 1) {
							datas.clear();
						}
						for (CoursewareType item : typeList) {
							datas.add(item);
						}
						if (datas != null) {
							adapterKejian.setDataAndNotiflData(datas);
						}


					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed page request lowers page again, so the next scroll retries the same
				// page; page never drops below 1 here.
				if (page > 1) {
					page--;
				}
				StatusUtils.handleError(error, context);
			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Builds a caption from a receiver tree: the name of each checked group, or the checked
	 * persons of an unchecked group. For example, checked group A plus unchecked group with B and
	 * C ticked gives "A,B,C"; a null or empty tree gives "".
	 */
	private String getCaptioByChooseReceiver(ArrayList<Group> groups) {
		String s = "";
		if (groups != null && groups.size() > 0) {
			StringBuffer sb = new StringBuffer();
			for (Group group : groups) {
				// A checked group stands for the whole group, so its persons are not listed.
				if (group.isChecked()) {
					sb.append(group.getName());
					sb.append(",");
				} else {
					List<Person> persons = group.getPersons();
					if (persons != null && persons.size() > 0) {
						for (Person p : persons) {
							if (p.isChecked()) {
								sb.append(p.getName());
								sb.append(",");
							}
						}
					}

				}
			}
			// The trailing comma is trimmed only when at least one name was added.
			s = sb.toString();
			if (s.length() > 0) {
				s = s.substring(0, s.length() - 1);
			}
		}
		return s;
	}


	/**
	 * While a finger is down on the message box, the ScrollView is kept from intercepting the
	 * gesture, so the box can scroll its own text; ACTION_UP releases it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			scrollview.requestDisallowInterceptTouchEvent(false);
		} else {
			scrollview.requestDisallowInterceptTouchEvent(true);
		}
		boolean result = true;
		switch (v.getId()) {
		case R.id.edit_input:
			scrollview.requestDisallowInterceptTouchEvent(true);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				scrollview.requestDisallowInterceptTouchEvent(false);
				break;
			}
			// Returning false for the message box lets the EditText still handle the touch
			// (cursor, keyboard); other views get true, which consumes the event.
			result = false;
			break;

		default:
			break;
		}
		return result;
	}

	// 加载初始数据
	private void loadInitData() {
		// Shows a non-cancelable progress dialog while the server defaults load.
		ProgressDialogUtils.showProgressDialog("", context, false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "coursewareDefaultList");

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_COURSEWAREDEFAULTLIST, Request.Method.POST,
				params, true, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				ProgressDialogUtils.dismissProgressBar();
				if (response.optInt("ret") == 0) {
					// Stores the grade, subject, semester and type tables first, so the lookups
					// below can turn the default ids into names.
					saveCoursewareInfo(response);
					try {
						JSONArray defaultDataList = response
								.optJSONArray("defaultDataList");
						String gradeId = "";
						String subjectId = "";
						String semesterId = "";
						String courseware_name = "";
						String courseware_id = "";
						// Each entry overwrites the ids, and the loop stops at the entry for
						// classId, so a match wins and otherwise the last entry's values stay. For
						// example, with entries for classes 7 and 9, classId 9 picks the second
						// and classId 5 also ends on it.
						for (int i = 0; i < defaultDataList.length(); i++) {
							String tmpClassId = defaultDataList
									.optJSONObject(i).optString("classId");
							gradeId = defaultDataList.optJSONObject(i)
									.optString("gradeId");
							subjectId = defaultDataList.optJSONObject(i)
									.optString("subjectId");
							semesterId = defaultDataList.optJSONObject(i)
									.optString("semesterId");
							courseware_name = defaultDataList.optJSONObject(i)
									.optString("coursewareName");
							courseware_id = defaultDataList.optJSONObject(i)
									.optString("coursewareId");
							if (tmpClassId.equals("" + classId)) {
								gradeId = defaultDataList.optJSONObject(i)
										.optString("gradeId");
								subjectId = defaultDataList.optJSONObject(i)
										.optString("subjectId");
								semesterId = defaultDataList.optJSONObject(i)
										.optString("semesterId");
								courseware_name = defaultDataList.optJSONObject(
										i).optString("coursewareName");
								courseware_id = defaultDataList.optJSONObject(
										i).optString("coursewareId");
								break;
							}
						}
						// 填充年级、学科、学期
						DataHelper helper = getDBHelper();
						// If an id is missing from its table, get(0) throws
						// IndexOutOfBoundsException. The catch below then only logs, so later
						// selectors and init_kejian stay unset.
						List<CoursewareGrade> grades = helper
								.getCoursewareGradeDao().queryBuilder()
								.where().eq("id", gradeId).query();
						tvGrade.setText(grades.get(0).name);
						tvGrade.setTag(gradeId);
						List<CoursewareSubject> subjects = helper
								.getCoursewareSubjectDao().queryBuilder()
								.where().eq("id", subjectId).query();
						tvSubject.setText(subjects.get(0).name);
						tvSubject.setTag(subjectId);
						List<CoursewareSemester> semeters = helper
								.getCoursewareSemesterDao().queryBuilder()
								.where().eq("id", semesterId).query();
						tvSemester.setText(semeters.get(0).name);
						tvSemester.setTag(semesterId);
						tvCourseware.setTag(courseware_id);
						tvCourseware.setText(courseware_name);
						// 存入spu
						spUtil.setObject("grade_name",grades.get(0).name );
						spUtil.setObject("grade_id",gradeId );
						spUtil.setObject("subject_name",subjects.get(0).name );
						spUtil.setObject("subject_id",subjectId );
						spUtil.setObject("semester_name",semeters.get(0).name );
						spUtil.setObject("semester_id",semesterId );
						spUtil.setObject("courseware_name",courseware_name );
						spUtil.setObject("courseware_id",courseware_id );
						// Marks the cache valid, so the next onCreateView restores from spUtil
						// instead of calling the server, until DateUtils.getWeek() returns 1.
						spUtil.setObject("init_kejian",true );

						List<CoursewareType> typeList2 = new ArrayList<CoursewareType>();
						List<CoursewareType> typeList = CoursewareType
								.parseFromJsonList(response
										.optJSONArray("coursewareTypeList"));
						// Keeps only types whose classIds contain classId as a string. For
						// example, classId 42 keeps an item with ["3","42"]. The break stops the
						// same item from being added twice.
						if (classId != 0) {
							if (typeList != null && typeList.size() > 0) {
								for (int i = 0; i < typeList.size(); i++) {
									CoursewareType item = typeList.get(i);
									if (item.classIds != null
											&& item.classIds.size() > 0) {
										for (int j = 0; j < item.classIds
												.size(); j++) {
											if (("" + classId)
													.equals(item.classIds
															.get(j))) {
												typeList2.add(item);
												break;
											}
										}
									}
								}
							}
						} else {
							// With no stored class (classId 0), every type in the response is
							// shown.
							typeList2 = typeList;
						}

						adapterKejian.setDataAndNotiflData(typeList2);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ProgressDialogUtils.dismissProgressBar();
				StatusUtils.handleError(error, context);
			}
		});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Replaces the local courseware tables with the response's lists.
	 */
	private void saveCoursewareInfo(JSONObject response) {
		try {
			DataHelper helper = getDBHelper();
			// All four tables are emptied before any insert. An exception stops the work midway
			// and is only logged, so the tables can end up partly filled.
			helper.getCoursewareGradeDao().deleteBuilder().delete();
			helper.getCoursewareSubjectDao().deleteBuilder().delete();
			helper.getCoursewareSemesterDao().deleteBuilder().delete();
			helper.getCoursewareTypeDao().deleteBuilder().delete();

			List<CoursewareGrade> gradeList = CoursewareGrade
					.parseFromJsonList(response.optJSONArray("gradeList"));
			List<CoursewareSubject> subjectList = CoursewareSubject
					.parseFromJsonList(response.optJSONArray("subjectList"));
			List<CoursewareSemester> semesterList = CoursewareSemester
					.parseFromJsonList(response.optJSONArray("semesterList"));
			List<CoursewareType> typeList = CoursewareType
					.parseFromJsonList(response
							.optJSONArray("coursewareTypeList"));
			// 入库
			for (int i = 0; i < gradeList.size(); i++) {
				CoursewareGrade item = gradeList.get(i);
				helper.getCoursewareGradeDao().create(item);
			}
			for (int i = 0; i < subjectList.size(); i++) {
				CoursewareSubject item = subjectList.get(i);
				helper.getCoursewareSubjectDao().create(item);
			}
			for (int i = 0; i < semesterList.size(); i++) {
				CoursewareSemester item = semesterList.get(i);
				helper.getCoursewareSemesterDao().create(item);
			}
			for (int i = 0; i < typeList.size(); i++) {
				CoursewareType item = typeList.get(i);
				helper.getCoursewareTypeDao().create(item);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Entry point for sending: it recomputes the receiver strings, validates, and builds the
	 * courseware lists.
	 */
	public void send() {
		Utils.hideKeyBoard(context, contentText);
		// getValueByChooseReceiver also resets and refills the name, type and org fields, so every
		// receiver field matches the current tree.
		if (chooseReceivers != null) {
			String[] receiverInfo = getValueByChooseReceiver(chooseReceivers);
			classroomIds = receiverInfo[0];
			userIds = receiverInfo[1];
		}
		messageContent = contentText == null ? "" : contentText.getText().toString();
		// Checks run in order: receivers, then content (blank or whitespace-only is rejected),
		// then at least one ticked type. Each failure shows a short message and stops.
		if (TextUtils.isEmpty(classroomIds) && TextUtils.isEmpty(userIds)) {
			T.showShort(context, "请选择接收人");
		} else if (TextUtils.isEmpty(messageContent)|| TextUtils.isEmpty(messageContent.trim())) {
			T.showShort(context, "请填写消息内容");
		}else {
			List<CoursewareType> datas= adapterKejian.getDatas();
			selectedCoursewareType.clear();
			for(CoursewareType item:datas){
				if(item.isChecked){
					LogUtils.d(TAG+"isChecked:"+item.name);
					selectedCoursewareType.add(item);
				}
			}

			if (selectedCoursewareType.size() == 0) {
				T.showShort(context, "请选择课节类型");
			}else {
				// Ids and varieties are joined in the same order. For example, ticked items "a"
				// with variety 1 and "b" with variety 2 give "a,b" and "1,2".
				coursewareIds = "";
				variety = "";
				for (CoursewareType item : selectedCoursewareType) {
					coursewareIds +=  item.id + ",";
					variety += item.variety + ",";
				}
				if (coursewareIds.length() > 0) {
					coursewareIds = coursewareIds.substring(0,
							coursewareIds.length() - 1);
				}
				if (variety.length() > 0) {
					variety = variety.substring(0, variety.length() - 1);
				}

				// Sending continues only after a time is picked; handle's case 1 expects the time
				// string in msg.obj.
				Common common = new Common();
				common.showDatePickerDialog(context, handle);
			}
		}
	}
	/**
	 * Runs on the main thread's looper. A compare result of 1 shows a toast and skips doSend; 0 or
	 * an exception clears the time; any other result keeps the picked time.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				timerString = (String) msg.obj;
				String curTime = DateUtils.getCurDateTime();
				try {
					if (DateUtils.dateTimeCompare(timerString, curTime) == 1) {
						Toast.makeText(context, "发送时间不能小于当前时间，请重新选择",
								Toast.LENGTH_SHORT).show();
						break;
					} else if (DateUtils.dateTimeCompare(timerString, curTime) == 0) {
						timerString = "";
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					timerString = "";
				}
				doSend();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Asks for confirmation before sending. The ProgressDialog is built here only if onCreateView
	 * has not already created it.
	 */
	private void doSend() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
		}
		// A fresh dialog is built on each call and stored in the field, where sendMessage
		// dismisses it.
		dialog = new MyCommonDialog(context, "提示消息",
				"是否确认发送？", "取消", "确定");
		dialog.setOkListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				sendMessage();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		// Cancelling only closes the dialog; the prepared fields are kept, so the user can send
		// again.
		dialog.setCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Posts the message built from the fields filled by send, with every media field empty.
	 */
	private void sendMessage() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "sendMessage");
		// The same message type value is used in deletejxhdSendBoxRecord.
		params.put("smsMessageType", String.valueOf(16));
		params.put("orgIds", classroomIds);
		params.put("orgNames", orgNames);
		params.put("orgTypes", orgTypes);
		params.put("userIds", userIds);
		params.put("userNames", userNames);
		params.put("userOrgIds", userOrgIds);
		params.put("userOrgTypes", userOrgTypes);
		params.put("subjectId", "");
		params.put("subjectName","");
		params.put("messageContent", messageContent);
		params.put("picUrls", "");
		params.put("voiceUrl", "");
		params.put("voicenum", "0");
		// An empty timing means no scheduled time was kept.
		params.put("timing", timerString);
		params.put("msgId", "");
		params.put("time", "");
		params.put("coursewareIds", coursewareIds);
		params.put("variety", variety);
		params.put("videoUrl", "");
		params.put("videoCover", "");
		mProgressDialog.setMessage("正在发送");
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
				Consts.SERVER_sendMessage, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						mProgressDialog.dismiss();
						LogUtils.i(TAG + ":response=" + response);
						// On success, the old stored record may be deleted, the receivers are
						// cached for the next compose, and the host activity is finished.
						if (response.optInt("ret") == 0) {
							T.showShort(context,
									response.optString("msg"));
							deletejxhdSendBoxRecord();
							spUtil.setObject("homework_receiver",chooseReceivers);
							// setResult is called before finish, so the caller sees RESULT_OK.
							getActivity().setResult(FragmentActivity.RESULT_OK);
							getActivity().finish();
						} else if (response.optInt("ret") == 2
								|| response.optInt("ret") == 3) {
							dialog = new MyCommonDialog(context,
									"提示消息",
									response.optString("msg"), null,
									"确定");
							dialog.setOkListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
									// Clears the cached receivers and opens a receiver picker with
									// an empty selection; request code 1 routes its result to the
									// REQUEST_RECEIVER branch.
									spUtil.setObject("homework_receiver",new ArrayList<Group>());

									Intent receiverIntent = new Intent(
											context,
											SelectReceiverActivity.class);
									Bundle b = new Bundle();
									b.putInt("receiver_from", 1);
									b.putSerializable("receiver_result",
											new ArrayList<Group>());
									receiverIntent.putExtras(b);
									startActivityForResult(receiverIntent, 1);
								}
							});
							dialog.show();
						} else {
							T.showShort(context,
									response.optString("msg"));
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mProgressDialog.dismiss();
						StatusUtils.handleError(error, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Flattens a receiver tree into aligned comma-joined lists. A checked group fills the org
	 * lists, and each checked person of an unchecked group fills the user lists with that group's
	 * id and type. Returns classroomIds, userIds and the first group type seen, with -1 when the
	 * tree is empty.
	 */
	private String[] getValueByChooseReceiver(ArrayList<Group> groups) {
		String[] values = new String[3];
		String classroomIds = "";
		String userIds = "";
		orgNames = "";
		orgTypes = "";
		userNames = "";
		userOrgIds = "";
		userOrgTypes = "";

		// A later group with a different type is only logged, and its ids are still appended. For
		// example, checked group 5 of type 1 and person 30 in unchecked group 8 of type 2 give
		// "5", "30", userOrgIds "8" and a returned type of "1".
		int type = -1;

		if (groups != null && groups.size() > 0) {
			for (Group group : groups) {
				if (group.isChecked()) {
					classroomIds += group.getId() + ",";
					orgNames += group.getName() + ",";
					orgTypes += group.getType() + ",";
					if (type > -1 && type != group.getType()) {
						LogUtils.e("1 conflick category type!! type=" + type + " person group type=" + group.getType());
						continue;
					}
					if (type < 0) {
						type = group.getType();
					}
				} else {
					List<Person> persons = group.getPersons();
					if (persons != null && persons.size() > 0) {
						for (Person p : persons) {
							if (p.isChecked()) {
								userIds += p.getId() + ",";
								userNames += p.getName() + ",";
								userOrgIds += group.getId() + ",";
								userOrgTypes += group.getType() + ",";
								if (type > -1 && type != group.getType()) {
									LogUtils.e("2 conflick category type!! type=" + type + " person group type=" + group.getType());
									continue;
								}
								if (type < 0) {
									type = group.getType();
								}
							}
						}
					}
				}
			}
			// Trailing commas are trimmed only on non-empty lists, so an empty tree leaves every
			// list as "".
			if (classroomIds.length() > 0) {
				classroomIds = classroomIds.substring(0,
						classroomIds.length() - 1);
			}
			if (orgNames.length() > 0) {
				orgNames = orgNames.substring(0, orgNames.length() - 1);
			}
			if (orgTypes.length() > 0) {
				orgTypes = orgTypes.substring(0, orgTypes.length() - 1);
			}
			if (userNames.length() > 0) {
				userNames = userNames.substring(0, userNames.length() - 1);
			}
			if (userOrgIds.length() > 0) {
				userOrgIds = userOrgIds.substring(0, userOrgIds.length() - 1);
			}
			if (userOrgTypes.length() > 0) {
				userOrgTypes = userOrgTypes.substring(0,
						userOrgTypes.length() - 1);
			}
			if (userIds.length() > 0) {
				userIds = userIds.substring(0, userIds.length() - 1);
			}
		}
		values[0] = classroomIds;
		values[1] = userIds;
		values[2] = String.valueOf(type);
		return values;
	}

	/**
	 * Deletes the stored record the message was resent from, but only when
	 * Utils.compare_date2(showtime) is false. The result is only logged, and network errors are
	 * ignored.
	 */
	private void deletejxhdSendBoxRecord() {
		if (!(Utils.compare_date2(showtime))) {
			LogUtils.d(TAG+"deletejxhdSendBoxRecord editId:"+editId+"**showtime:"+showtime);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("commandtype", "deleteMessage");
			params.put("type", "0");
			params.put("id", editId);
			params.put("smsMessageType", "16");
			params.put("time", Utils.yyyyMMddHHmmssToyyyyMM(editTime));

			WDJsonObjectRequest mRequest = new WDJsonObjectRequest(
					Consts.SERVER_DELETEMESSAGE, Request.Method.POST, params,
					true, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (response.optInt("ret") == 0) {
								LogUtils.d(TAG+"deletejxhdSendBoxRecord success");
							} else {
								LogUtils.d(TAG+"deletejxhdSendBoxRecord error");
							}
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

				}
			});
			BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
		}
	}

	// 将数据组合成Group
	private void receiversToGroup(String orgIds, String orgNames,
			String orgTypes, String userIds, String userNames,
			String userOrgIds, String userOrgTypes) {
		// Rebuilds a receiver tree from comma-joined lists. Org entries become checked groups, and
		// user entries are grouped under their org id as checked persons of an unchecked group.
		// For example, orgIds "5", userIds "30,31" and userOrgIds "8,8" give checked group 5 and
		// group 8 holding persons 30 and 31.
		try {
			HashMap<String, Group> hashGroup = new HashMap<String, Group>();
			// The lists are read by the same index, so a shorter names or types list throws
			// ArrayIndexOutOfBoundsException, which is caught below, and chooseReceivers is left
			// as it was.
			if (!TextUtils.isEmpty(orgIds) && !TextUtils.isEmpty(orgNames)
					&& !TextUtils.isEmpty(orgTypes)) {
				String[] orgIdsString = orgIds.split(",");
				String[] orgNamesString = orgNames.split(",");
				String[] orgTypesString = orgTypes.split(",");
				for (int i = 0; i < orgIdsString.length; i++) {
					String orgId = orgIdsString[i];
					String orgName = orgNamesString[i];
					String orgType = orgTypesString[i];
					Group group = new Group();
					group.setId(Long.parseLong(orgId));
					group.setChecked(true);
					group.setName(orgName);
					group.setType(Integer.parseInt(orgType));
					if (!hashGroup.containsKey(orgId)) {
						hashGroup.put(orgId, group);
					}
				}
			}
			if (!TextUtils.isEmpty(userIds) && !TextUtils.isEmpty(userNames)
					&& !TextUtils.isEmpty(userOrgIds)
					&& !TextUtils.isEmpty(userOrgTypes)) {
				String[] userIdsString = userIds.split(",");
				String[] userNamesString = userNames.split(",");
				String[] userOrgIdsString = userOrgIds.split(",");
				String[] userOrgTypesString = userOrgTypes.split(",");
				for (int i = 0; i < userIdsString.length; i++) {
					String userId = userIdsString[i];
					String userName = userNamesString[i];
					String userOrgId = userOrgIdsString[i];
					String userOrgType = userOrgTypesString[i];
					Group group;
					// The first user of each org id creates that group, and later users of the
					// same id join it.
					if (!hashGroup.containsKey(userOrgId)) {
						group = new Group();
						group.setId(Long.parseLong(userOrgId));
						group.setChecked(false);
						group.setType(Integer.parseInt(userOrgType));
						List<Person> persons = new ArrayList<Person>();
						group.setPersons(persons);
						hashGroup.put(userOrgId, group);
					} else {
						group = hashGroup.get(userOrgId);
					}
					Person person = new Person();
					person.setId(Long.parseLong(userId));
					person.setName(userName);
					person.setChecked(true);
					List<Person> persons = group.getPersons();
					persons.add(person);
				}
			}
			// Groups come out in HashMap order, not in the order of the input lists.
			Iterator<Map.Entry<String, Group>> iter = hashGroup.entrySet()
					.iterator();
			chooseReceivers = new ArrayList<Group>();
			while (iter.hasNext()) {
				Map.Entry<String, Group> entry = iter.next();
				Group group = entry.getValue();
				chooseReceivers.add(group);
			}
		// Chips replace the empty row only when at least one group was built.
		if (chooseReceivers != null && chooseReceivers.size() > 0) {
				receiverText.setText("");
				layout_receiver.setVisibility(View.GONE);
				selectContacts.setVisibility(View.VISIBLE);
				selectContacts.setChildren(chooseReceivers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set during ACTION_MOVE when the scroll view sits exactly at its bottom, read on ACTION_UP,
	 * then cleared.
	 */
	private boolean isBottom = false;

	/**
	 * Loads the next page when the user lifts a finger after scrolling to the bottom of the scroll
	 * view.
	 */
	private class TouchListenerImpl implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_UP:
					if (isBottom) {
						// 加载更多
						if (page <= totalCount) {
							// page is raised before the request, and updateCoursewareType's error
							// handler lowers it again if the request fails.
							page++;
							updateCoursewareType();
						}
					}
					isBottom = false;
					break;
				case MotionEvent.ACTION_MOVE:
					isBottom = false;
					// 获取当前ScrollView的Y坐标
					int scrollY = view.getScrollY();

					int height = view.getHeight();
					// 获取ScrollView中的真实高度
					int scrollViewMeasuredHeight = scrollview
							.getChildAt(0).getMeasuredHeight();

					// Bottom means the scroll offset plus the visible height equals the child's
					// measured height. For example, 800 plus 600 against 1400 counts, but 799 does
					// not.
					if ((scrollY + height) == scrollViewMeasuredHeight) {
						isBottom = true;
					}
					break;
			}
			// Returning false lets the ScrollView still scroll normally.
			return false;
		}
	}

}
