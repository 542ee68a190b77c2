/*
 * Join-class screen with a search box, a search button and a result list. The list starts with an
 * empty adapter and the result title hidden. Tapping search calls the adapter's testSearch and
 * then reveals the title.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.adapter.ClassSearchResultAdapter;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.sz.R;

import java.util.ArrayList;

public class ClassJoinActivity extends BaseActivity implements OnClickListener {

	private EditText etSearch;

	private ListView list;

	private ClassSearchResultAdapter adapter;
	private Button btnSearch;
	private TextView tvSearchResultTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_join);
		setTitle("加入班级");

		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		etSearch = (EditText) findViewById(R.id.etSearch);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		list = (ListView) findViewById(R.id.list);
		tvSearchResultTitle = (TextView) findViewById(R.id.tvSearchResultTitle);

		// An empty list is attached first, so the ListView has an adapter before any search is
		// run.
		adapter = new ClassSearchResultAdapter(context, new ArrayList<>());
		list.setAdapter(adapter);

		tvSearchResultTitle.setVisibility(View.GONE);

	}

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, ClassJoinActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnSearch:
			// The title is shown only after the adapter call returns; it is never hidden again in
			// this screen.
			adapter.testSearch();
			tvSearchResultTitle.setVisibility(View.VISIBLE);
			break;
		}
	}
}
