/*
 * Hosts ContactsFriendFragment in a single container.
 */
package com.ralsarex.mobile72.js.activity;

import android.os.Bundle;

import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.fragment.ContactsFriendFragment;
import com.ralsarex.mobile72.sz.R;

/**
 * 我的通讯录（侧边栏进入）
 */
public class MyContactActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_contact);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, so adding again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.my_contact_frame, new ContactsFriendFragment()).commit();
		}
	}
}
