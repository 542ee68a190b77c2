/*
 * Looks up a classroom by the text the user typed, sending it as the classroomId parameter of a
 * POST request. The reply is parsed into one ClassRoom that replaces the contents of datas, and
 * the inner adapter shows it. A search starts from the search button, which trims the input, or
 * from a keyboard action, which does not trim it. onResume runs the last non-empty keyword again.
 * Tapping a row opens a class-detail web page, and the row button opens a join flow chosen by
 * isTeacher(). Requests are tagged with TAG so onDestroy can cancel any that are still pending.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ClassSearchActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = ClassSearchActivity.class.getSimpleName();

	private TextView tvSs;
	private EditText edit_input;
	private TextView tvSearch;
	private LinearLayout llNoneData;
	private PullToRefreshListView list;
	private ClassSearchAdapter adapter;
	/**
	 * Backs both the adapter and the row-click handler, which both index it directly by position.
	 * After each successful response it holds exactly one entry.
	 */
	private List<ClassRoom> datas = new ArrayList<ClassRoom>();
	/**
	 * Holds the last text submitted from either search path. fetchFreinds sends it, and onResume
	 * checks it to decide whether to search again.
	 */
	private String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_search);
		setTitle("搜索班级");
		findViewById(R.id.back).setOnClickListener(this);// 返回键
		tvSs = (TextView) findViewById(R.id.tvSs);
		tvSs.setOnClickListener(this);// 扫描
		edit_input = (EditText) findViewById(R.id.search_edit);
		tvSearch = (TextView) findViewById(R.id.tvSearch);
		llNoneData = (LinearLayout) findViewById(R.id.llNoneData);

		list = (PullToRefreshListView) findViewById(R.id.list);
		adapter = new ClassSearchAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ClassRoom item = datas.get(position);
				// These class fields are encoded with Common.h5_Des3 and handed to the detail page
				// as its parameter string.
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("classId", String.valueOf(item.getId()));
				hashMap.put("schoolName", item.getSchoolName());
				hashMap.put("className", item.getClassroomNickName());
				hashMap.put("classLeader", item.getCreatePersonName());
				hashMap.put("headpic", item.getAvatar());
				NewWebViewActivity.actionStart(context, "", Consts.H5_ClassDetailUrlAddress, true, Common.h5_Des3(hashMap), new JxhdJavaScript(),
						"ClassroomInfo", 1);
			}
		});

		tvSearch.setOnClickListener(this);
		edit_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts Done, Search, Go or a hardware Enter key. The method returns true for
				// every action, so the editor event is always consumed.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
						|| event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (im.isActive()) {
						im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					Animation shake = AnimationUtils.loadAnimation(ClassSearchActivity.this, R.anim.shake);

					// Reads the raw text here, while searchList trims it first. The two entry
					// paths can therefore send different keywords for the same input.
					keyword = edit_input.getEditableText().toString();
					if (TextUtils.isEmpty(keyword)) {
						edit_input.setText("");
						edit_input.startAnimation(shake);
						UIUtilities.showToast(ClassSearchActivity.this, "搜索内容不能为空");
					} else {
						fetchFreinds();
					}
				}
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		// Fetches again whenever the screen returns, for example from a join page. The row then
		// reflects the server's current isJoined value.
		if (!TextUtils.isEmpty(keyword))
			fetchFreinds();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tvSearch:
			Utils.hideKeyBoard(context, edit_input);
			searchList();
			break;

		case R.id.back:
			onBackPressed();
			break;
		case R.id.tvSs:
			intent = new Intent();
			intent.setClass(this, CaptureActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void searchList() {
		// Disabling the button blocks repeat taps. It is enabled again on empty input, on a
		// response or on a request error.
		tvSearch.setEnabled(false);
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		keyword = edit_input.getEditableText().toString();
		keyword = keyword.trim();
		if (TextUtils.isEmpty(keyword)) {
			edit_input.setText("");
			edit_input.startAnimation(shake);
			UIUtilities.showToast(this, "搜索内容不能为空");
			tvSearch.setEnabled(true);
		} else {
			fetchFreinds();
		}
	}

	/**
	 * Shows a progress dialog and queues the request. Both the success and the error callbacks
	 * dismiss the dialog, finish the pull-to-refresh state and re-enable tvSearch.
	 */
	private void fetchFreinds() {
		ProgressDialogUtils.showProgressDialog("查找中", this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "searchClassroomInfo");
		params.put("classroomId", keyword);

		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_SEARCHCLASSROOMINFO, Request.Method.POST, params, true,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						list.onRefreshComplete();
						ProgressDialogUtils.dismissProgressBar();
						tvSearch.setEnabled(true);
						// A ret of 0 means success. Any other value is passed to
						// StatusUtils.handleStatus.
						if (jsonObject.optInt("ret") == 0) {
							try {
								// Parsing runs before datas.clear(). If parseJson throws, the
								// previous result stays in the list.
								ClassRoom classRoom = ClassRoom.parseJson(jsonObject, 0);
								datas.clear();
								datas.add(classRoom);
								if (datas != null && datas.size() > 0) {
									llNoneData.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								} else {
									llNoneData.setVisibility(View.VISIBLE);
									list.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else
							StatusUtils.handleStatus(jsonObject, context);
						list.onRefreshComplete();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						list.onRefreshComplete();
						tvSearch.setEnabled(true);
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(volleyError, ClassSearchActivity.this);
					}
				});
		// The TAG added here is what lets onDestroy cancel this request.
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	@Override
	public void onBackPressed() {// 实体返回键点击事件
		hideKeyboard(edit_input.getApplicationWindowToken());
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling pending requests stops late callbacks from touching the views of a finished
		// activity.
		BaseApplication.getInstance().cancelPendingRequests(TAG);
	}

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, ClassSearchActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Reads the outer datas list directly, so notifyDataSetChanged must follow any change to it.
	 * getItemId returns the classroom id rather than the position.
	 */
	public class ClassSearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public ClassRoom getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return datas.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its views and caches them in a ViewHolder tag. A recycled row
			// reuses that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_search_class, null);
				holder.ivIcon = (CircularImage) convertView.findViewById(R.id.ivIcon);
				holder.tvClassName = (TextView) convertView.findViewById(R.id.tvClassName);
				holder.tvSchoolName = (TextView) convertView.findViewById(R.id.tvSchoolName);
				holder.btn1 = (Button) convertView.findViewById(R.id.btn1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ClassRoom item = getItem(position);
			// A classroomType above 0 centers the class name vertically and hides the school name.
			// Otherwise the rule is removed by passing 0 and the school name is shown. Both
			// branches are needed because a recycled row may still carry the previous item's rule.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.tvClassName.getLayoutParams();
			if (item.getClassroomType() > 0) {
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				holder.tvClassName.setLayoutParams(params);
				holder.tvSchoolName.setVisibility(View.GONE);
			} else {
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				holder.tvClassName.setLayoutParams(params);
				holder.tvSchoolName.setVisibility(View.VISIBLE);
			}
			// isJoined 0 shows an enabled join button. A joined teacher gets a disabled button,
			// and a joined parent keeps it enabled with an add-child label.
			if (item.getIsJoined() == 0) {
				holder.btn1.setText("申请加入");
				holder.btn1.setEnabled(true);
			} else {
				if (isTeacher()) {
					holder.btn1.setText("已加入");
					holder.btn1.setEnabled(false);
				} else {
					holder.btn1.setText("添加孩子");
					holder.btn1.setEnabled(true);
				}
			}
			// A fresh listener is attached on every bind. It captures the final position and reads
			// datas when clicked, not when bound.
			holder.btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClassRoom item = datas.get(position);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					String url;
					String toast;
					// Teachers send the key "classid" to the teacher join page, while parents send
					// "classId" to the parent add-child page. Each role also gets its own long
					// toast.
					if (isTeacher()) {
						hashMap.put("classid", String.valueOf(item.getId()));
						url = Consts.H5_TeacherAddClassUrlAddress;
						toast = "您当前为教师身份，如需用家长身份申请加入，请通过侧边栏进行身份切换！";
					} else {
						hashMap.put("classId", String.valueOf(item.getId()));
						url = Consts.H5_ParentAddChildUrlAddress;
						toast = "您当前为家长身份，如需用教师身份申请加入，请通过侧边栏进行身份切换！";
					}
					Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
					// isfrom is passed as 1 to actionStart_addClass together with the
					// "SelectChildren" name.
					int isfrom= 1;
					NewWebViewActivity.actionStart_addClass(context, "申请加入班级", url, true, Common.h5_Des3(hashMap), new JxhdJavaScript(), isfrom,
							"SelectChildren");
				}
			});
			holder.tvClassName.setText(item.getClassroomNickName());
			holder.tvSchoolName.setText(item.getSchoolName());
			imageLoader.displayImage(item.getAvatar(), holder.ivIcon);

			return convertView;
		}

		/**
		 * Caches the row's child views so getView does not call findViewById again for recycled
		 * rows.
		 */
		class ViewHolder {
			TextView tvClassName, tvSchoolName;
			CircularImage ivIcon;
			Button btn1;
		}
	}

}
