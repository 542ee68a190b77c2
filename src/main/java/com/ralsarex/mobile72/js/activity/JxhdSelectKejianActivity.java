/*
 * Shows a list picker that is started for a result and returns the chosen item's type, id and name
 * through setResult. The type extra picks the source. Grades, subjects and semesters are read from
 * the local database by TaskLoadData on a background thread. Courseware is fetched page by page
 * from the server by sysLoadCourseware, using the grade, subject and semester ids passed in. Both
 * paths fill the shared datas list, which CoursewareAdapter renders and which changes only on the
 * main thread; scrolling to the bottom of a courseware list requests the next page.
 */
package com.ralsarex.mobile72.js.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.CoursewareBase;
import com.ralsarex.mobile72.js.data.CoursewareGrade;
import com.ralsarex.mobile72.js.data.CoursewareModel;
import com.ralsarex.mobile72.js.data.CoursewareSemester;
import com.ralsarex.mobile72.js.data.CoursewareSubject;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class JxhdSelectKejianActivity extends BaseActivity implements
		View.OnClickListener {
	private String TAG = JxhdSelectKejianActivity.class.getSimpleName();

	private LinearLayout llNoneData,llResult;
	private ListView list;
	private CoursewareAdapter adapter;
	private TaskLoadData taskLoadData;
	/**
	 * Values for the type extra, which choose the title, the data source and the type echoed back
	 * in the result; REQUEST_COURSEWARE is the request code both actionStart overloads use.
	 */
	public static final int TYPE_GRADE = 1;
	public static final int TYPE_SUBJECT = 2;
	public static final int TYPE_SEMESTER = 3;
	public static final int TYPE_COURSEWARE = 4;
	public static final int REQUEST_COURSEWARE = 5;
	/**
	 * 0 means no type was passed; onCreate then shows an error toast and finishes.
	 */
	private int type = 0;
	/**
	 * Set only for TYPE_COURSEWARE, from the five-argument actionStart, and sent as filters with
	 * every courseware page request.
	 */
	private String gradeId,subjectId,semesterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jxhd_select_kejian);
		type = getIntent().getIntExtra("type", 0);
		// finish() does not return from onCreate, so the setup below still runs with type 0, which
		// loads nothing.
		if(type==0){
			Toast.makeText(context, "课件条件选择参数错误!", Toast.LENGTH_SHORT).show();
			finish();
		}
		String title = "选择";
		switch (type) {
		case TYPE_GRADE:
			title = "选择年级";
			break;
		case TYPE_SUBJECT:
			title = "选择科目";
			break;
		case TYPE_SEMESTER:
			title = "选择学期";
			break;
		case TYPE_COURSEWARE:
			title = "选择课件";
			gradeId = getIntent().getStringExtra("gradeId");
			subjectId = getIntent().getStringExtra("subjectId");
			semesterId = getIntent().getStringExtra("semesterId");
			break;
		default:
			break;
		}
		setTitle(title);
		initView();
		taskLoadData = new TaskLoadData();
		taskLoadData.execute();
	}

	private void initView() {

		// Hides the back icon and shows the text back button instead; its tap finishes in onClick
		// without calling setResult.
		findViewById(R.id.back).setVisibility(View.GONE);
		findViewById(R.id.tvBack).setVisibility(View.VISIBLE);
		findViewById(R.id.tvBack).setOnClickListener(this);
		llNoneData = (LinearLayout) findViewById(R.id.llNoneData);
		llResult = (LinearLayout) findViewById(R.id.llResult);
		
		list = (ListView) findViewById(R.id.list);
		adapter = new CoursewareAdapter();
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes datas directly, the same list the adapter renders. The caller
				// can tell which picker answered from the type extra.
				CoursewareBase item = datas.get(position);
				Intent intent = new Intent();
				intent.putExtra("type", type);
				intent.putExtra("id", item.id);
				intent.putExtra("name", item.name);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		list.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到底部时加载下一页课件
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// Only courseware is paged. page holds the last page requested and totalCount
					// comes from the last response, starting at 1. For example, after page 1 with
					// totalCount 3, the check 1 <= 3 passes and page 2 is requested.
					if(type==TYPE_COURSEWARE && page<=totalCount){
						sysLoadCourseware();
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}

	public static void actionStart(Activity activity,int type) {
		Intent intent = new Intent(activity, JxhdSelectKejianActivity.class);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, REQUEST_COURSEWARE);
	}
	
	/**
	 * Courseware variant: the three ids become the filters for every page request.
	 */
	public static void actionStart(Activity activity,int type,String gradeId,String subjectId,String semesterId) {
		Intent intent = new Intent(activity, JxhdSelectKejianActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("gradeId", gradeId);
		intent.putExtra("subjectId", subjectId);
		intent.putExtra("semesterId", semesterId);
		activity.startActivityForResult(intent, REQUEST_COURSEWARE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		Utilities.cancelTask(taskLoadData);
		super.onDestroy();
	}

	/**
	 * Backing list for the adapter and item clicks. It holds database rows for grade, subject and
	 * semester, or the pages gathered so far from the server for courseware.
	 */
	private List<CoursewareBase> datas = new ArrayList<CoursewareBase>();

	private class TaskLoadData extends AsyncTask<Void,Void,Void>{
		/**
		 * Rows are gathered into this task-owned list in the background and copied into datas only
		 * in onPostExecute, so datas is never changed off the main thread.
		 */
		private List<CoursewareBase> loaded = new ArrayList<CoursewareBase>();
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each table is read in full with no filter or ordering. TYPE_COURSEWARE loads
				// nothing here because its data comes from the server. An exception is only
				// printed, which leaves loaded empty or partly filled.
				DataHelper helper = getDBHelper();
				switch (type) {
				case TYPE_GRADE:
					QueryBuilder<CoursewareGrade, Integer> gradeQueryBuilder = helper
							.getCoursewareGradeDao().queryBuilder();
					List<CoursewareGrade> gradeList = gradeQueryBuilder.query();
					for (CoursewareGrade item : gradeList) {
						loaded.add(item);
					}
					break;
				case TYPE_SUBJECT:
					QueryBuilder<CoursewareSubject, Integer> subjectQueryBuilder = helper
							.getCoursewareSubjectDao().queryBuilder();
					List<CoursewareSubject> subjectList = subjectQueryBuilder
							.query();
					for (CoursewareSubject item : subjectList) {
						loaded.add(item);
					}
					break;
				case TYPE_SEMESTER:
					QueryBuilder<CoursewareSemester, Integer> semesterQueryBuilder = helper
							.getCoursewareSemesterDao().queryBuilder();
					List<CoursewareSemester> semesterList = semesterQueryBuilder
							.query();
					for (CoursewareSemester item : semesterList) {
						loaded.add(item);
					}
					break;
				case TYPE_COURSEWARE:
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}	
		
		protected void onPostExecute(Void result) {
			// For courseware, datas is left as it is and the first page request is started below,
			// after the empty-state view has been set.
			if (type != TYPE_COURSEWARE) {
				datas.clear();
				datas.addAll(loaded);
			}
			if (datas != null) {
				if (datas.size() > 0) {
					llNoneData.setVisibility(View.GONE);
					llResult.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} else {
					llNoneData.setVisibility(View.VISIBLE);
					llResult.setVisibility(View.GONE);
				}
				if(type==TYPE_COURSEWARE){
					sysLoadCourseware();
				}
				super.onPostExecute(result);
			}
		};
	}

	/**
	 * page is pre-incremented for each request, so the first call asks for page 1; totalCount
	 * starts at 1 so the bottom-scroll check passes before any reply.
	 */
	private int page = 0;
	private int totalCount = 1;

	private void sysLoadCourseware() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "coursewareList");
		params.put("gradeId", gradeId);
		params.put("subjectId",subjectId);
		params.put("semesterId",semesterId);
		params.put("page", "" + (++page));

		// The dialog is dismissed in both listeners. A non-zero ret changes nothing else.
		ProgressDialogUtils.showProgressDialog("", context, false);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_COURSEWARELIST, Method.POST, params, 
				Boolean.valueOf(true),new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						if (response.optInt("ret")==0) {
							try {
								totalCount = response.optInt("totalCount");
								List<CoursewareModel> coursewareModels = CoursewareModel.parseFromJsonList(response.optJSONArray("coursewareList"));
								// Page 1 replaces the list, so a fresh query keeps no earlier
								// rows; later pages are appended in the order the server returns
								// them.
								if (page == 1)
									datas.clear();
								for (CoursewareModel item : coursewareModels) {
									datas.add(item);
								}
								if (datas != null) {
									if (datas.size() > 0) {
										llNoneData.setVisibility(View.GONE);
										llResult.setVisibility(View.VISIBLE);
										adapter.notifyDataSetChanged();
									} else {
										llNoneData.setVisibility(View.VISIBLE);
										llResult.setVisibility(View.GONE);
									}
								}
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

	protected class CoursewareAdapter extends
			BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public CoursewareBase
				getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Requires each item's id to be a decimal string; Long.parseLong throws
			// NumberFormatException otherwise.
			return Long.parseLong(datas.get(position).id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows through ViewHolder, so findViewById runs once per inflated row;
			// the item's id is also stored as the text view's tag.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_courseware, null);
				holder.textview = (TextView) convertView
						.findViewById(R.id.textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CoursewareBase item = getItem(position);
			holder.textview.setText(item.name);
			holder.textview.setTag(item.id);

			return convertView;
		}

		class ViewHolder {
			TextView textview;
		}
	}

}
