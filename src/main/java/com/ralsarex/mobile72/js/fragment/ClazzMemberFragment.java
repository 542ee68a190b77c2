/*
 * Shows the members of one classroom in a pull-to-refresh list with a letter jump bar. Permitted
 * users can approve applicants, delete or rename members, open profiles, share an invitation and
 * open the class chat. Members are first drawn from the local ORMLite cache. A POST then replaces
 * the cached rows for the class and the list is redrawn from that cache; each successful delete,
 * rename or approval runs the same refresh. The class id comes from the arguments set by
 * newInstance, and what each row and dialog offers depends on the classroom's user role and type
 * and on the current account's user type.
 */
package com.ralsarex.mobile72.js.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralsarex.lib.util.LogUtils;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.ChatSetClazzActivity;
import com.ralsarex.mobile72.js.activity.JxhdSendContainActivity;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.data.Parent;
import com.ralsarex.mobile72.js.data.SubjectForClass;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.http.WDJsonObjectRequest;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ProgressDialogUtils;
import com.ralsarex.mobile72.js.utils.StatusUtils;
import com.ralsarex.mobile72.js.utils.UIUtilities;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.js.widget.MyCommonDialog;
import com.ralsarex.mobile72.js.widget.MyEditDialog;
import com.ralsarex.mobile72.js.widget.QuickAlphabeticBar;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the two header buttons tvBtn1 and tvBtn2; row, dialog and list listeners are
 * anonymous classes that capture per-row values.
 */
public class ClazzMemberFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = ClazzMemberFragment.class.getSimpleName();

	/**
	 * Class id read from the arguments in onCreateView; it is also the value stored in the Contact
	 * usertype column, which is how cached members are scoped to this class.
	 */
	private long clazzId = 0;

	private TextView tvBtn1, tvBtn2;
	private PullToRefreshListView list;
	private ClassRoom classRoom;
	private MemberAdapter adapter;
	/**
	 * Rows behind MemberAdapter, ordered role 1, role 2, pending applicants, then the other role-3
	 * members; getLocalClassroomRemListByCId rebuilds this list in place.
	 */
	private List<Contact> datas = new ArrayList<Contact>();
	/**
	 * Count of rows that are not pending applicants; onClick needs more than 1 before it asks the
	 * server for a chat task id.
	 */
	private int memCount = 0;
	private QuickAlphabeticBar mQuickAlphabeticBar;
	/**
	 * Maps a category label to the index of its first row in datas; sortData fills it and the
	 * letter bar reads it.
	 */
	private Map<String, Integer> quickSearchMap = new HashMap<String, Integer>();
	/**
	 * Member action dialog, built on the first showDialog call and reused on later calls.
	 */
	private Dialog dialog;
	private MyEditDialog editDialog;
	/**
	 * Set only when onCreateView registers the receiver, so onDestroy unregisters only what was
	 * registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Reloads members from the server whenever the broadcast_action_new_shuoshuo broadcast arrives
	 * while the fragment is alive.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_clazz_member, null);
		// Expects the key written by newInstance; Bundle.getLong gives 0 when the key is absent.
		clazzId = getArguments().getLong("classId");
		try {
			// The DAO is keyed by Integer, so the long id goes through a string; an id outside int
			// range throws, is logged, and leaves classRoom null.
			classRoom = mApp.mHelper.getClassRoomData().queryForId(Integer.parseInt(clazzId + ""));
		} catch (Exception e) {
			LogUtils.d(TAG + e.getMessage());
		}

		// With no cached classroom the fragment shows a toast and closes its activity, and none of
		// the list, listeners or receiver are set up.
		if (classRoom == null) {
			Toast.makeText(context, "班级不存在", Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			list = (PullToRefreshListView) view.findViewById(R.id.list);
			adapter = new MemberAdapter();
			list.setAdapter(adapter);
			// Pull to refresh goes straight to the server; the local cache is reread only after
			// the response has been stored.
			list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					getClassroomRemListByCId(clazzId + "");
				}
			});
			mQuickAlphabeticBar = (QuickAlphabeticBar) view.findViewById(R.id.contacts_bladeview);
			mQuickAlphabeticBar.setOnItemClickListener(new QuickAlphabeticBar.OnLetterClickListener() {

				@Override
				public void onItemClick(String s) {
					// A letter with no section leaves pos at -1, so the list does not move.
					int pos = -1;
					if (quickSearchMap.containsKey(s)) {
						pos = quickSearchMap.get(s);
					}
					if (pos != -1) {
						list.setSel(pos);
					}
				}
			});
			tvBtn1 = (TextView) view.findViewById(R.id.tvBtn1);
			tvBtn1.setOnClickListener(this);

			tvBtn2 = (TextView) view.findViewById(R.id.tvBtn2);
			tvBtn2.setOnClickListener(this);

			try {
				// The chat button is shown only for user roles 0, 1 and 2.
				if (classRoom.getUserRole() == 0 || classRoom.getUserRole() == 1 || classRoom.getUserRole() == 2) {
					tvBtn2.setVisibility(View.VISIBLE);
				} else {
					tvBtn2.setVisibility(View.GONE);
				}
				// The cached members are shown first so the list fills before the network answers;
				// the server call then overwrites the cache and redraws.
				getLocalClassroomRemListByCId(clazzId);
				getClassroomRemListByCId(clazzId + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Registered only on this branch; receiverRegistered records it for onDestroy.
			getActivity().registerReceiver(receiver, new IntentFilter("broadcast_action_new_shuoshuo"));
			receiverRegistered = true;
		}
		return view;
	}

	/**
	 * Public entry point for a server reload; the broadcast receiver also uses it.
	 */
	public void refresh() {
		getClassroomRemListByCId(clazzId + "");
	}

	/**
	 * Records the first index of each run of equal category labels in datas. Example: labels "",
	 * "", " ", "A", "A", "B" give "" -> 0, " " -> 2, "A" -> 3, "B" -> 5. It must run after datas
	 * has its final order so the indexes match adapter positions.
	 */
	private void sortData() {
		Contact lastItem = null;
		Contact currentItem = null;
		for (int i = 0; i < datas.size(); i++) {
			currentItem = datas.get(i);

			if (i == 0) {
				quickSearchMap.put(currentItem.getCategoryLabel(), i);
			} else {
				if (lastItem == null) {

				} else if (!lastItem.getCategoryLabel().equals(currentItem.getCategoryLabel())) {
					quickSearchMap.put(currentItem.getCategoryLabel(), i);
				}
			}
			lastItem = currentItem;
		}
	}

	/**
	 * Factory that stores the class id under the "classId" key that onCreateView reads.
	 */
	public static ClazzMemberFragment newInstance(long classId) {
		ClazzMemberFragment fragment = new ClazzMemberFragment();

		Bundle args = new Bundle();
		args.putLong("classId", classId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Opens the action dialog for a row. Type 1 is a student row, using studentId and memName; any
	 * other type is a parent row, using parentId and parentName, with studentId naming the
	 * student.
	 */
	public void showDialog(final int type, final String studentId, final String parentId, final String memName,
			final String parentName) {

		// The dialog is built once; its listeners are rebound on every call because they capture
		// this call's arguments.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.NoFrameDialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_member_op);
			dialog.setCanceledOnTouchOutside(true);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			window.setGravity(Gravity.CENTER);

			wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			window.setAttributes(wlp);
		}

		TextView tvDel = (TextView) dialog.getWindow().findViewById(R.id.tvDel);
		TextView tvSend = (TextView) dialog.getWindow().findViewById(R.id.tvSend);
		TextView tvEdit = (TextView) dialog.getWindow().findViewById(R.id.tvEdit);

		String typeString = "学生";
		if (type == 1) {
			typeString = "学生";
		} else {
			typeString = "家长";
		}
		tvDel.setText("删除" + typeString);
		// Edit opens a name dialog prefilled with the student or parent name. An empty entry shows
		// a hint and keeps the dialog open, an unchanged name only closes it, and only a new name
		// is sent to the server.
		tvEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				String name = memName;
				if (type == 1) {
					name = memName;
				} else {
					name = parentName;
				}

				editDialog = new MyEditDialog(getActivity(), 7, "请输入名称", name, "取消",
						"确定");
				editDialog.setCancelListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						editDialog.dismiss();
					}
				});
				// Copied into a final local so the OK listener compares against the name shown
				// when the dialog opened.
				final String oldName = name;
				editDialog.setOkListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String newName = editDialog.getEditView().getText().toString().trim();
						if (TextUtils.isEmpty(newName)) {
							UIUtilities.showToast(context, "请输入名称");
						} else if (newName.equals(oldName)) {
							editDialog.dismiss();
						} else {
							editDialog.dismiss();
							if (type == 1) {
								updateStudentInfo(clazzId + "", studentId, newName);
							} else {
								// A parent rename also sends the studentId along with the
								// parentId.
								updateParentInfo(clazzId + "", studentId, parentId, newName);
							}
						}
					}
				});
				editDialog.show();

			}
		});

		tvSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Send is made visible below only for type 1 rows, so memName here is the
				// student's name.
				JxhdSendContainActivity.actionStart(context, 1, classRoom.getId() + "", studentId, memName);
			}
		});

		// Delete first asks for confirmation. The request goes out only if the confirm dialog was
		// still showing when OK was pressed, and both dialogs are closed in either case.
		tvDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String msg = "";
				if (type == 1) {
					msg = "您确定删除该成员？";
				} else {
					msg = "您确定删除该家长？";
				}

				final MyCommonDialog mDialog = new MyCommonDialog(context, "提示消息", msg, "取消", "确定");
				mDialog.setCancelable(true);
				mDialog.setCancelListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				mDialog.setOkListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
							if (type == 1) {
								deleteStudent(clazzId + "", studentId);
							} else {
								deleteParent(clazzId + "", studentId, parentId);
							}
						}
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
				mDialog.show();
			}
		});
		// All three actions start hidden and are then switched on by role. Role 0 gets edit,
		// delete unless classroomType is 0, and send for student rows; role 1 gets send for
		// student rows only.
		tvEdit.setVisibility(View.GONE);
		tvDel.setVisibility(View.GONE);
		tvSend.setVisibility(View.GONE);
		if (classRoom.getUserRole() == 0) {
			if (classRoom.getClassroomType() != 0) {
				tvDel.setVisibility(View.VISIBLE);
			}
			tvEdit.setVisibility(View.VISIBLE);
			if (type == 1) {
				tvSend.setVisibility(View.VISIBLE);
			}
		} else if (classRoom.getUserRole() == 1) {
			if (type == 1) {
				tvSend.setVisibility(View.VISIBLE);
			}
		}

		// An account whose user type is not 1, 2 or 3 counts as isSuperTeacher. It gains edit and
		// delete (delete again not for classroomType 0), and send for student rows only when its
		// role is 0 or 1.
		int userType = getCurAccount().getUserType();
		boolean b = userType == 1 || userType == 2 || userType == 3;
		boolean isSuperTeacher = !b;
		if (isSuperTeacher) {
			tvEdit.setVisibility(View.VISIBLE);
			if (classRoom.getClassroomType() != 0) {
				tvDel.setVisibility(View.VISIBLE);
			}
			if (classRoom.getUserRole() == 0 || classRoom.getUserRole() == 1) {
				if (type == 1) {
					tvSend.setVisibility(View.VISIBLE);
				}
			} else {
				tvSend.setVisibility(View.GONE);
			}
		}
		// the rename option is always hidden
		tvEdit.setVisibility(View.GONE);
		// A second call while the dialog is open closes it instead of reopening it.
		if (dialog.isShowing()) {
			dialog.dismiss();
		} else {
			dialog.show();
		}
		// A dialog with no visible action does not stay on screen. Example: an isSuperTeacher
		// account long-pressing a parent in a classroom of type 0 has delete barred by the type,
		// send by the parent row and edit by the line above, so the dialog closes at once.
		if (tvEdit.getVisibility() == View.GONE && tvDel.getVisibility() == View.GONE
				&& tvSend.getVisibility() == View.GONE) {
			dialog.dismiss();
		}
	}

	/**
	 * Rebuilds datas from the cache: contacts whose usertype equals the class id, sorted by
	 * sortKey, then grouped by role. Each member gets its subject rows for this class, and role-3
	 * members also get their parents. An empty result clears the list. An error thrown before
	 * datas is replaced leaves the previous list on screen.
	 */
	private void getLocalClassroomRemListByCId(long classroomId) {
		try {
			QueryBuilder<Contact, Integer> builder = mApp.mHelper.getContactData().queryBuilder();
			builder.where().eq("usertype", classroomId);
			builder.orderBy("sortKey", true);
			List<Contact> members = builder.query();
			if (members == null || members.size() == 0) {
				datas.clear();
				adapter.notifyDataSetChanged();
				return;
			} else {
				// Compared with each parent's parentId string to mark rows that belong to the
				// signed-in parent.
				long userId = getCurAccount().getUserId();// 用户ID
				getCurAccount().getLoginname();
				List<Contact> crts = new ArrayList<Contact>();
				List<Contact> teas = new ArrayList<Contact>();
				List<Contact> stds = new ArrayList<Contact>();
				List<Contact> apply = new ArrayList<Contact>();

				for (int i = 0; i < members.size(); i++) {
					Contact mem = members.get(i);
					List<Parent> parents = null;
					List<SubjectForClass> subjectForClassList = null;

					// Subjects are queried per member, so one load costs a query per member plus a
					// parent query per role-3 member.
					QueryBuilder<SubjectForClass, Integer> subjectBuilder = mApp.mHelper.getSubjectForClassDao()
							.queryBuilder();
					subjectBuilder.where().eq("userId", mem.getId()).and().eq("classId", classroomId);
					subjectForClassList = subjectBuilder.query();

					// Members whose role is not 1, 2 or 3 match no case and are left out of the
					// list.
					switch (mem.getMemberRole()) {
					case 1:
						// Roles 1 and 2 share the empty label, so they form one section at the
						// top.
						mem.setCategoryLabel("");
						mem.subjectForClassList = subjectForClassList;
						crts.add(mem);
						break;
					case 2:
						mem.setCategoryLabel("");
						mem.subjectForClassList = subjectForClassList;
						teas.add(mem);
						break;
					case 3:
						QueryBuilder<Parent, Integer> parentBuilder = mApp.mHelper.getParentDao().queryBuilder();
						parentBuilder.where().eq("memId", mem.getId());
						parents = parentBuilder.query();
						mem.setParentList(parents);
						// isParentsMember is set only for non-teacher accounts; teacher accounts
						// reach the same row actions through isTeacher() instead.
						if (!isTeacher()) {
							if (mem.getMemberRole() == 3) {
								if (mem.getParentList() != null) {
									for (Parent p : mem.getParentList()) {
										if (p.parentId.equals(userId + "")) {
											mem.isParentsMember = true;// 是当前登录用户的字段
											break;
										}
									}
								}
							}
						}
						// State 1 rows are pending applicants; the single-space label puts them in
						// their own section between staff and the other members.
						if (mem.getMemberState() == 1) {
							mem.setCategoryLabel(" ");
							apply.add(mem);
						} else {
							stds.add(mem);
						}
						break;
					}
				}
				// The final order is role 1, role 2, applicants, then other role-3 members;
				// sortData runs on exactly this order so the jump indexes match adapter positions.
				datas.clear();
				datas.addAll(crts);
				datas.addAll(teas);
				datas.addAll(apply);
				datas.addAll(stds);
				sortData();

				adapter.notifyDataSetChanged();
				// Example: 1 role-1 member, 2 role-2 members, 3 applicants and 20 other members
				// give 26 rows and a memCount of 23.
				memCount = datas.size() - apply.size();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches the member list, replaces this class's cached contacts, parents and subjects with
	 * it, then redraws through getLocalClassroomRemListByCId. A ret of 0 means success. Any other
	 * ret goes to StatusUtils.handleStatus and a network failure to handleError; in both cases the
	 * cache is left untouched.
	 */
	private void getClassroomRemListByCId(final String classroomId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getClassroomRemListByCId");
		params.put("classroomID", classroomId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_getClassroomRemListByCId,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// Stops the pull-to-refresh spinner before any parsing, so an exception
						// below cannot leave it spinning.
						list.onRefreshComplete();

						JSONArray data = response.optJSONArray("memberList");
						try {
							if (response.optInt("ret") == 0) {
								List<Contact> members = new ArrayList<Contact>();
								List<Contact> new_members = Contact.parseFromJsonByClassMember(data,
										Long.parseLong(classroomId));
								// The old contacts for this class are loaded first only to delete
								// their parent rows by memId; the contacts themselves are then
								// deleted in one statement.
								QueryBuilder<Contact, Integer> builder1 = mApp.mHelper.getContactData()
										.queryBuilder();
								builder1.where().eq("usertype", Integer.parseInt(classroomId));
								members = builder1.query();
								for (Contact mem : members) {
									DeleteBuilder<Parent, Integer> deleteBuilder = mApp.mHelper.getParentDao()
											.deleteBuilder();
									deleteBuilder.where().eq("memId", mem.getId());
									deleteBuilder.delete();
								}

								DeleteBuilder<Contact, Integer> deleteBuilder = mApp.mHelper.getContactData()
										.deleteBuilder();
								deleteBuilder.where().eq("usertype", Integer.parseInt(classroomId));
								deleteBuilder.delete();

								if (new_members != null && new_members.size() > 0) {
									for (int i = 0; i < new_members.size(); i++) {
										Contact new_mem = new_members.get(i);
										// Writing the class id into usertype is what lets the
										// local query find these rows again.
										new_mem.setUsertype(Integer.parseInt(classroomId));
										// Each member has its own try, so an SQL failure skips
										// only that member and the rest are still stored.
										try {
											mApp.mHelper.getContactData().create(new_mem);
											// Parent rows are cleared by memId alone, while
											// subject rows below are cleared by both user id and
											// class id before the fresh ones are inserted.
											DeleteBuilder<Parent, Integer> deletePBuilder = mApp.mHelper.getParentDao()
													.deleteBuilder();
											deletePBuilder.where().eq("memId", new_mem.getId());
											deletePBuilder.delete();
											for (Parent pt : new_mem.getParentList()) {
												mApp.mHelper.getParentDao().createOrUpdate(pt);
											}
											List<SubjectForClass> ncl = new_mem.subjectForClassList;

											DeleteBuilder<SubjectForClass, Integer> deleteSubjectBuilder = mApp.mHelper
													.getSubjectForClassDao().deleteBuilder();
											deleteSubjectBuilder.where().eq("userId", new_mem.getId()).and()
													.eq("classId", classroomId);
											deleteSubjectBuilder.delete();
											if (ncl != null && ncl.size() > 0) {
												for (SubjectForClass sb : ncl) {
													try {
														// Subjects without a class id are tied to this
														// class, which is the value the local subject query
														// filters on.
														if (TextUtils.isEmpty(sb.classId)) {
															sb.classId = classroomId;
														}
														mApp.mHelper.getSubjectForClassDao().create(sb);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}

										} catch (SQLException e) {
											e.printStackTrace();
										}

									}
								}

								// Redraws from the cache just written, so the list shows what was
								// stored rather than the raw response.
								getLocalClassroomRemListByCId(Long.parseLong(classroomId));
							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						list.onRefreshComplete();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	/**
	 * Asks the server to remove one parent from a student in this class; on ret 0 it shows a toast
	 * and reloads the member list from the server.
	 */
	private void deleteParent(String classroomId, String studentId, String parentId) {
		ProgressDialogUtils.showProgressDialog("", context, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "deleteParent");
		params.put("classroomId", classroomId);
		params.put("studentId", studentId);
		params.put("parentId", parentId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_DELETEPARENT,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						try {
							if (response.optInt("ret") == 0) {
								Toast.makeText(context, "删除成功。", Toast.LENGTH_SHORT).show();
								// Reloads using the field clazzId rather than the classroomId
								// argument; the row actions pass that same value.
								getClassroomRemListByCId(clazzId + "");
							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	/**
	 * Same flow as deleteParent, removing the student itself from the class.
	 */
	private void deleteStudent(String classroomId, String studentId) {
		ProgressDialogUtils.showProgressDialog("", context, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "deleteStudent");
		params.put("classroomId", classroomId);
		params.put("studentId", studentId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_DELETESTUDENT,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						try {
							if (response.optInt("ret") == 0) {
								Toast.makeText(context, "删除成功。", Toast.LENGTH_SHORT).show();
								getClassroomRemListByCId(clazzId + "");
							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	/**
	 * Renames a student; the progress dialog is dismissed in both the success and the error
	 * callbacks.
	 */
	private void updateStudentInfo(String classroomId, String studentId, String studentName) {
		ProgressDialogUtils.showProgressDialog("", context, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "updateStudentInfo");
		params.put("classroomId", classroomId);
		params.put("studentId", studentId);
		params.put("studentName", studentName);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_UPDATESTUDENTINFO,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						try {
							if (response.optInt("ret") == 0) {
								Toast.makeText(context, "昵称修改成功。", Toast.LENGTH_SHORT).show();
								getClassroomRemListByCId(clazzId + "");
							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Renames a parent of the given student; success reloads the list like the other edits.
	 */
	private void updateParentInfo(String classroomId, String studentId, String parentId, String parentName) {
		ProgressDialogUtils.showProgressDialog("", context, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "updateParentInfo");
		params.put("classroomId", classroomId);
		params.put("studentId", studentId);
		params.put("parentId", parentId);
		params.put("parentName", parentName);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_UPDATEPARENTINFO,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						try {
							if (response.optInt("ret") == 0) {
								Toast.makeText(context, "昵称修改成功。", Toast.LENGTH_SHORT).show();
								getClassroomRemListByCId(clazzId + "");
							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);
	}

	/**
	 * Sends the decision on a pending applicant. The row buttons pass isApprove "1" to accept and
	 * "2" to reject, and the toast text depends on whether the value was "1".
	 */
	private void approveJoinClassroom(String classroomId, String memberId, String memberName, final String isApprove) {
		ProgressDialogUtils.showProgressDialog("", context, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "approveJoinClassroom");
		params.put("classroomId", classroomId);
		params.put("memberId", memberId);
		params.put("memberName", memberName);
		params.put("isApprove", isApprove);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_APPROVEJOINCLASSROOM,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						try {
							if (response.optInt("ret") == 0) {
								Toast.makeText(context, isApprove.equals("1") ? "审核成功。" : "已拒绝", Toast.LENGTH_SHORT)
										.show();
								getClassroomRemListByCId(clazzId + "");
							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	/**
	 * tvBtn1 opens the share dialog with an invitation link built from the join-class address and
	 * the class id; tvBtn2 leads to the class chat or its settings.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBtn1:
			String picurl = classRoom.getAvatar();
			String detailUrl = null;
			try {
				detailUrl = Consts.SERVER_JOINCLASS + "?classId=" + classRoom.getId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String username = getCurAccount().getUserName();
			String content = "你的好友 " + username + " 邀请您加入 " + classRoom.getName() + ",点击链接：";
			String content_friend = " 请您加入 " + classRoom.getName() + "班级:";
			int shareType = 2;
			int from = 2;
			Common.showShareTypeDialog(context, picurl, "", detailUrl, content, content_friend, "", shareType, from);
			break;
		case R.id.tvBtn2:
			// A classroom whose chat is off (isProhibitIM 1) opens the chat settings screen instead
			// of the chat.
			if (classRoom.getIsProhibitIM() != 0) {
				Intent intent = new Intent(context, ChatSetClazzActivity.class);
				intent.putExtra("groupId", classRoom.getId());
				intent.putExtra("isDiscuss", 2);
				int flg = Intent.FLAG_ACTIVITY_SINGLE_TOP;
				intent.addFlags(flg);
				startActivity(intent);
				return;
			}
			// With more than one non-applicant member and no stored task id, the id is fetched
			// first and the chat opens from the response. Otherwise the chat opens directly with
			// the stored task id, which can still be 0.
			if (memCount > 1 && classRoom.getTaskid() == 0) {
				getTaskIdByHttp(classRoom.getId() + "");
				return;
			}
			// This path titles the chat with the classroom nickname, while getTaskIdByHttp uses
			// the classroom name.
			Intent intent = NewChatActivity.getIntent(context, classRoom.getTaskid(), classRoom.getClassroomNickName(),
					0, 1, 0, Consts.FROM_CLAZZ, clazzId);
			startActivity(intent);
			break;

		}
	}

	/**
	 * Fetches the chat task id and stores it on classRoom. It writes the classroom back to the
	 * cache so later taps skip this request, then opens the chat.
	 */
	private void getTaskIdByHttp(String classId) {
		ProgressDialogUtils.showProgressDialog("", context, true);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "getClassTaskId");
		params.put("classId", classId);
		WDJsonObjectRequest mRequest = new WDJsonObjectRequest(Consts.SERVER_GETCLASSTASKID,
				Request.Method.POST, params, true, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						ProgressDialogUtils.dismissProgressBar();
						try {
							if (response.optInt("ret") == 0) {
								long taskid = response.optLong("taskId");

								classRoom.setTaskid(taskid);
								getDBHelper().getClassRoomData().createOrUpdate(classRoom);

								Intent intent = NewChatActivity.getIntent(context, classRoom.getTaskid(),
										classRoom.getName(), 0, 1, 0, Consts.FROM_CLAZZ,
										clazzId);
								startActivity(intent);
							} else {
								StatusUtils.handleStatus(response, context);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						ProgressDialogUtils.dismissProgressBar();
						StatusUtils.handleError(arg0, context);
					}
				});
		BaseApplication.getInstance().addToRequestQueue(mRequest, TAG);

	}

	/**
	 * Renders the rows in datas. Each recycled row resets the arrow, parent list, buttons and
	 * header before this item's state is applied, so nothing carries over from the item the view
	 * showed before.
	 */
	private class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Contact getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever datas is rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_clazz_member, null);
				holder.ivIcon = (CircularImage) convertView.findViewById(R.id.ivIcon);
				holder.flIcon = (FrameLayout) convertView.findViewById(R.id.flIcon);
				holder.llRight = (LinearLayout) convertView.findViewById(R.id.llRight);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvSubject = (TextView) convertView.findViewById(R.id.tvSubject);
				holder.ivRightArrow = (ImageView) convertView.findViewById(R.id.ivRightArrow);
				holder.ivRole = (ImageView) convertView.findViewById(R.id.ivRole);
				holder.categoryLayout = (LinearLayout) convertView.findViewById(R.id.category_layout);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.listParent = (ListView) convertView.findViewById(R.id.listParent);
				holder.btnAgree = (Button) convertView.findViewById(R.id.btnAgree);
				holder.btnDisagree = (Button) convertView.findViewById(R.id.btnDisagree);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Contact itemData = getItem(position);

			// Role-3 rows with memberSex 1 or 0 use built-in drawables; every other row loads its
			// avatar URL.
			if (itemData.getMemberRole() == 3 && itemData.memberSex == 1) {
				holder.ivIcon.setImageResource(R.drawable.defaultboy);
			} else if (itemData.getMemberRole() == 3 && itemData.memberSex == 0) {
				holder.ivIcon.setImageResource(R.drawable.defaultgirl);
			} else {
				imageLoader.displayImage(itemData.getAvatar(), holder.ivIcon);
			}
			holder.tvName.setText(itemData.getName());
			String categoryLabel = itemData.getCategoryLabel();
			holder.category.setText(categoryLabel);

			holder.ivRightArrow.setVisibility(View.GONE);
			holder.listParent.setVisibility(View.GONE);
			holder.btnAgree.setVisibility(View.GONE);
			holder.btnDisagree.setVisibility(View.GONE);
			holder.categoryLayout.setVisibility(View.VISIBLE);
			// A section header shows only on the first row of a label run. Example: labels "", "",
			// " " show headers at positions 0 and 2.
			if (position > 0) {
				Contact preCont = getItem(position - 1);
				if (preCont != null && preCont instanceof Contact) {
					String preCategoryLabel = ((Contact) preCont).getCategoryLabel();
					if (preCategoryLabel.equals(categoryLabel)) {
						holder.categoryLayout.setVisibility(View.GONE);
					} else {
						holder.categoryLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			// Row values are copied into finals because the listeners outlive this call and the
			// holder is reused for other positions.
			final int memRole = itemData.getMemberRole();
			final long memId = itemData.getId();
			final List<Parent> parentList = itemData.getParentList();
			final View curView = convertView;

			// Tapping the row body opens the profile page for roles 1 and 2. For role 3 it toggles
			// the parent list, but only when the row has parents and the permission checks below
			// made the arrow visible.
			holder.llRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (memRole == 1 || memRole == 2) {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("userid", memId + "");
						NewWebViewActivity.actionStart(context, "个人资料", Consts.H5_PersonInformationUrlAddress, true,
								Common.h5_Des3(params), new JxhdJavaScript(), "PersonInformation");

					} else if (memRole == 3) {
						ListView list = (ListView) curView.findViewById(R.id.listParent);
						ImageView ivRightArrow = (ImageView) curView.findViewById(R.id.ivRightArrow);
						if (parentList == null || parentList.size() <= 0 || ivRightArrow.getVisibility() != View.VISIBLE) {
							return;
						}
						if (list.getVisibility() == View.GONE) {
							list.setVisibility(View.VISIBLE);
							ivRightArrow.setSelected(true);
							// The nested ListView is resized to fit its children after each toggle
							// so all parents show inside the outer row.
							Utilities.setListViewHeightBasedOnChildren(list);
						} else {
							list.setVisibility(View.GONE);
							ivRightArrow.setSelected(false);
							Utilities.setListViewHeightBasedOnChildren(list);
						}
					}

				}
			});
			final boolean isParentsMember = itemData.isParentsMember;
			// The avatar responds only when the row belongs to the signed-in parent or the account
			// is a teacher; for role 3 it opens the child info page with the member id appended to
			// the address.
			holder.flIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isParentsMember || isTeacher()) {
						if (memRole == 1 || memRole == 2) {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("userid", memId + "");
							NewWebViewActivity.actionStart(context, "个人资料", Consts.H5_PersonInformationUrlAddress,
									true, Common.h5_Des3(params), new JxhdJavaScript(), "PersonInformation");
						} else if (memRole == 3) {
							NewWebViewActivity.actionStart(context, "个人资料", Consts.H5_CHILDINFO + memId, true,
									Common.h5_Des3(), new JxhdJavaScript(), "childinfo");
						} else {
							ListView list = (ListView) curView.findViewById(R.id.listParent);
							ImageView ivRightArrow = (ImageView) curView.findViewById(R.id.ivRightArrow);
							if (parentList == null || parentList.size() <= 0) {
								return;
							}
							if (list.getVisibility() == View.GONE) {
								list.setVisibility(View.VISIBLE);
								ivRightArrow.setSelected(true);
								Utilities.setListViewHeightBasedOnChildren(list);
							} else {
								list.setVisibility(View.GONE);
								ivRightArrow.setSelected(false);
								Utilities.setListViewHeightBasedOnChildren(list);
							}
						}
					} else {
						return;
					}
				}
			});

			// Falls back to 3, which counts as not isSuperTeacher, when no account is available.
			int userType = 3;
			if (getCurAccount() != null) {
				userType = getCurAccount().getUserType();
			}
			boolean b = userType == 1 || userType == 2 || userType == 3;
			boolean isSuperTeacher = !b;
			// Cleared first so a recycled view showing a role-3 member carries no role badge.
			holder.ivRole.setImageDrawable(null);
			if (itemData.getMemberRole() == 1) {
				holder.ivRole.setImageDrawable(getResources().getDrawable(R.drawable.mem_admin));
			} else if (itemData.getMemberRole() == 2) {
				holder.ivRole.setImageDrawable(getResources().getDrawable(R.drawable.mem_teacher));
			}

			// Non-role-3 rows show their default subject unless they are pending.
			if (itemData.getMemberRole() != 3) {
				SubjectForClass subject = itemData.getDefaultSubject();
				if (subject != null) {
					holder.tvSubject.setText(subject.name);
					holder.tvSubject.setVisibility(View.VISIBLE);
				} else {
					holder.tvSubject.setVisibility(View.GONE);
				}
				if (itemData.getMemberState() == 1) {
					holder.tvSubject.setVisibility(View.GONE);
				}
			} else {
				holder.tvSubject.setVisibility(View.GONE);
			}
			final List<Parent> parents = itemData.getParentList();

			// Pending rows get agree and disagree buttons for role 0 or isSuperTeacher viewers,
			// with the parent list opened.
			if (itemData.getMemberState() == 1 && (classRoom.getUserRole() == 0 || isSuperTeacher)) {// 我是班主任，审核框
				holder.btnAgree.setVisibility(View.VISIBLE);
				holder.btnDisagree.setVisibility(View.VISIBLE);
				if (parents != null && parents.size() > 0) {
					holder.ivRightArrow.setVisibility(View.VISIBLE);
					holder.ivRightArrow.setSelected(true);
					ParentAdapter parentAdapter = new ParentAdapter(parents);
					holder.listParent.setAdapter(parentAdapter);
					holder.listParent.setVisibility(View.VISIBLE);
				}
			}

			// canOp covers user roles 0 and 1.
			boolean canOp = false;
			if (classRoom.getUserRole() == 0 || classRoom.getUserRole() == 1) {
				canOp = true;
			}
			boolean curParent = itemData.isParentsMember;
			// Any viewer allowed to see the parents gets a collapsed list with the arrow. This
			// runs after the pending block, and every viewer who passed that block passes this
			// one, so a pending row's list opened above is always collapsed again here.
			if (parents != null && parents.size() > 0) {
				if (canOp || isSuperTeacher || curParent) {
					holder.ivRightArrow.setVisibility(View.VISIBLE);
					holder.ivRightArrow.setSelected(false);
					ParentAdapter parentAdapter = new ParentAdapter(parents);
					holder.listParent.setAdapter(parentAdapter);
					holder.listParent.setVisibility(View.GONE);
				}
			}

			final String studentId = itemData.getId() + "";
			final String memName = itemData.getName();

			// Long-press actions need a role 0 or 1 or isSuperTeacher viewer and a role-3 member
			// in state 0; a role-1 viewer keeps the row long-press but loses this flag for the
			// parent long-press.
			boolean isOnLongClick = false;
			boolean isOnItemLongClick = false;
			if (canOp || isSuperTeacher) {
				if (itemData.getMemberRole() == 3) {
					if (itemData.getMemberState() == 0) {
						isOnLongClick = true;
						isOnItemLongClick = true;
					}
				}
			}
			if (classRoom.getUserRole() == 1) {
				isOnItemLongClick = false;
			}
			final boolean isOnLongClick2 = isOnLongClick;
			final boolean isOnItemLongClick2 = isOnItemLongClick;
			holder.llRight.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (isOnLongClick2) {
						showDialog(1, studentId, "", memName, "");
					}
					// Returning false leaves the long press unconsumed, so the row's click
					// listener can still run when the finger lifts.
					return false;
				}
			});
			holder.listParent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					int userType = getCurAccount().getUserType();
					boolean b = userType == 1 || userType == 2 || userType == 3;
					boolean isSuperTeacher = !b;
					// The id argument is the parent id from ParentAdapter.getItemId, passed on as
					// the parentId string.
					if ((classRoom.getUserRole() == 0 && classRoom.getClassroomType() != 0 || isSuperTeacher)
							&& (isOnItemLongClick2 || isSuperTeacher)) {
						showDialog(2, studentId, id + "", "", parentList.get(position).parentName);
					}
					// Consuming the long press keeps the item click, which opens the parent's
					// profile, from firing as well.
					return true;
				}
			});
			holder.listParent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userid", parentList.get(position).parentId);
					NewWebViewActivity.actionStart(context, "个人资料", Consts.H5_PersonInformationUrlAddress, true,
							Common.h5_Des3(params), new JxhdJavaScript(), "PersonInformation");
				}
			});
			// Agree sends isApprove "1" and disagree sends "2", both with this row's member id and
			// name.
			holder.btnAgree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					approveJoinClassroom(clazzId + "", studentId, memName, "1");
				}
			});
			holder.btnDisagree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					approveJoinClassroom(clazzId + "", studentId, memName, "2");
				}
			});

			return convertView;
		}

		class ViewHolder {
			CircularImage ivIcon;
			FrameLayout flIcon;
			TextView tvName;
			TextView tvSubject;
			ImageView ivRightArrow;
			ImageView ivRole;
			LinearLayout llRight, categoryLayout;
			TextView category;
			ListView listParent;
			Button btnAgree;
			Button btnDisagree;
		}
	}

	/**
	 * Lists one student's parents inside a member row; it holds the list it is given, not a copy.
	 */
	public class ParentAdapter extends BaseAdapter {
		private List<Parent> parents = new ArrayList<Parent>();

		public ParentAdapter(List<Parent> parents) {
			super();
			this.parents = parents;
		}

		@Override
		public int getCount() {
			return parents.size();
		}

		@Override
		public Parent getItem(int position) {
			return parents.get(position);
		}

		@Override
		public long getItemId(int position) {
			// parentId must be a numeric string, because Long.parseLong throws otherwise; this id
			// is what the parent long-press passes to showDialog.
			return Long.parseLong(parents.get(position).parentId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_clazz_parent, null);
				holder.ivIcon = (CircularImage) convertView.findViewById(R.id.ivIcon);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Parent data = getItem(position);
			// Each parent row shows the parent's name and avatar; the view is recycled through the
			// holder kept in the view's tag.
			holder.tvName.setText(data.parentName);
			imageLoader.displayImage(data.parentAvatar, holder.ivIcon);

			return convertView;
		}

		class ViewHolder {
			CircularImage ivIcon;
			TextView tvName;
		}
	}

	/**
	 * Reloads classRoom from the cache by clazzId. If no row matches, queryForFirst returns null
	 * and classRoom becomes null; a thrown error is logged and leaves the old value in place.
	 */
	public void updateClassData() {
		try {
			DataHelper mHelper = getDBHelper();
			QueryBuilder<ClassRoom, Integer> builder = mHelper.getClassRoomData().queryBuilder();
			builder.where().eq("id", clazzId);
			classRoom = builder.queryForFirst();
		} catch (Exception e) {
			LogUtils.d(TAG + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		// the receiver is only registered when the class room was found
		if (receiverRegistered) {
			getActivity().unregisterReceiver(receiver);
			receiverRegistered = false;
		}
		super.onDestroy();
	}

}
