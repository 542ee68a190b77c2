/*
 * Child-selection step for joining a class, backed by a list of AccountChild rows. It starts with
 * two rows, one of showType 1 and one of showType 2. A footer "add" view appends a further
 * showType 2 row each time it is tapped.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.ralsarex.mobile72.js.adapter.ClassSelectChildrenAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.data.AccountChild;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;
import java.util.List;

public class ClassJoinSelectChildrenActivity extends BaseActivity implements OnClickListener {

	private ListView list;
	private ClassSelectChildrenAdapter adapter;
	private List<AccountChild> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_join_select_children);
		setTitle("选择孩子");

		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		list = (ListView) findViewById(R.id.list);

		// datas is the same list handed to the adapter below, so rows appended later by the footer
		// reach it through notifyDataSetChanged.
		datas = new ArrayList<AccountChild>();
		AccountChild item = new AccountChild();
		item.showType = 1;
		datas.add(item);
		item = new AccountChild();
		item.showType = 2;
		datas.add(item);

		View footerView = LayoutInflater.from(context).inflate(R.layout.item_footer_class_select_children, null);
		footerView.findViewById(R.id.tvAdd).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap appends exactly one showType 2 row; there is no upper limit in this
				// code.
				AccountChild item = new AccountChild();
				item.showType = 2;
				datas.add(item);
				adapter.notifyDataSetChanged();
			}
		});
		// The footer is added before setAdapter, which older Android releases require for ListView
		// footers.
		list.addFooterView(footerView);
		adapter = new ClassSelectChildrenAdapter(context, datas);
		list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, ClassJoinSelectChildrenActivity.class);
		context.startActivity(intent);
	}
}
