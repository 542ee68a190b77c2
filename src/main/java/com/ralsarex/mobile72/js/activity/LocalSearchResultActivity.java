/*
 * Searches the logged-in account's locally stored contacts by keyword and lists the matches; the
 * launch extra "type" picks which kind of contact is searched (usertype 1 or 2). initData runs in
 * onCreate before any search and loads the login name used in the query and the account's chat
 * setting used when a row is tapped. Each search replaces the datas list, which the inner adapter
 * reads directly, then updates the empty-state view and refreshes the list. Tapping a row opens
 * either a chat or a web profile page, depending on the type and two chat flags.
 */
package com.ralsarex.mobile72.js.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.Consts;
import com.ralsarex.mobile72.js.activity.im.NewChatActivity;
import com.ralsarex.mobile72.js.app.BaseActivity;
import com.ralsarex.mobile72.js.app.BaseApplication;
import com.ralsarex.mobile72.js.data.AccountData;
import com.ralsarex.mobile72.js.data.Contact;
import com.ralsarex.mobile72.js.datasource.DataHelper;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.ImageUtils;
import com.ralsarex.mobile72.js.widget.CircularImage;
import com.ralsarex.mobile72.sz.R;
import com.ralsarex.ui.widget.PullToRefreshBase;
import com.ralsarex.ui.widget.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalSearchResultActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = LocalSearchResultActivity.class.getSimpleName();
	
	private EditText editInput;
	private Button searchBtn;
	
	private PullToRefreshListView mListView;
	private LocalSearchAdapter adapter;
	/**
	 * Replaced rather than refilled on each search; the adapter reads this field on every call, so
	 * it sees the new list after notifyDataSetChanged.
	 */
	private List<Contact> datas = new ArrayList<Contact>();

	private String keyword;
	private int page = 1;
	
	//搜索类型:0:默认值;1、2:对应联系人的usertype
	private int searchType = 0;
	
	// 登陆名
	private String loginName = null;
	
	//默认接收IM消息设置
	private boolean isRecieveChat = true;
	
	private LinearLayout llNoneData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localsearchresult_layout);
		// Defaults to 1 when the extra is absent; with any value other than 1 or 2, a non-empty
		// search and a row tap both do nothing.
		searchType = getIntent().getIntExtra("type", 1);
		initView();
		initData();
	}
	
	private void initView() {
		findViewById(R.id.back).setOnClickListener(this);
		
		editInput = (EditText) findViewById(R.id.search_input);
		searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		
		llNoneData = (LinearLayout) findViewById(R.id.llNoneData);
		
		mListView = (PullToRefreshListView) findViewById(R.id.base_pull_list);
		adapter = new LocalSearchAdapter();
		mListView.setAdapter(adapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(searchType){
				case 1:
					// Type 1 opens a chat only when the contact's receiveMessage is non-zero and
					// this account receives chats; otherwise, as in type 2, it opens the profile
					// page, passing the contact id through Common.h5_Des3.
					if (datas.get(position).getReceiveMessage() != 0 && isRecieveChat) {
						Intent intent = NewChatActivity.getIntent(
								LocalSearchResultActivity.this, datas.get(position).getId(), 
								datas.get(position).getName(), datas.get(position).getType(),
								0, 0, "");
						startActivity(intent);
					} else {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("userid", String.valueOf(datas
								.get(position).getId()));
						NewWebViewActivity.actionStart(
								LocalSearchResultActivity.this, "好友信息",
								Consts.H5_PersonInformationUrlAddress,
								true, Common.h5_Des3(params),
								new JxhdJavaScript(), "FriendInfo");
					}
					break;
					
				case 2:
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userid", String.valueOf(datas
						.get(position).getId()));
					NewWebViewActivity.actionStart(
						LocalSearchResultActivity.this, "好友信息",
						Consts.H5_PersonInformationUrlAddress,
						true, Common.h5_Des3(params),
						new JxhdJavaScript(), "FriendInfo");
					break;
					
				}
			}
		});
		
		// Pull-to-refresh is off, so results change only through the search button.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	/**
	 * Reads the login name used by every search query. It also sets isRecieveChat to false when
	 * the account table holds a row for the current user id with receive_chat "0". If the query
	 * throws, the flag keeps its default of true.
	 */
	private void initData() {
		// 登陆名
		loginName = BaseApplication.getInstance().getDefaultAccount().getLoginname();
		
		DataHelper helper = DataHelper.getHelper(context);
		try {
			QueryBuilder<AccountData, Integer> queryBuilder = helper
					.getAccountDao().queryBuilder();
			queryBuilder
					.where()
					.eq("userId",
							BaseApplication.getInstance().getDefaultAccount()
									.getUserId())
					.and().eq("receive_chat", "0");
			// This local list shadows the field datas; any row at all turns chat opening off.
			List<AccountData> datas = queryBuilder.query();
			if (datas != null && datas.size() > 0) {
				isRecieveChat = false;
			} else {
				isRecieveChat = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
			
		case R.id.search_btn:
			// Resets page to 1 and runs a new search from the current text.
			page = 1;
			fetchData();
			break;
		}
	}
	
	/** 搜索数据 */
	private void fetchData() {
		
		keyword = editInput.getText().toString();
		
		// An empty keyword only shows a toast and leaves the previous results on screen.
		if(TextUtils.isEmpty(keyword)){
			Toast.makeText(this, "搜的内容不能为空的", Toast.LENGTH_SHORT).show();
			
		}else if(searchType == 1) {
			
			try {
				QueryBuilder<Contact, Integer> queryBuilder = mApp.mHelper
						.getContactData().queryBuilder();
				// Builds (loginName = current login AND usertype = '1') AND (name LIKE '%k%' OR
				// phone LIKE '%k%'); for keyword "li" both patterns are "%li%". The keyword is
				// inserted as typed, so % or _ in it act as wildcards.
				Where<Contact, Integer> where = queryBuilder.where();
				where.and(
						where.and(where.eq("loginName", loginName),
								where.eq("usertype", "1")),
						where.or(where.like("name", "%" + keyword + "%"),
								where.like("phone", "%" + keyword + "%")));

				datas = queryBuilder.query();
				
				// isEmpty counts the already replaced datas, so the empty-state view matches the
				// new result before the list redraws.
				if(adapter.isEmpty()){
					llNoneData.setVisibility(View.VISIBLE);
				} else{
					llNoneData.setVisibility(View.GONE);
				}
				
				adapter.notifyDataSetChanged();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}else if(searchType == 2){
			
			try {
				QueryBuilder<Contact, Integer> queryBuilder = mApp.mHelper
						.getContactData().queryBuilder();
				// Same as type 1 but for usertype '2', with schoolName as a third field that may
				// match the keyword.
				Where<Contact, Integer> where = queryBuilder.where();
				where.and(
						where.and(where.eq("loginName", loginName),
								where.eq("usertype", "2")),
						where.or(where.like("name", "%" + keyword + "%"),
								where.like("phone", "%" + keyword + "%"),
								where.like("schoolName", "%" + keyword + "%"))
								);

				datas = queryBuilder.query();
				
				if(adapter.isEmpty()){
					llNoneData.setVisibility(View.VISIBLE);
				} else{
					llNoneData.setVisibility(View.GONE);
				}
				
				adapter.notifyDataSetChanged();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the enclosing activity's datas field on every call rather than holding its own copy.
	 */
	class LocalSearchAdapter extends BaseAdapter {
		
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
			// Uses the contact id as the row id.
			return datas.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Contact friend = getItem(position);
			final ViewHolder holder;
			// A recycled row is reused only when it carries a ViewHolder tag; otherwise a new row
			// is inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_localsearch, parent, false);
				holder = new ViewHolder();
				holder.avatar = (CircularImage) convertView
						.findViewById(R.id.avatar);
				holder.userName = (TextView) convertView.findViewById(R.id.user_name);
				convertView.setTag(holder);
			}
			final Contact item = datas.get(position);
			// item and friend are the same list element; if it is null, a recycled row keeps its
			// previous name and avatar.
			if (item != null) {
				holder.userName.setText(friend.getName());

				ImageLoader.getInstance().displayImage(friend.getAvatar(),
						holder.avatar, ImageUtils.options());
			}
			return convertView;
		}
		class ViewHolder {
			private CircularImage avatar;
			private TextView userName;
		}
	}
	
	/**
	 * Starts the search screen for contacts of the given usertype, without waiting for a result.
	 */
	public static void actionStart(Context context, int type) {
		Intent intent = new Intent(context, LocalSearchResultActivity.class);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}
}
