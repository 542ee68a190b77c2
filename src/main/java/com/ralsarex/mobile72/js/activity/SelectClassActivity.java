/*
 * Lets the user tick any number of the account's classes in a multiple-choice list and returns
 * them to the caller. The rows are built from classRooms in order, so a row position is the index
 * of its ClassRoom. onClick relies on that to map checked positions back to rooms and wrap each
 * one as a Group. Confirming with nothing ticked shows a toast and keeps the screen open.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.ClassRoom;
import com.ralsarex.mobile72.js.data.Group;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择班级：勾选本帐号的班级，完成时以 "receiver_result"（ArrayList&lt;Group&gt;，每个选中的班级一项，checked）返回。
 */
public class SelectClassActivity extends BaseActivity implements View.OnClickListener {

	public static final String RECEIVER_RESULT = SelectSchoolContactActivity.RECEIVER_RESULT;

	private ListView listView;
	/**
	 * Read once in onCreate; its order must stay the same as the adapter rows, because checked
	 * positions are used as indexes into it.
	 */
	private List<ClassRoom> classRooms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_class);
		setTitle("选择班级");
		findViewById(R.id.back).setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.set);
		btnRight.setText("完成");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		classRooms = getAccountClassRoomList();
		List<String> names = new ArrayList<String>();
		for (ClassRoom room : classRooms) {
			names.add(room.getName());
		}
		listView = (ListView) findViewById(R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice,
				names));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.set:
			ArrayList<Group> groups = new ArrayList<Group>();
			// Positions never touched read as false from get(i), so looping over every room index
			// covers all rows.
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			for (int i = 0; i < classRooms.size(); i++) {
				if (checked.get(i)) {
					ClassRoom room = classRooms.get(i);
					Group group = new Group();
					group.setId(room.getId());
					group.setName(room.getName());
					// type 0 with classType 1 is the same pair that SelectReceiverActivity gives
					// to entries of InternetClassList.
					group.setType(0);
					group.setClassType(1);
					group.setChecked(true);
					groups.add(group);
				}
			}
			if (groups.isEmpty()) {
				T.showShort(context, "请选择班级");
				return;
			}
			Intent intent = new Intent();
			intent.putExtra(RECEIVER_RESULT, groups);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
