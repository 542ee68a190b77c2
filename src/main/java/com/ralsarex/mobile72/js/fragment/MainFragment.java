/*
 * Hosts the four bottom tabs. The tab TextViews route clicks to selectTab, which adds a tab's
 * fragment to one container the first time it is chosen and afterwards only shows it and hides the
 * others. The fragments are tagged by index and curTab is saved in the instance state. After
 * recreation, onActivityCreated reselects the same tab, and selectTab picks up the fragments the
 * FragmentManager restored instead of adding duplicates. Tab titles come first from the
 * configuration kept by the application and may later be replaced through the static
 * showNotifyHandler. FoundFragment, one of the tabs, lists the found entries read from the
 * database on every resume.
 */
package com.ralsarex.mobile72.js.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsarex.mobile72.js.Common;
import com.ralsarex.mobile72.js.activity.NewWebViewActivity;
import com.ralsarex.mobile72.js.app.BaseFragment;
import com.ralsarex.mobile72.js.data.Found;
import com.ralsarex.mobile72.js.data.http.AppInterfaceInfoConfigurable;
import com.ralsarex.mobile72.js.data.http.SkinInfo;
import com.ralsarex.mobile72.js.javascript.JxhdJavaScript;
import com.ralsarex.mobile72.js.utils.StringUtils;
import com.ralsarex.mobile72.sz.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：底部标签（班级、消息、通讯录、发现）切换各标签页
 */
public class MainFragment extends BaseFragment implements OnClickListener {

	/**
	 * The tab index is appended to this prefix, e.g. "main_tab_2" for the found tab, which is how
	 * selectTab finds the fragments again after recreation.
	 */
	private static final String TAB_TAG = "main_tab_";
	private static final String KEY_CUR_TAB = "cur_tab";
	/**
	 * These are indexes into tabViews and tabFragments; TAB_COUNT must stay one past the largest,
	 * because both arrays and the loop in selectTab are sized by it.
	 */
	private static final int TAB_CLASS = 0;
	private static final int TAB_CONTACTS = 1;
	private static final int TAB_FOUND = 2;
	private static final int TAB_CHAT = 3;
	private static final int TAB_COUNT = 4;

	/**
	 * ARGB colours: the selected tab's text gets COLOR_TAB_SELECTED and every other tab gets
	 * COLOR_TAB.
	 */
	private static final int COLOR_TAB = 0xFF666666;
	private static final int COLOR_TAB_SELECTED = 0xFF2E8AE6;

	/**
	 * 标签标题可由服务器定制：what 1，obj 为 SkinInfo（MainActivity 发来）
	 */
	public static Handler showNotifyHandler;

	private TextView[] tabViews = new TextView[TAB_COUNT];
	private Fragment[] tabFragments = new Fragment[TAB_COUNT];
	private int curTab = TAB_CLASS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only the index of the tab that was showing; the tab fragments themselves come
		// back through the FragmentManager.
		if (savedInstanceState != null) {
			curTab = savedInstanceState.getInt(KEY_CUR_TAB, TAB_CLASS);
		}
		// Replaces any handler left by an earlier instance; it is created on the thread running
		// onCreate, so its messages are handled there and may update the tab views.
		showNotifyHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					SkinInfo skinInfo = (SkinInfo) msg.obj;
					if (skinInfo != null) {
						// Only three titles can be customised: tab bar one, two and four go to the
						// class, contacts and found tabs, and the chat tab keeps its layout text.
						setTabTitles(skinInfo.getTabBarOneTitle(), skinInfo.getTabBarTwoTitle(),
								skinInfo.getTabBarFourTitle());
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		tabViews[TAB_CLASS] = (TextView) view.findViewById(R.id.tvTabClass);
		tabViews[TAB_CONTACTS] = (TextView) view.findViewById(R.id.tvTabContacts);
		tabViews[TAB_FOUND] = (TextView) view.findViewById(R.id.tvTabFound);
		tabViews[TAB_CHAT] = (TextView) view.findViewById(R.id.tvTabChat);
		// All four tabs share this fragment as their listener, and onClick tells them apart by
		// view id.
		for (TextView tab : tabViews) {
			tab.setOnClickListener(this);
		}
		// 登录时保存的标签标题
		AppInterfaceInfoConfigurable config = mApp.getAppInterfaceInfoConfigurable();
		if (config != null) {
			setTabTitles(config.getTabBarOneTitle(), config.getTabBarTwoTitle(), config.getTabBarFourTitle());
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreate has restored curTab, so a recreated fragment reopens the tab it
		// showed, while a first launch opens the class tab.
		selectTab(curTab);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CUR_TAB, curTab);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that senders find null once this fragment is gone.
		showNotifyHandler = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvTabClass:
			selectTab(TAB_CLASS);
			break;
		case R.id.tvTabContacts:
			selectTab(TAB_CONTACTS);
			break;
		case R.id.tvTabFound:
			selectTab(TAB_FOUND);
			break;
		case R.id.tvTabChat:
			selectTab(TAB_CHAT);
			break;
		default:
			break;
		}
	}

	private void setTabTitles(String one, String two, String four) {
		// A title that StringUtils.isEmpty rejects keeps the current text, so a partial
		// configuration changes only the tabs it names.
		if (!StringUtils.isEmpty(one)) {
			tabViews[TAB_CLASS].setText(one);
		}
		if (!StringUtils.isEmpty(two)) {
			tabViews[TAB_CONTACTS].setText(two);
		}
		if (!StringUtils.isEmpty(four)) {
			tabViews[TAB_FOUND].setText(four);
		}
	}

	/**
	 * 显示选中的标签页（第一次选中时创建），隐藏其他标签页
	 */
	private void selectTab(int index) {
		curTab = index;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Fragments are hidden and shown rather than replaced, so each keeps its views and state
		// while another tab is on screen.
		for (int i = 0; i < TAB_COUNT; i++) {
			Fragment fragment = tabFragments[i];
			if (fragment == null) {
				// 界面重建时由FragmentManager恢复的标签页
				fragment = fm.findFragmentByTag(TAB_TAG + i);
				tabFragments[i] = fragment;
			}
			if (i == index) {
				// On the first selection of this tab, the fragment is created and added under its
				// tag, so a later recreation can find it with findFragmentByTag.
				if (fragment == null) {
					fragment = newTabFragment(i);
					tabFragments[i] = fragment;
					ft.add(R.id.main_tab_content, fragment, TAB_TAG + i);
				} else {
					ft.show(fragment);
				}
			} else if (fragment != null) {
				ft.hide(fragment);
			}
			// Selected state and colour are set for every tab in the same pass, so exactly one tab
			// looks selected.
			tabViews[i].setSelected(i == index);
			tabViews[i].setTextColor(i == index ? COLOR_TAB_SELECTED : COLOR_TAB);
		}
		// One commit applies the add or show together with all the hides.
		ft.commit();
	}

	private Fragment newTabFragment(int index) {
		switch (index) {
		case TAB_CONTACTS:
			return new ContactsFriendFragment();
		case TAB_FOUND:
			return new FoundFragment();
		case TAB_CHAT:
			return new ChatListFragment();
		default:
			// TAB_CLASS, and any index not listed above, gets the class tab.
			return TabClassFragment.newInstance();
		}
	}

	/**
	 * 发现：登录时保存的发现列表，点击打开详情页
	 */
	public static class FoundFragment extends BaseFragment {

		/**
		 * This list is replaced, not refilled, on each resume; FoundAdapter reads the field
		 * directly, so notifyDataSetChanged shows the new list.
		 */
		private List<Found> founds = new ArrayList<Found>();
		private FoundAdapter adapter;
		private TextView tvFoundEmpty;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_main_found, container, false);
			tvFoundEmpty = (TextView) view.findViewById(R.id.tvFoundEmpty);
			ListView lvFound = (ListView) view.findViewById(R.id.lvFound);
			adapter = new FoundAdapter();
			lvFound.setAdapter(adapter);
			lvFound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// The position maps straight onto founds because no header views are added to
					// the list.
					Found found = founds.get(position);
					NewWebViewActivity.actionStart(getActivity(), found.foundName, found.detailUrl, true,
							Common.h5_Des3(), new JxhdJavaScript(), "");
				}
			});
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			try {
				// Read from the database on every resume; a failed query is logged and shows the
				// empty text instead of stale rows.
				founds = getDBHelper().getFoundDao().queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
				founds = new ArrayList<Found>();
			}
			adapter.notifyDataSetChanged();
			tvFoundEmpty.setVisibility(founds.isEmpty() ? View.VISIBLE : View.GONE);
		}

		private class FoundAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return founds.size();
			}

			@Override
			public Found getItem(int position) {
				return founds.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled: a view is inflated only when the ListView has none to reuse,
				// and the name and picture are rebound every time.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_main_found, parent, false);
				}
				Found found = founds.get(position);
				((TextView) convertView.findViewById(R.id.tvFoundName)).setText(found.foundName);
				imageLoader.displayImage(found.picUrl, (ImageView) convertView.findViewById(R.id.ivFoundPic));
				return convertView;
			}
		}
	}
}
