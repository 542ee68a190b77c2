/*
 * A screen that checks a typed phone number, posts a findFriend request for it and fills the list
 * from the response. onCreate attaches an adapter over an empty list. Each successful search hands
 * the parsed rows to the adapter in onOk, which RetListener calls only on success. It also shows
 * the empty-state view to match the result.
 */
package com.ralsarex.mobile72.js.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.adapter.AddFriendAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.http.ApplyFriendBean;
import com.ralsarex.mobile72.js.http.RetListener;
import com.ralsarex.mobile72.js.utils.T;
import com.ralsarex.mobile72.js.utils.Utilities;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加好友：按手机号查找用户，结果行上可加为好友（AddFriendAdapter）。
 */
public class AddFriendsActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = AddFriendsActivity.class.getSimpleName();

	private EditText etPhone;
	private View llNoneData;
	private AddFriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends);
		setTitle("添加好友");
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.search_btn).setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.search_input);
		llNoneData = findViewById(R.id.llNoneData);
		ListView list = (ListView) findViewById(R.id.list);
		// The adapter starts empty; rows arrive only from findFriend responses.
		adapter = new AddFriendAdapter(context, imageLoader, new ArrayList<ApplyFriendBean>());
		list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.search_btn:
			// The keyboard is hidden before validation, so it goes away whether the search runs or
			// the error toast shows.
			hideKeyboard(etPhone.getWindowToken());
			String phone = etPhone.getText().toString().trim();
			// The trimmed input must pass Utilities.validetorPhone; a rejected number stops here
			// with a toast and sends no request.
			if (!Utilities.validetorPhone(phone)) {
				T.showShort(context, "请输入正确的手机号");
				return;
			}
			findFriend(phone);
			break;
		default:
			break;
		}
	}

	/**
	 * 查找好友：返回 data[]，每项 userId、phone、avatar、type（1 已是好友，2 已申请待确认）。
	 */
	private void findFriend(String phone) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("commandtype", "findFriend");
		params.put("phone", phone);
		// RetListener posts params to the find-friends URL under TAG with a progress text; the
		// overridden onOk is the success path.
		new RetListener(context) {
			@Override
			protected void onOk(JSONObject response) {
				List<ApplyFriendBean> friends = new ArrayList<ApplyFriendBean>();
				// optJSONArray gives null when data is missing or not an array; the list then
				// stays empty and the no-data view shows.
				JSONArray data = response.optJSONArray("data");
				if (data != null) {
					for (int i = 0; i < data.length(); i++) {
						JSONObject item = data.optJSONObject(i);
						ApplyFriendBean bean = new ApplyFriendBean();
						// The fields are read with opt getters, so an absent userId or type
						// becomes 0 and an absent string becomes empty rather than throwing.
						bean.userId = item.optLong("userId");
						bean.phone = item.optString("phone");
						// The response key avatar is stored in the bean field avater.
						bean.avater = item.optString("avatar");
						bean.type = item.optInt("type");
						friends.add(bean);
					}
				}
				adapter.addAll(friends, false);
				// The empty-state view shows exactly when this response produced no rows.
				llNoneData.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}.post(TAG, Consts.SERVER_URL_FINDFRIENDS, params, "正在查找", true);
	}
}
