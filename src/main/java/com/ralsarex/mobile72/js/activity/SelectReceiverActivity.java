/*
 * Builds a two-level receiver tree from one server response and returns the ticked parts to the
 * caller. loadReceivers picks the request by the "receiver_from" extra, and showReceivers walks
 * the response in a fixed order. For each group, addOrgs appends the group node and then its
 * member nodes to elements, records the Group in orgs and maps each member node to its Person in
 * members. Earlier choices passed in are checked through isChosen while the nodes are built, so
 * they appear pre-ticked. On "完成", getChosenGroups walks elements in the same order to rebuild the
 * result groups.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.data.Person;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.tree.TreeElement;
import com.ralsarex.mobile72.js.tree.TreeViewReceiver;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择收件人：一棵两层的树（班级 / 群组，其下成员），从服务器取。
 * <p>
 * extra "receiver_from"：{@link #FROM_JXHD} 家校互动收件人（getHomeSchoolGroupInfo），
 * {@link #FROM_OFFICE_SMS} 办公短信收件人（getOfficeGroupInfo）。extra "receiver_result"
 * （ArrayList&lt;Group&gt;）为已选的收件人，先勾上。完成时以 "receiver_result" 返回所选：与
 * SelectSchoolContactActivity 相同，每个整组选中或有成员选中的组一项，组里带选中的成员。
 */
public class SelectReceiverActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = SelectReceiverActivity.class.getSimpleName();
	public static final String RECEIVER_FROM = "receiver_from";
	public static final String RECEIVER_RESULT = SelectSchoolContactActivity.RECEIVER_RESULT;
	public static final int FROM_JXHD = 1;
	public static final int FROM_OFFICE_SMS = 2;

	/**
	 * Null when the caller passed no previous selection; isChosen then reports nothing as chosen.
	 */
	private ArrayList<Group> chooseReceivers;
	private TreeViewReceiver treeReceiver;
	private View llNoneData;

	/** 树的节点；组节点与 orgs 里同序号的组对应，成员节点与 members 对应 */
	private final List<TreeElement> elements = new ArrayList<TreeElement>();
	private final List<Group> orgs = new ArrayList<Group>();
	/**
	 * Keyed by the member's TreeElement so a checked node can be mapped back to its Person when
	 * the result is built.
	 */
	private final HashMap<TreeElement, Person> members = new HashMap<TreeElement, Person>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_receiver);
		setTitle("选择收件人");
		findViewById(R.id.back).setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.set);
		btnRight.setText("完成");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
		llNoneData = findViewById(R.id.llNoneData);
		treeReceiver = (TreeViewReceiver) findViewById(R.id.treeReceiver);
		CheckBox ckAll = (CheckBox) findViewById(R.id.ckAll);
		ckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The select-all box drives every node of the tree through doAllCheck.
				treeReceiver.doAllCheck(isChecked);
			}
		});

		chooseReceivers = (ArrayList<Group>) getIntent().getSerializableExtra(RECEIVER_RESULT);
		// Any value other than FROM_OFFICE_SMS, including a missing extra, loads the home-school
		// receivers.
		loadReceivers(getIntent().getIntExtra(RECEIVER_FROM, FROM_JXHD));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set:
			Intent intent = new Intent();
			intent.putExtra(RECEIVER_RESULT, getChosenGroups());
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	private void loadReceivers(int from) {
		HashMap<String, String> params = new HashMap<String, String>();
		String url;
		if (from == FROM_OFFICE_SMS) {
			params.put("commandtype", "getOfficeGroupInfo");
			url = Consts.SERVER_getOfficeGroupInfo;
		} else {
			params.put("commandtype", "getHomeSchoolGroupInfo");
			url = Consts.SERVER_GET_JXHD_RECEIVER;
		}
		new RetListener(context) {
			@Override
			protected void onOk(JSONObject response) {
				showReceivers(response);
			}
		}.post(TAG, url, params, "", true);
	}

	/**
	 * 组列表：schoolList[].gradeList[].orgList[]（认证班级），InternetClassList[]（互联网班级），
	 * groupList[]（群组）；每个组 orgId、orgName、orgMembers[id, name, sex]。
	 */
	private void showReceivers(JSONObject response) {
		JSONArray schoolList = response.optJSONArray("schoolList");
		if (schoolList != null) {
			for (int i = 0; i < schoolList.length(); i++) {
				JSONArray gradeList = schoolList.optJSONObject(i).optJSONArray("gradeList");
				if (gradeList != null) {
					for (int j = 0; j < gradeList.length(); j++) {
						addOrgs(gradeList.optJSONObject(j).optJSONArray("orgList"), 0, 2);
					}
				}
			}
		}
		// Sources are appended in the order certified classes, internet classes, groups, with
		// (type, classType) pairs (0, 2), (0, 1) and (1, 0); orgs and elements keep that order.
		addOrgs(response.optJSONArray("InternetClassList"), 0, 1);
		addOrgs(response.optJSONArray("groupList"), 1, 0);

		treeReceiver.initData(context, elements);
		Utilities.setListViewHeightBasedOnChildren(treeReceiver);
		// The empty view depends on orgs, not elements, so a response with groups but no members
		// still counts as having data.
		llNoneData.setVisibility(orgs.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void addOrgs(JSONArray orgList, int type, int classType) {
		if (orgList == null) {
			return;
		}
		for (int i = 0; i < orgList.length(); i++) {
			JSONObject org = orgList.optJSONObject(i);
			Group group = new Group();
			group.setId(org.optLong("orgId"));
			group.setName(org.optString("orgName"));
			group.setType(type);
			group.setClassType(classType);
			// The node id carries the group's index in orgs, taken before the add. For the fourth
			// group it is "o3", and getChosenGroups parses it back to 3.
			String orgElementId = "o" + orgs.size();
			orgs.add(group);

			JSONArray orgMembers = org.optJSONArray("orgMembers");
			TreeElement orgElement = new TreeElement();
			orgElement.setId(orgElementId);
			orgElement.setTitle(group.getName());
			orgElement.setLevel(1);
			orgElement.setParentId("");
			orgElement.setHasParent(false);
			orgElement.setFold(false);
			orgElement.setHasChild(orgMembers != null && orgMembers.length() > 0);
			boolean orgChecked = isChosen(group.getId(), -1);
			orgElement.setCheck(orgChecked);
			elements.add(orgElement);

			if (orgMembers != null) {
				for (int j = 0; j < orgMembers.length(); j++) {
					JSONObject member = orgMembers.optJSONObject(j);
					Person person = new Person();
					person.setId(member.optLong("id"));
					person.setName(member.optString("name"));
					person.setGroupId(group.getId());
					// Every Person is marked checked, and only checked member nodes end up in a
					// result. When that result comes back in as the previous selection, isChosen
					// reads this flag.
					person.setChecked(true);
					TreeElement memberElement = new TreeElement();
					// A member id is the parent id plus the member's position, such as "o3_0", and
					// setParentId ties the node to its group.
					memberElement.setId(orgElementId + "_" + j);
					memberElement.setTitle(person.getName());
					memberElement.setLevel(2);
					memberElement.setParentId(orgElementId);
					memberElement.setHasParent(true);
					memberElement.setFold(false);
					memberElement.setHasChild(false);
					memberElement.setShowIcon(true);
					memberElement.setSex(member.optInt("sex", 1));
					// A member starts ticked if its whole group was chosen before or if it was
					// chosen itself.
					memberElement.setCheck(orgChecked || isChosen(group.getId(), person.getId()));
					elements.add(memberElement);
					members.put(memberElement, person);
				}
			}
		}
	}

	/**
	 * 是否已选：personId 为 -1 时问整组 groupId 是否选中，否则问组里该成员是否选中。
	 */
	private boolean isChosen(long groupId, long personId) {
		if (chooseReceivers == null) {
			return false;
		}
		for (Group group : chooseReceivers) {
			if (group.getId() != groupId) {
				continue;
			}
			if (personId == -1) {
				if (group.isChecked()) {
					return true;
				}
			} else if (group.getPersons() != null) {
				for (Person person : group.getPersons()) {
					if (person.getId() == personId && person.isChecked()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private ArrayList<Group> getChosenGroups() {
		ArrayList<Group> groups = new ArrayList<Group>();
		Group group = null;
		TreeElement orgElement = null;
		// Relies on elements holding each group node directly followed by its members. A level-1
		// node closes the previous group and opens the next, and the call after the loop closes
		// the last one. Example: o0 unchecked, o0_0 checked, o0_1 unchecked, then o1 unchecked
		// with no members checked. This yields one group, group 0 with checked false and one
		// person; group 1 is dropped.
		for (TreeElement element : elements) {
			if (element.getLevel() == 1) {
				addChosen(groups, group, orgElement);
				orgElement = element;
				group = orgs.get(Integer.parseInt(element.getId().substring(1)));
				// These calls change the Group objects held in orgs themselves, so each call
				// rebuilds their checked flag and person list.
				group.setChecked(element.getCheck());
				group.setPersons(new ArrayList<Person>());
			} else if (element.getCheck()) {
				group.getPersons().add(members.get(element));
			}
		}
		addChosen(groups, group, orgElement);
		return groups;
	}

	/** 整组选中或有成员选中的组才返回 */
	private void addChosen(ArrayList<Group> groups, Group group, TreeElement orgElement) {
		// group is null for the first level-1 node and when elements is empty; then nothing is
		// added.
		if (group != null && (orgElement.getCheck() || !group.getPersons().isEmpty())) {
			groups.add(group);
		}
	}
}
